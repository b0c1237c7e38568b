/* Stand-in for the outside library's BusinessHandler: one link of a handler chain. */
package kd.tmc.fbp.business.opservice.common.chain;

import kd.bos.dataentity.entity.DynamicObject;

public interface BusinessHandler {
    boolean doFilter(DynamicObject bill, BusinessHandleParam param);

    void doProcess(DynamicObject bill, BusinessHandleParam param);
}
