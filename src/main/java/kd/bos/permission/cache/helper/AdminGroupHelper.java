/*
 * Loads the id and long number of administrator groups from the permission database into AdmGroup
 * objects, keyed by id.
 */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.AdmGroup;

/**
 * 管理员分组信息
 */
public class AdminGroupHelper {

    /**
     * 管理员分组的基本信息（id、长编码），按id；不存在的分组不在结果中
     */
    public static Map<Long, AdmGroup> getAdmGroupInfoMap(Set<Long> grpIds) {
        Map<Long, AdmGroup> result = new LinkedHashMap<>(16);
        // Null or empty input returns the empty map at once, so no query with an empty IN list is
        // built.
        if (null == grpIds || grpIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, flongnumber from t_perm_admingroup where ");
        sql.appendIn("fid", grpIds.toArray());
        // Sorting by long number, together with the LinkedHashMap, makes the returned map iterate
        // in long-number order.
        sql.append("order by flongnumber");
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                AdmGroup admGroup = new AdmGroup();
                admGroup.setId(rs.getLong("fid"));
                admGroup.setLongNum(rs.getString("flongnumber"));
                result.put(admGroup.getId(), admGroup);
            }
            return result;
        });
    }
}
