/* Stand-in for the host platform's DispatchServiceHelper, which reaches another application's service. That
 * application is not here: the stand-in records the call, one host_servicecall row per bill handed to it. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        for (Object arg : args) {
            if (arg instanceof DynamicObject[]) {
                for (DynamicObject bill : (DynamicObject[]) arg) {
                    DynamicObject call = new DynamicObject("host_servicecall");
                    call.set("cloud", cloud);
                    call.set("app", app);
                    call.set("service", service);
                    call.set("method", method);
                    call.set("entity", bill.getDataEntityType().getName());
                    call.set("billid", bill.getPkValue());
                    HostStore.save(call);
                }
            }
        }
        return null;
    }
}
