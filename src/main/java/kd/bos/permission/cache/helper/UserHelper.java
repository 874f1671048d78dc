/*
 * Loads the users that reference field-permission schemes, and looks users up by id or number. The
 * scheme query runs on the permission route while joining t_sec_user; the lookup reads t_sec_user
 * on the base route. Both return empty maps for null or empty input before building SQL.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.UserFieldPermScheme;

public class UserHelper {

    /**
     * 字段权限方案ID -> 引用该方案的用户关系；未被引用的方案不在结果中
     */
    public static Map<Long, Set<UserFieldPermScheme>> getFpsUserMap(Set<Long> schemeIds) {
        Map<Long, Set<UserFieldPermScheme>> result = new LinkedHashMap<>(8);
        if (null == schemeIds || schemeIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select us.ffieldschemeid, s.fnumber, us.fuserid, u.fname from t_perm_userfieldscheme us ");
        // The inner join drops rows for schemes that no longer exist; the left join keeps rows
        // whose user is missing.
        sql.append(" inner join t_perm_fieldscheme s on s.fid = us.ffieldschemeid ");
        sql.append(" left join t_sec_user u on u.fid = us.fuserid where ");
        sql.appendIn("us.ffieldschemeid", schemeIds.toArray());
        // Ordering by scheme and then user number, with the linked map and sets, fixes iteration
        // order of schemes and users within each scheme.
        sql.append(" order by us.ffieldschemeid, u.fnumber");
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                long schemeId = rs.getLong("ffieldschemeid");
                long userId = rs.getLong("fuserid");
                String userName = rs.getString("fname");
                result.computeIfAbsent(schemeId, key -> new LinkedHashSet<>(4)).add(new UserFieldPermScheme(schemeId,
                        rs.getString("fnumber"), userId, null == userName ? String.valueOf(userId) : userName));
            }
            return result;
        });
    }

    /**
     * 按用户ID或编码（field：id、number）查询用户，键为该字段的值
     */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> map = new HashMap<>(16);
        if (null == values || values.isEmpty()) {
            return map;
        }
        // Any field other than "id" matches on user number.
        boolean byId = "id".equals(field);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from t_sec_user where ");
        sql.appendIn(byId ? "fid" : "fnumber", values.toArray());
        return DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                User user = new User();
                user.setFid(rs.getLong("fid"));
                user.setFnumber(rs.getString("fnumber"));
                // Keys follow the queried column, the id as text or the number, so string values
                // passed in find their users; one set per key holds every user matching that
                // value.
                map.computeIfAbsent(byId ? String.valueOf(user.getFid()) : user.getFnumber(), k -> new LinkedHashSet<>(2)).add(user);
            }
            return map;
        });
    }
}
