/*
 * Queries user role assignments from the permission database, optionally joined to the user table
 * for user number and name, and derives a set of dimension-user keys from them. Filters are added
 * as optional IN conditions onto a where 1 = 1 base, which lets every condition start with and.
 * The package-level appendIn here is also used by UserGroupHelper.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.model.PermUserRole;

/**
 * 用户在组织等维度下的角色分配（t_perm_userrole）
 */
public class OrgUserHelper {

    /**
     * 范围内的用户角色分配；每个集合为空或null时该项不限（调用方总是传 ids = null，不再读取）
     * @param roleIds 角色
     * @param userIds 用户
     * @param dimIds 维度ID
     * @param dimTypes 维度类型
     * @param withName 是否带出用户编码与名称
     */
    public static List<PermUserRole> getPURList(Set<String> roleIds, Set<String> ids, Set<Long> userIds, Set<Long> dimIds,
            Set<String> dimTypes, boolean withName) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select ur.fid, ur.fuserid, ur.froleid, ur.fdimtype, ur.forgid, ur.fisincludesuborg, ur.fstarttime, ur.fendtime");
        // The left join keeps assignments whose user row is missing; their number and name are
        // then null.
        if (withName) {
            sql.append(", u.fnumber, u.fname from t_perm_userrole ur left join t_sec_user u on u.fid = ur.fuserid where 1 = 1");
        } else {
            sql.append(" from t_perm_userrole ur where 1 = 1");
        }
        // Each non-empty set adds one AND condition; when all are null or empty the query returns
        // every assignment.
        appendIn(sql, " and ur.froleid", roleIds);
        appendIn(sql, " and ur.fuserid", userIds);
        appendIn(sql, " and ur.forgid", dimIds);
        appendIn(sql, " and ur.fdimtype", dimTypes);
        return DB.query(DBRoute.permission, sql, rs -> {
            List<PermUserRole> list = new ArrayList<>(16);
            while (rs.next()) {
                PermUserRole row = new PermUserRole();
                row.setFid(rs.getString("fid"));
                row.setFuserid(rs.getLong("fuserid"));
                row.setFroleid(rs.getString("froleid"));
                row.setFdimtype(rs.getString("fdimtype"));
                row.setForgid(rs.getLong("forgid"));
                // Only the text "1" counts as including sub-organizations; null or any other value
                // becomes false.
                row.setFisincludesuborg("1".equals(rs.getString("fisincludesuborg")));
                row.setFstarttime(rs.getTimestamp("fstarttime"));
                row.setFendtime(rs.getTimestamp("fendtime"));
                // Name columns are read only when they were selected, since the plain query has no
                // such columns.
                if (withName) {
                    row.setFusernumber(rs.getString("fnumber"));
                    row.setFusername(rs.getString("fname"));
                }
                list.add(row);
            }
            return list;
        });
    }

    /**
     * 范围内已存在的分配，形如“维度类型$维度ID$用户ID”（调用方总是传 roleLast = false，不再读取）
     */
    public static Set<String> getDimUserStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds, Set<Long> userIds,
            boolean roleLast) {
        // Keys join dimension type, dimension id and user id with $, e.g. type org, dim 100, user
        // 7 gives org$100$7. The role is not part of the key, so one user's assignments to one
        // dimension under different roles collapse into a single entry.
        return getPURList(roleIds, null, userIds, dimIds, dimTypes, false).stream()
                .map(r -> r.getFdimtype() + "$" + r.getForgid() + "$" + r.getFuserid())
                .collect(Collectors.toSet());
    }

    /**
     * 集合非空时追加“列 in (...)”条件
     */
    static void appendIn(SqlBuilder sql, String column, Collection<?> values) {
        // Skipping null or empty sets avoids an empty IN list and leaves that column unrestricted.
        if (null != values && !values.isEmpty()) {
            sql.appendIn(column, values.toArray());
        }
    }
}
