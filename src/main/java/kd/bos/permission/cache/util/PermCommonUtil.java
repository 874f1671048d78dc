package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 权限通用工具：权限参数（t_perm_setting）与常用查询
 */
public class PermCommonUtil {

    /**
     * 是否开启权限日志
     */
    public static boolean isEnablePermLog() {
        return "1".equals(getSetting("perm_log_enable"));
    }

    /**
     * 是否开启权限变更通知
     */
    public static boolean isEnableAuthorityChangeNotice() {
        return "1".equals(getSetting("authority_change_notice"));
    }

    /**
     * 是否开启角色数据规则新维度
     */
    public static boolean hasEnableRoleDataRuleNewModel() {
        return "1".equals(getSetting("role_datarule_new_model"));
    }

    /**
     * 持有这些角色的用户
     */
    public static List<Long> getInfluencedUserByRole(List<String> roleIds) {
        List<Long> userIds = new ArrayList<>(10);
        if (null == roleIds || roleIds.isEmpty()) {
            return userIds;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fuserid from t_perm_userrole where ");
        sql.appendIn("froleid", roleIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }
            return userIds;
        });
    }

    /**
     * 读取权限参数，未设置时为null
     */
    public static String getSetting(String key) {
        return DB.query(DBRoute.permission, "select fvalue from t_perm_setting where fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * 写一行操作日志（t_perm_oplog）：操作名称、对象、描述（opDescription 为空时按描述模板与参数生成）
     */
    public static void addLog(String orgId, String opName, String entityNum, String objKey, String result, String opKey,
            MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescParams, String opDescription,
            String clientName, List<?> pkIds, String appId) {
        String name = null == opName || opName.isEmpty() ? opNameBridge.getDescription() : opName;
        String desc = null == opDescription || opDescription.isEmpty()
                ? String.format(opDescBridge.getDescription(), (Object[]) opDescParams) : opDescription;
        RequestContext ctx = RequestContext.get();
        DB.execute(DBRoute.log, "insert into t_perm_oplog (fid, fappid, fentitynum, fobjkey, fopkey, fopname, fopdesc, fresult, "
                + "fuserid, fclientip, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {DB.genLongId("t_perm_oplog"),
                appId, entityNum, objKey, opKey, name, desc, result, ctx.getCurrUserId(), ctx.getLoginIP(), new Date()});
    }
}
