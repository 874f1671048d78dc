/*
 * Reads business-role data from the permission database: which business roles reference each
 * common role, and per-role counts of assigned users and user groups. The counts delegate to
 * PermRoleHelper.countMap with Long keys.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 业务角色
 */
public class PermBusiRoleHelper {

    /**
     * 通用角色ID -> 引用它的业务角色编码（未被引用的角色不在结果中）
     */
    public static Map<String, Set<String>> getComRoleIdBizRoleNumMap(Set<String> comRoleIds) {
        Map<String, Set<String>> map = new HashMap<>(16);
        if (null == comRoleIds || comRoleIds.isEmpty()) {
            return map;
        }
        SqlBuilder sql = new SqlBuilder();
        // The inner join drops link rows whose business role no longer exists.
        sql.append("select c.froleid, b.fnumber from t_perm_bizrolecomrole c join t_perm_busirole b on b.fid = c.fbizroleid where ");
        sql.appendIn("c.froleid", comRoleIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // A TreeSet keeps each role's business-role numbers sorted and free of duplicates,
                // e.g. numbers B2, B1, B2 become [B1, B2].
                map.computeIfAbsent(rs.getString(1), k -> new TreeSet<>()).add(rs.getString(2));
            }
            return map;
        });
    }

    /**
     * 各业务角色已分配的用户数（无用户的角色不在结果中）
     */
    public static Map<Long, Integer> getRoleUserCountMap(Set<Long> bizRoleIds) {
        // Distinct user ids are counted, so a user assigned to one role several times counts once.
        return PermRoleHelper.countMap("t_perm_userbizrole", "fbizroleid", "fuserid", bizRoleIds, Long.class);
    }

    /**
     * 各业务角色已分配的用户组数（无用户组的角色不在结果中）
     */
    public static Map<Long, Integer> getRoleUsrGrpCountMap(Set<Long> bizRoleIds) {
        return PermRoleHelper.countMap("t_perm_usrgrpbizrole", "fbizroleid", "fusrgrpid", bizRoleIds, Long.class);
    }
}
