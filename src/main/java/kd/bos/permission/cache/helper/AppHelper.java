/*
 * Resolves the application a form belongs to and loads an application's name and cloud id from the
 * metadata database.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.util.StringUtils;

/**
 * 应用信息
 */
public class AppHelper {

    /**
     * 当前应用：界面传入的应用，否则为表单所属应用
     */
    public static String getCurAppId(String formNum, String appIdFromView) {
        // A non-empty id from the view takes precedence and skips the query; otherwise the entity
        // design row with this form number supplies the app id, or null when no row matches.
        if (StringUtils.isNotEmpty(appIdFromView)) {
            return appIdFromView;
        }
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_entitydesign where fnumber = ?", new Object[] {formNum},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * 应用元数据（含所属云）；未登记的应用为null
     */
    public static AppInfo getMetaAppInfo(String appId) {
        return DB.query(DBRoute.meta, "select fname, fbizcloudid from t_meta_bizapp where fid = ?", new Object[] {appId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            AppInfo appInfo = new AppInfo();
            // The id comes from the argument rather than the row, and the name is wrapped in a
            // LocaleString built from the single stored string.
            appInfo.setId(appId);
            appInfo.setName(new LocaleString(rs.getString("fname")));
            appInfo.setCloudId(rs.getString("fbizcloudid"));
            return appInfo;
        });
    }
}
