/* Stand-in for the host platform: string checks of the ORM (any value, by its text). */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
