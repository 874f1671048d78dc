package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;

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
        numbers.forEach(number -> map.put(number, Boolean.FALSE));
        if (!EntityMetadataCache.exists(entityNum)) {
            return map;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNum);
        String numberColumn = type.getProperty("number").getColumn();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct " + numberColumn + " from " + type.getTableName() + " where ");
        sql.appendIn(numberColumn, numbers.toArray());
        return DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                map.put(rs.getString(1), Boolean.TRUE);
            }
            return map;
        });
    }
}
