/* Stand-in for the host platform's thread pools: a task runs at once, in the caller's thread, so that runs are
 * repeatable. */
package kd.bos.threads;

public class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
