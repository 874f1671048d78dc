/*
 * Checks which of the given numbers exist in an entity by querying its number field.
 */
package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限数据校验工具
 */
public class PermVerifyUtil {

    /**
     * 编码在实体中是否存在：编码 -> true/false；未知实体时全部为false
     */
    public static Map<String, Boolean> getExistMapByNum(String entityNum, Set<String> numbers) {
        Map<String, Boolean> map = new HashMap<>(16);
        if (null == numbers || numbers.isEmpty()) {
            return map;
        }
        // Every number starts as false, so numbers that are not found stay false, as do all of
        // them when the entity is unknown. For example, {A, B} with only A stored gives {A: true,
        // B: false}.
        numbers.forEach(number -> map.put(number, Boolean.FALSE));
        if (!EntityMetadataCache.exists(entityNum)) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(entityNum, "number", new QFilter("number", "in", numbers).toArray())) {
            map.put(row.getString("number"), Boolean.TRUE);
        }
        return map;
    }
}
