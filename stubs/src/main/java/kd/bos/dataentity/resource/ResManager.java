/* Stand-in for the host platform's ResManager: this host has one language, so a text is its default text;
 * arguments, when given, are formatted into it. */
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
