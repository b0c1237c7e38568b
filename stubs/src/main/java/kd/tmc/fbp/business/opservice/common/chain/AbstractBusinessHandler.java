/* Stand-in for the outside library's AbstractBusinessHandler: the base of the handlers of a chain. */
package kd.tmc.fbp.business.opservice.common.chain;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractBusinessHandler implements BusinessHandler {
    @Override
    public abstract boolean doFilter(DynamicObject bill, BusinessHandleParam param);

    @Override
    public abstract void doProcess(DynamicObject bill, BusinessHandleParam param);
}
