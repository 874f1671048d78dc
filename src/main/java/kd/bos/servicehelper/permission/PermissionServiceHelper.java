package kd.bos.servicehelper.permission;

import kd.bos.permission.cache.CacheMrg;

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
}
