package kd.bos.permission.cache.helper;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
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

    /**
     * 角色ID -> 角色已分配的维度类型（可修改的集合）；未分配的角色不在结果中
     * @param roleIds 角色
     * @param includeUsrGrp 是否也计入用户组分配的维度类型
     * @param includeSub 是否包括这些维度类型在控制类型中的全部下级类型
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIds, boolean includeUsrGrp, boolean includeSub) {
        Map<String, Set<String>> result = new HashMap<>(8);
        if (null == roleIds || roleIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select froleid, fdimtype from t_perm_userrole where ");
        sql.appendIn("froleid", roleIds.toArray());
        if (includeUsrGrp) {
            sql.append(" union select froleid, fdimtype from t_perm_usrgrprole where ");
            sql.appendIn("froleid", roleIds.toArray());
        }
        DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString(1), k -> new HashSet<>(8)).add(rs.getString(2));
            }
            return result;
        });
        if (includeSub && !result.isEmpty()) {
            // 控制类型的业务对象 -> 直接下级控制类型的业务对象
            Map<String, Set<String>> subMap = DB.query(DBRoute.permission, "select p.fbizobjectid, c.fbizobjectid from t_perm_ctrltype c "
                    + "join t_perm_ctrltype p on c.fparentid = p.fid", rs -> {
                        Map<String, Set<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            map.computeIfAbsent(rs.getString(1), k -> new HashSet<>(4)).add(rs.getString(2));
                        }
                        return map;
                    });
            for (Set<String> dimTypes : result.values()) {
                Deque<String> todo = new ArrayDeque<>(dimTypes);
                while (!todo.isEmpty()) {
                    for (String sub : subMap.getOrDefault(todo.poll(), Collections.emptySet())) {
                        if (dimTypes.add(sub)) {
                            todo.add(sub);
                        }
                    }
                }
            }
        }
        return result;
    }
}
