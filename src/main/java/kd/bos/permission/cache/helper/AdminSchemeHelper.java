/*
 * Reads which administrator control scheme is enabled from the permission database.
 */
package kd.bos.permission.cache.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 虚拟管理员控制策略
 */
public class AdminSchemeHelper {

    /**
     * 当前启用的控制策略id，没有启用的策略时为null
     */
    public static Long getCurEnableSchemeId() {
        // If several schemes are enabled, ordering by fid makes the lowest id win; with none
        // enabled the callback returns null.
        return DB.query(DBRoute.permission, "select fid from t_perm_adminscheme where fenable = ? order by fid", new Object[] {"1"},
                rs -> rs.next() ? rs.getLong(1) : null);
    }
}
