/* Stand-in for the host platform's RequestContext: the current user is the fixture's "userid". */
package kd.bos.context;

import kd.bos.host.HostStore;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return HostStore.currentUserId();
    }
}
