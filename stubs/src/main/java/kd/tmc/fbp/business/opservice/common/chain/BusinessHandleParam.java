/* Stand-in for the outside library's BusinessHandleParam: what the handlers of a chain share. */
package kd.tmc.fbp.business.opservice.common.chain;

public class BusinessHandleParam {
    private final Object outParam;

    public BusinessHandleParam(Object inParam, Object outParam) {
        this.outParam = outParam;
    }

    public Object getOutParam() {
        return outParam;
    }
}
