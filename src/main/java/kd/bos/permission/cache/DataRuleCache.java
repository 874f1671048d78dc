/*
 * Offers one clearing entry point whose body does nothing.
 */
package kd.bos.permission.cache;

/**
 * 数据规则缓存：数据规则不做缓存，清除为空操作
 */
public class DataRuleCache {

    public static void removeAllCache() {
    }
}
