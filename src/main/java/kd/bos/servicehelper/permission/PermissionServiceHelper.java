package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;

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
     * 用户的管理员类型：超级管理员、管理员分组的管理员，或非管理员
     */
    public static AdminType getAdminType(long userId) {
        if (isSuperAdminUser(userId)) {
            return AdminType.SUPER_ADMIN;
        }
        return isAdminUser(userId) ? AdminType.GROUP_ADMIN : AdminType.NONE;
    }
}
