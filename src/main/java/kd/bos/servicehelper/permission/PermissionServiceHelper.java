package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 权限服务
 */
public class PermissionServiceHelper {

    /**
     * 清除权限模块的全部缓存
     */
    public static void clearAllCache() {
        CacheMrg.clearAllCache();
    }

    /**
     * 是否超级管理员（权限参数 super_admin_users 中的用户）
     */
    public static boolean isSuperAdminUser(long userId) {
        String users = PermCommonUtil.getSetting("super_admin_users");
        return null != users && Arrays.asList(users.split(",")).contains(String.valueOf(userId));
    }

    /**
     * 是否管理员：超级管理员，或某个管理员分组的管理员
     */
    public static boolean isAdminUser(long userId) {
        return isSuperAdminUser(userId) || DB.query(DBRoute.permission,
                "select 1 from t_perm_admingroupuser where fuserid = ?", new Object[] {userId}, rs -> rs.next());
    }

    /**
     * 角色的功能权限所涉及的应用 -> 业务对象
     */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> result = new HashMap<>(8);
        if (null == roleIds || roleIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fappid, fentitytypeid from t_perm_roleperm where ");
        sql.appendIn("froleid", roleIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString("fappid"), k -> new ArrayList<>(8)).add(rs.getString("fentitytypeid"));
            }
            return result;
        });
    }
}
