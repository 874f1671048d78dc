package kd.bos.permission.cache.helper;

import java.util.ArrayList;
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

/**
 * 通用角色
 */
public class PermRoleHelper {

    /**
     * 通用角色基本信息，键为角色ID；按ID或按编码（roleNums，可为null）查询
     */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIds, Set<String> roleNums) {
        Map<String, ComRole> map = new LinkedHashMap<>(16);
        for (String field : new String[] {"id", "number"}) {
            Set<String> values = "id".equals(field) ? roleIds : roleNums;
            if (null != values && !values.isEmpty()) {
                for (ComRole role : queryComRoles(field, values)) {
                    map.put(role.getId(), role);
                }
            }
        }
        return map;
    }

    /**
     * 按角色ID、编码或名称（field：id、number、name）查询通用角色，键为该字段的值
     */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> values, String field) {
        Map<String, Set<ComRole>> map = new HashMap<>(16);
        if (null == values || values.isEmpty()) {
            return map;
        }
        for (ComRole role : queryComRoles(field, values)) {
            String key = "id".equals(field) ? role.getId() : "number".equals(field) ? role.getNumber() : role.getName();
            map.computeIfAbsent(key, k -> new LinkedHashSet<>(2)).add(role);
        }
        return map;
    }

    private static List<ComRole> queryComRoles(String field, Set<String> values) {
        String column;
        switch (field) {
            case "id": column = "fid"; break;
            case "number": column = "fnumber"; break;
            case "name": column = "fname"; break;
            default: throw new IllegalArgumentException("field: " + field);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fname, fenable, fissystem from t_perm_role where ");
        sql.appendIn(column, values.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            List<ComRole> roles = new ArrayList<>(values.size());
            while (rs.next()) {
                ComRole role = new ComRole();
                role.setId(rs.getString("fid"));
                role.setNumber(rs.getString("fnumber"));
                role.setName(rs.getString("fname"));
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
        return countMap("select froleid, count(distinct fuserid) from t_perm_userrole where ", roleIds);
    }

    /**
     * 各角色已分配的用户组数（无用户组的角色不在结果中）
     */
    public static Map<String, Integer> getRoleUsrGrpCountMap(Set<String> roleIds) {
        return countMap("select froleid, count(distinct fusrgrpid) from t_perm_usrgrprole where ", roleIds);
    }

    private static Map<String, Integer> countMap(String select, Set<String> roleIds) {
        Map<String, Integer> map = new HashMap<>(16);
        if (null == roleIds || roleIds.isEmpty()) {
            return map;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append(select);
        sql.appendIn("froleid", roleIds.toArray());
        sql.append(" group by froleid");
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                map.put(rs.getString(1), rs.getInt(2));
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
                    roleIdAdminGrpMap.computeIfAbsent(rs.getString(1), k -> new HashSet<>(4)).add(rs.getString(2));
                }
                return null;
            });
        }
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
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }
}
