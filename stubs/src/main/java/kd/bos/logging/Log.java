/* Stand-in for the host platform: the logger the plug-ins write to. */
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(Throwable t);

    void error(String format, Object... args);
}
