/*
 * Maps administrator group numbers to the IDs of the additional users attached to each group,
 * using one join query. It returns an empty map for null or empty input.
 */
package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 管理员分组-附加用户服务
 */
public class AdmGrpOrgAddUserService {

    /**
     * 各分组的附加用户id，按分组编码
     */
    public static Map<String, Set<Long>> getAdmGrpUserIdSetMap(Set<String> grpNumbers) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (null == grpNumbers || grpNumbers.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // The join resolves group numbers to group IDs, so numbers with no matching group simply
        // produce no key.
        sql.append("select g.fnumber, u.fuserid from t_perm_admingroupadduser u join t_perm_admingroup g on g.fid = u.fusergroupid where ");
        sql.appendIn("g.fnumber", grpNumbers.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // The result is keyed by group number, not ID, and the user IDs keep query order.
                result.computeIfAbsent(rs.getString(1), k -> new LinkedHashSet<>(8)).add(rs.getLong(2));
            }
            return result;
        });
    }
}
