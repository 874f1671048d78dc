/* Stand-in for the host platform: values kept for the current thread until it is cleared (each request clears it). */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> cache = CACHE.get();
        if (!cache.containsKey(key)) {
            cache.put(key, loader.get());
        }
        return (T) cache.get(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
