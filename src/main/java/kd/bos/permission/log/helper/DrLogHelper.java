/*
 * Reads one data rule row from t_perm_datarule and serializes its ID, number, name, entity number
 * and enable flag as JSON for the log.
 */
package kd.bos.permission.log.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据规则日志
 */
public class DrLogHelper {

    /**
     * 数据规则当前在库中的镜像（JSON）；ID为空、为0或已不存在时为空串
     */
    public static String drEventImage(Long dataRuleId, String lang, boolean isAfter, String entityNum) {
        // Returns before any query for a null or zero ID.
        if (null == dataRuleId || 0L == dataRuleId) {
            return "";
        }
        // The handler returns null when no row matches, and that null becomes the empty string
        // below. The LinkedHashMap keeps the JSON keys in column order.
        Map<String, Object> image = DB.query(DBRoute.permission,
                "select fid, fnumber, fname, fentitynum, fenable from t_perm_datarule where fid = ?", new Object[] {dataRuleId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, Object> row = new LinkedHashMap<>(8);
                    row.put("id", rs.getLong("fid"));
                    row.put("number", rs.getString("fnumber"));
                    row.put("name", rs.getString("fname"));
                    row.put("entitynum", rs.getString("fentitynum"));
                    row.put("enable", rs.getString("fenable"));
                    return row;
                });
        return null == image ? "" : SerializationUtils.toJsonString(image);
    }
}
