package kd.bos.permission.cache;

import java.util.Map;

/**
 * 数据规则缓存：数据规则ID -> 数据规则行
 */
public class DataRuleCache {

    private static final String TYPE = "datarule";

    public static Map<Object, Object> getCache() {
        return CacheMrg.getCache(TYPE);
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
