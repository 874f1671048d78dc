/*
 * Reads common-role data from the permission database: field-permission scheme references, the
 * dimension types each role is assigned to expanded through the control-type hierarchy, role base
 * data, distinct assignment counts and administrator-group links. Most methods return an empty map
 * for null or empty input before any SQL is built and fill that map inside the query callback.
 * countMap is shared with PermBusiRoleHelper, and queryComRoles serves both role lookup methods.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;

/**
 * Stateless static helpers; every query here runs on the permission route.
 */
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
        // The inner join on the scheme table drops rows whose scheme is gone, while the left join
        // on roles keeps rows whose role is missing.
        sql.append(" inner join t_perm_fieldscheme s on s.fid = rs.ffieldschemeid ");
        sql.append(" left join t_perm_role r on r.fid = rs.froleid where ");
        sql.appendIn("rs.ffieldschemeid", schemeIds.toArray());
        // Ordering by scheme and then role number, with LinkedHashMap and LinkedHashSet, fixes the
        // iteration order of schemes and of roles within each scheme.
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
     * 角色ID -> 用户分配中角色已分配的维度类型及其在控制类型中的全部下级类型（可修改的集合）；未分配的角色不在结果中。
     * 调用方总是传 includeUsrGrp = false、includeSub = true，两者不再读取
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIds, boolean includeUsrGrp, boolean includeSub) {
        Map<String, Set<String>> result = new HashMap<>(8);
        if (null == roleIds || roleIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select froleid, fdimtype from t_perm_userrole where ");
        sql.appendIn("froleid", roleIds.toArray());
        // The callback's return value is ignored; rows land in result directly.
        DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // HashSets collapse repeated assignments of the same dimension type.
                result.computeIfAbsent(rs.getString(1), k -> new HashSet<>(8)).add(rs.getString(2));
            }
            return result;
        });
        // The hierarchy query runs only when at least one role has assignments.
        if (!result.isEmpty()) {
            // 控制类型的业务对象 -> 直接下级控制类型的业务对象
            Map<String, Set<String>> subMap = DB.query(DBRoute.permission, "select p.fbizobjectid, c.fbizobjectid from t_perm_ctrltype c "
                    + "join t_perm_ctrltype p on c.fparentid = p.fid", rs -> {
                        Map<String, Set<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            map.computeIfAbsent(rs.getString(1), k -> new HashSet<>(4)).add(rs.getString(2));
                        }
                        return map;
                    });
            // Breadth-first expansion: each newly added type is queued so its own children get
            // added too, and add returning false stops re-queuing, which also ends the loop if the
            // tree has a cycle. Example: assigned {A} with A->B and B->C gives {A, B, C}.
            for (Set<String> dimTypes : result.values()) {
                // The queue starts from a copy of the set, so adding to dimTypes does not change
                // what is already queued.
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

    /**
     * 通用角色基本信息，键为角色ID；按ID查询（调用方总是传 roleNums = null，不再读取）
     */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIds, Set<String> roleNums) {
        Map<String, ComRole> map = new LinkedHashMap<>(16);
        // Null or empty ids give the empty map; results keep the order rows came back in.
        if (null != roleIds && !roleIds.isEmpty()) {
            for (ComRole role : queryComRoles("id", roleIds)) {
                map.put(role.getId(), role);
            }
        }
        return map;
    }

    /**
     * 按角色ID或编码（field：id、number）查询通用角色，键为该字段的值
     */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> values, String field) {
        Map<String, Set<ComRole>> map = new HashMap<>(16);
        if (null == values || values.isEmpty()) {
            return map;
        }
        for (ComRole role : queryComRoles(field, values)) {
            // Any field other than "id" keys by role number, matching queryComRoles, which queries
            // fnumber for every non-id field.
            String key = "id".equals(field) ? role.getId() : role.getNumber();
            map.computeIfAbsent(key, k -> new LinkedHashSet<>(2)).add(role);
        }
        return map;
    }

    private static List<ComRole> queryComRoles(String field, Set<String> values) {
        String column = "id".equals(field) ? "fid" : "fnumber";
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fname, fenable, fissystem from t_perm_role where ");
        sql.appendIn(column, values.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            // The requested value count serves only as the list's initial capacity.
            List<ComRole> roles = new ArrayList<>(values.size());
            while (rs.next()) {
                ComRole role = new ComRole();
                role.setId(rs.getString("fid"));
                role.setNumber(rs.getString("fnumber"));
                role.setName(rs.getString("fname"));
                // Enable is three-valued: null when the column is null, true only for "1", false
                // otherwise; a null system flag becomes false.
                role.setEnable(null == rs.getString("fenable") ? null : "1".equals(rs.getString("fenable")));
                role.setSystem("1".equals(rs.getString("fissystem")));
                roles.add(role);
            }
            return roles;
        });
    }

    /**
     * 各角色已分配的用户数（无用户的角色不在结果中）
     */
    public static Map<String, Integer> getRoleUserCountMap(Set<String> roleIds) {
        return countMap("t_perm_userrole", "froleid", "fuserid", roleIds, String.class);
    }

    /**
     * 各角色已分配的用户组数（无用户组的角色不在结果中）
     */
    public static Map<String, Integer> getRoleUsrGrpCountMap(Set<String> roleIds) {
        return countMap("t_perm_usrgrprole", "froleid", "fusrgrpid", roleIds, String.class);
    }

    /**
     * 表中 keyColumn 在 keys 内的各键对应的不同 countColumn 值的个数，键按 keyType 读取；个数为0的键不在结果中
     */
    static <K> Map<K, Integer> countMap(String table, String keyColumn, String countColumn, Set<K> keys, Class<K> keyType) {
        Map<K, Integer> map = new HashMap<>(16);
        if (null == keys || keys.isEmpty()) {
            return map;
        }
        SqlBuilder sql = new SqlBuilder();
        // Table and column names go into the SQL text as given, while the keys go through
        // appendIn.
        sql.append("select " + keyColumn + ", count(distinct " + countColumn + ") from " + table + " where ");
        sql.appendIn(keyColumn, keys.toArray());
        sql.append(" group by " + keyColumn);
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // getObject with keyType reads the key as String or Long, matching the caller's
                // set. Example: role R1 with user rows 5, 5, 6 gives R1 -> 2.
                map.put(rs.getObject(1, keyType), rs.getInt(2));
            }
            return map;
        });
    }

    /**
     * 通用角色的公开范围：键 roleIdAdminGrpMap，值为 角色ID -> 公开到的管理员分组ID
     */
    public static Map<String, Object> queryAdmGrpMap(Set<String> roleIds) {
        Map<String, Set<String>> roleIdAdminGrpMap = new HashMap<>(16);
        if (null != roleIds && !roleIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select froleid, fadmingroupid from t_perm_admingrouprole where ");
            sql.appendIn("froleid", roleIds.toArray());
            DB.query(DBRoute.permission, sql, rs -> {
                while (rs.next()) {
                    // Both ids are read as text; a role public to several groups collects all of
                    // them.
                    roleIdAdminGrpMap.computeIfAbsent(rs.getString(1), k -> new HashSet<>(4)).add(rs.getString(2));
                }
                return null;
            });
        }
        // The inner map is put in even when empty, so callers can read this key without a null
        // check.
        Map<String, Object> map = new HashMap<>(2);
        map.put("roleIdAdminGrpMap", roleIdAdminGrpMap);
        return map;
    }

    /**
     * 通用角色所属（创建它的）管理员分组：角色ID -> 分组ID；未记录所属分组的角色不在结果中
     */
    public static Map<String, String> getRoleOwnerAdmGrpMap(Set<String> roleIds) {
        Map<String, String> map = new HashMap<>(16);
        if (null == roleIds || roleIds.isEmpty()) {
            return map;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select froleid, fadmingroupid from t_perm_roleadmgrp where ");
        sql.appendIn("froleid", roleIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // If a role has several rows, the last one read wins.
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }
}
