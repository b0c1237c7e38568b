/* Stand-in for the outside library's BusinessHandlerChain: runs, in order, each handler that accepts the bill,
 * all with one shared parameter. */
package kd.tmc.fbp.business.opservice.common.chain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessHandlerChain {
    private final List<BusinessHandler> handlers = new ArrayList<>();
    private BusinessHandleParam param;

    public BusinessHandlerChain setHandleParam(BusinessHandleParam param) {
        this.param = param;
        return this;
    }

    public BusinessHandlerChain addHandler(BusinessHandler... handlers) {
        this.handlers.addAll(Arrays.asList(handlers));
        return this;
    }

    public void doProcess(DynamicObject bill) {
        for (BusinessHandler handler : handlers) {
            if (handler.doFilter(bill, param)) {
                handler.doProcess(bill, param);
            }
        }
    }
}
