/* Stand-in for the host platform: an exception's stack trace as text. */
package kd.bos.util;

public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable t) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
    }
}
