package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限缓存管理：按类型存放权限模块的缓存
 */
public class CacheMrg {

    private static final Map<String, Map<Object, Object>> CACHES = new ConcurrentHashMap<>();

    /**
     * The cache of one type, created on first use.
     */
    public static Map<Object, Object> getCache(String type) {
        return CACHES.computeIfAbsent(type, key -> new ConcurrentHashMap<>());
    }

    public static void clearCache(String type) {
        Map<Object, Object> cache = CACHES.get(type);
        if (null != cache) {
            cache.clear();
        }
    }

    public static void clearAllCache() {
        for (Map<Object, Object> cache : CACHES.values()) {
            cache.clear();
        }
    }

    /**
     * 操作规则缓存类型
     */
    public static String getType4OperationRule() {
        return "operationrule";
    }

    /**
     * 操作规则对象缓存类型
     */
    public static String getType4OperationRuleObj() {
        return "operationruleobj";
    }
}
