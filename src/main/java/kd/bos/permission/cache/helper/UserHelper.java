package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.model.User;

/**
 * 用户
 */
public class UserHelper {

    /**
     * 按用户ID或编码（field：id、number）查询用户，键为该字段的值
     */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> map = new HashMap<>(16);
        if (null == values || values.isEmpty()) {
            return map;
        }
        boolean byId = "id".equals(field);
        if (!byId && !"number".equals(field)) {
            throw new IllegalArgumentException("field: " + field);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fname, fenable from t_sec_user where ");
        sql.appendIn(byId ? "fid" : "fnumber", values.toArray());
        return DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                User user = new User();
                user.setFid(rs.getLong("fid"));
                user.setFnumber(rs.getString("fnumber"));
                user.setFname(rs.getString("fname"));
                user.setFenable(rs.getString("fenable"));
                map.computeIfAbsent(byId ? String.valueOf(user.getFid()) : user.getFnumber(), k -> new LinkedHashSet<>(2)).add(user);
            }
            return map;
        });
    }
}
