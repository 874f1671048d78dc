/*
 * Loads the number, name and entity number of data rules by id from the permission database into
 * one small map per rule.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 数据规则
 */
public class DrHelper {

    /**
     * 数据规则ID -> {fnumber, fname, fentitynum}；不存在的ID不在结果中
     */
    public static Map<Long, Map<String, Object>> getDataRuleMap(List<Long> ids) {
        // ids must not be null, because its size is read before anything else.
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>(ids.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fname, fentitynum from t_perm_datarule where ");
        sql.appendIn("fid", ids.toArray());
        // The callback fills the outer map and returns null, so the method returns the map it
        // built rather than the query's result.
        DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(4);
                row.put("fnumber", rs.getString("fnumber"));
                row.put("fname", rs.getString("fname"));
                row.put("fentitynum", rs.getString("fentitynum"));
                // If a fid came back twice, only the last row read would be kept.
                result.put(rs.getLong("fid"), row);
            }
            return null;
        });
        return result;
    }
}
