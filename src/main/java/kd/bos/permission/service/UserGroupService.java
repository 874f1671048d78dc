package kd.bos.permission.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.helper.UserGroupHelper;

public class UserGroupService {

    /**
     * 范围内已存在的用户组角色分配，形如“维度类型$维度ID$角色ID”；roleLast为false时末段为用户组ID。
     * 每个集合为空或null时该项不限
     */
    public static Set<String> getDimUsrGrpStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds,
            Set<Long> usrGrpIds, boolean roleLast) {
        return UserGroupHelper.getPURList(roleIds, null, usrGrpIds, dimIds, dimTypes, false).stream()
                .map(r -> r.getDimType() + "$" + r.getDimId() + "$" + (roleLast ? r.getRoleId() : r.getUsrGrpId()))
                .collect(Collectors.toSet());
    }

    /**
     * 用户组ID -> 组内用户ID；没有成员的用户组不在结果中
     */
    public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIds) {
        Map<Long, Set<Long>> result = new HashMap<>(8);
        if (null == usrGrpIds || usrGrpIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fusergroupid, fuserid from t_sec_usrgrpstaff where ");
        sql.appendIn("fusergroupid", usrGrpIds.toArray());
        return DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong("fusergroupid"), k -> new HashSet<>(8)).add(rs.getLong("fuserid"));
            }
            return result;
        });
    }

    /**
     * 这些用户组内的全部用户
     */
    public static Set<Long> getUsersIdByUsrGrpIds(List<Long> usrGrpIds) {
        Set<Long> userIds = new HashSet<>(8);
        getGrpIdUIdSetMap(null == usrGrpIds ? null : new HashSet<>(usrGrpIds)).values().forEach(userIds::addAll);
        return userIds;
    }
}
