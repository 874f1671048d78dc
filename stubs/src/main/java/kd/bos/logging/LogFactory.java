/* Stand-in for the host platform: loggers that write to standard error ({} placeholders, a trailing Throwable). */
package kd.bos.logging;

public class LogFactory {

    /**
     * Debug lines print only when the JVM runs with -Dsecurity.log.debug=true. The platform's
     * logger takes its levels from its own log configuration instead.
     */
    private static final boolean DEBUG = Boolean.getBoolean("security.log.debug");

    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String format, Object[] args) {
            if ("DEBUG".equals(level) && !DEBUG) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            String text = String.valueOf(format);
            int from = 0;
            int at;
            while (args != null && argIndex < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable thrown = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
                if (argIndex < args.length) {
                    sb.append(" ").append(thrown);
                }
            }
            System.err.println(level + " [" + name + "] " + sb);
            if (thrown != null && ("ERROR".equals(level) || DEBUG)) {
                thrown.printStackTrace(System.err);
            }
        }

        public void debug(String msg) { write("DEBUG", msg, null); }
        public void info(String format, Object... args) { write("INFO", format, args); }
        public void warn(String format, Object... args) { write("WARN", format, args); }
        public void error(Throwable t) { write("ERROR", "", new Object[] {t}); }
        public void error(String format, Object... args) { write("ERROR", format, args); }
    }
}
