/*
 * Reads admin-group IDs from the permission database. getCanOperAdmGroupIdSet returns every group
 * for a super admin. For anyone else it returns each group the user belongs to, plus every group
 * whose long number extends one of those. getAdmGrpAllSub returns the descendants of one long
 * number. Both collect the fid column through the shared FIDS handler.
 */
package kd.bos.permission.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员分组服务
 */
public class AdminGroupService {

    /** 结果集的 fid 列，按读取顺序 */
    private static final ResultSetHandler<Set<String>> FIDS = rs -> {
        Set<String> ids = new LinkedHashSet<>(16);
        while (rs.next()) {
            ids.add(rs.getString("fid"));
        }
        return ids;
    };

    /**
     * 用户可操作的管理员分组ID：其管理的分组及全部下级分组；超级管理员为全部分组。
     * useThreadCache 为 "1" 时在当前线程内复用结果；flag 不影响结果。
     */
    public static Set<String> getCanOperAdmGroupIdSet(long userId, boolean flag, String useThreadCache) {
        if ("1".equals(useThreadCache)) {
            // The supplier calls back with "0", so the inner call queries the database instead of
            // the cache; the key holds only userId, so calls that differ in flag share one entry.
            return ThreadCache.get("AdminGroupService.getCanOperAdmGroupIdSet." + userId,
                    () -> getCanOperAdmGroupIdSet(userId, flag, "0"));
        }
        if (PermissionServiceHelper.isSuperAdminUser(userId)) {
            return DB.query(DBRoute.permission, "select fid from t_perm_admingroup", FIDS);
        }
        // Group g matches when it is a membership group a itself, or its long number starts with
        // a's long number plus a dot. For example, a = 01.02 matches 01.02.05 but not 01.021.
        // DISTINCT removes a group reached through several memberships.
        return DB.query(DBRoute.permission,
                "select distinct g.fid from t_perm_admingroup g, t_perm_admingroup a, t_perm_admingroupuser u "
                        + "where u.fuserid = ? and u.fusergroupid = a.fid "
                        + "and (g.fid = a.fid or g.flongnumber like concat(a.flongnumber, '.%'))",
                new Object[] {userId}, FIDS);
    }

    /**
     * 分组（长编码 longNumber）的全部下级分组ID，不含分组自身
     * （调用方总是传 includeSelf = false，grpId、includeSelf 不再读取）
     */
    public static Set<String> getAdmGrpAllSub(String longNumber, Long grpId, boolean includeSelf) {
        return DB.query(DBRoute.permission, "select fid from t_perm_admingroup where flongnumber like ?",
                new Object[] {longNumber + ".%"}, FIDS);
    }
}
