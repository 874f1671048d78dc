package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;

public class PermRoleHelper {

    /**
     * 字段权限方案ID -> 引用该方案的通用角色关系；未被引用的方案不在结果中
     */
    public static Map<Long, Set<ComRoleFieldPermScheme>> getFpsComRoleMap(Set<Long> schemeIds) {
        Map<Long, Set<ComRoleFieldPermScheme>> result = new LinkedHashMap<>(8);
        if (null == schemeIds || schemeIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select rs.ffieldschemeid, s.fnumber, rs.froleid, r.fname from t_perm_rolefieldscheme rs ");
        sql.append(" inner join t_perm_fieldscheme s on s.fid = rs.ffieldschemeid ");
        sql.append(" left join t_perm_role r on r.fid = rs.froleid where ");
        sql.appendIn("rs.ffieldschemeid", schemeIds.toArray());
        sql.append(" order by rs.ffieldschemeid, r.fnumber");
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                long schemeId = rs.getLong("ffieldschemeid");
                String roleId = rs.getString("froleid");
                String roleName = rs.getString("fname");
                result.computeIfAbsent(schemeId, key -> new LinkedHashSet<>(4)).add(new ComRoleFieldPermScheme(schemeId,
                        rs.getString("fnumber"), roleId, null == roleName ? roleId : roleName));
            }
            return result;
        });
    }
}
