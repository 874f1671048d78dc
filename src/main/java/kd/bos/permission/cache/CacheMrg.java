/*
 * Names the cache types used for operation rules and offers clearing entry points whose bodies are
 * empty, so calls to them change nothing.
 */
package kd.bos.permission.cache;

/**
 * 权限缓存管理：权限模块不做缓存，清除为空操作
 */
public class CacheMrg {

    /**
     * The type argument is ignored.
     */
    public static void clearCache(String type) {
    }

    public static void clearAllCache() {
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
