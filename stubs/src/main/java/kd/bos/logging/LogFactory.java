/* Stand-in for the host platform's LogFactory: logs to standard error, "{}" filled with the arguments. */
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                print("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            private void print(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        text.append(' ').append(arg);
                    }
                }
                // Prints only when system property host.log is true, unlike the host platform's
                // Log, which writes through its configured logging.
                if (Boolean.getBoolean("host.log")) {
                    System.err.println(level + " " + owner.getSimpleName() + ": " + text);
                }
            }
        };
    }
}
