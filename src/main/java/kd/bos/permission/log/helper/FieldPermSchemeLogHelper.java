/*
 * Builds a JSON snapshot of one field permission scheme for the log. It first reads the scheme's
 * header row into a FieldPermScheme, then reads its entry rows into the scheme's entry list.
 * Entries are queried only once the header exists. They come ordered by entry ID, so the same
 * stored data serializes the same way.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.FieldPermScheme;

/**
 * 字段权限方案日志
 */
public class FieldPermSchemeLogHelper {

    /**
     * 字段权限方案当前在库中的快照（JSON，可读回FieldPermScheme）；ID为空、为0或已不存在时为空串。
     * 操作前后都取库中现状，isAfter只表明调用时点
     */
    public static String snapshot(Long schemeId, boolean isAfter) {
        // A null or zero ID returns before any query.
        if (null == schemeId || 0L == schemeId) {
            return "";
        }
        FieldPermScheme scheme = DB.query(DBRoute.permission,
                "select fid, fnumber, fname, fenable, ffieldfrom, fcontrolfieldtype, fcontrolmode from t_perm_fieldscheme where fid = ?",
                new Object[] {schemeId}, rs -> {
                    // A missing header row ends in null, which is turned into the empty string
                    // below.
                    if (!rs.next()) {
                        return null;
                    }
                    FieldPermScheme fps = new FieldPermScheme();
                    fps.setId(rs.getLong("fid"));
                    fps.setNumber(rs.getString("fnumber"));
                    fps.setName(rs.getString("fname"));
                    fps.setEnable(rs.getString("fenable"));
                    fps.setFieldFrom(rs.getString("ffieldfrom"));
                    fps.setControlFieldType(rs.getString("fcontrolfieldtype"));
                    fps.setControlMode(rs.getString("fcontrolmode"));
                    return fps;
                });
        if (null == scheme) {
            return "";
        }
        // Entries are matched on the scheme's fid and read in fentryid order. A scheme without
        // entries gets an empty list, not null.
        scheme.setEntries(DB.query(DBRoute.permission,
                "select fentitytypeid, ffieldkey, fcontrolmode from t_perm_fieldschemeentry where fid = ? order by fentryid",
                new Object[] {schemeId}, rs -> {
                    List<FieldPermScheme.Entry> entries = new ArrayList<>(8);
                    while (rs.next()) {
                        FieldPermScheme.Entry entry = new FieldPermScheme.Entry();
                        entry.setEntityType(rs.getString("fentitytypeid"));
                        entry.setFieldKey(rs.getString("ffieldkey"));
                        entry.setControlMode(rs.getString("fcontrolmode"));
                        entries.add(entry);
                    }
                    return entries;
                }));
        // Serializes the whole scheme, entries included.
        return SerializationUtils.toJsonString(scheme);
    }
}
