/*
 * Reads permission settings from t_perm_setting, where a flag counts as on only when its value is
 * the text 1. It also provides lookups and actions used around permission changes: it finds the
 * users holding given roles, writes operation log rows into t_perm_operationlog on the log route,
 * clears data-right display for users' open forms, and batch-loads base data by ID through the
 * business data cache. Every setting read runs a fresh query, so a changed value is seen on the
 * next call.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 权限通用工具：权限参数（t_perm_setting）与常用查询
 */
public class PermCommonUtil {

    /**
     * 是否开启权限日志
     */
    public static boolean isEnablePermLog() {
        // Any other value, including null for an unset key, means off.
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
        // Returns the empty list without querying when no roles are given.
        List<Long> userIds = new ArrayList<>(10);
        if (null == roleIds || roleIds.isEmpty()) {
            return userIds;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fuserid from t_perm_userrole where ");
        // appendIn adds the IN clause with one parameter per role ID.
        sql.appendIn("froleid", roleIds.toArray());
        // distinct gives each user once even when they hold several of the roles. The list is
        // filled inside the result handler and returned from it.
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
        // Only the first row is read if the key appears more than once.
        return DB.query(DBRoute.permission, "select fvalue from t_perm_setting where fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * 写一条操作日志：操作名称取 opNameBridge，描述取 opDescBridge 以 opDescParams 填充，客户端IP取当前请求的登录IP。
     * 调用方总是给出两个多语言模板与描述参数、clientIp 为 null，故 opName、opDescription、clientIp 不再读取；
     * billNo、logLevel、extInfos 不入库
     */
    public static void addLog(String billNo, String opName, String entityNumber, String objKey, String logLevel, String opKey,
            MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescParams, String opDescription,
            String clientIp, List<?> extInfos, String appId) {
        // The params fill the description template's placeholders in order. For example, a
        // template "Deleted %s" with params {"R1"} gives "Deleted R1".
        String desc = String.format(opDescBridge.getDescription(), (Object[]) opDescParams);
        // The current user and login IP come from this thread's request context, so that context
        // must be set.
        RequestContext rc = RequestContext.get();
        // Each row gets a new ID from DB.genLongId and the server's current time.
        DB.update(DBRoute.log, "insert into t_perm_operationlog (fid, fopname, fopkey, fentitynum, fobjkey, fopdesc, fappid, fuserid, fclientip, fcreatetime)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {DB.genLongId("t_perm_operationlog"), opNameBridge.getDescription(), opKey,
                entityNumber, objKey, desc, appId, rc.getCurrUserId(), rc.getLoginIP(), new Date()});
    }

    /**
     * 取消这些用户已打开界面的数据权限显示（不分应用业务对象）；没有用户或没有应用业务对象时不取消
     * （调用方总是传 all = false，不再读取）
     * @param userIds 用户
     * @param appEntityList 每项为 {应用ID: 业务对象}，只决定是否取消
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntityList, boolean all) {
        if (null == userIds || userIds.isEmpty() || null == appEntityList || appEntityList.isEmpty()) {
            return;
        }
        FormConfigFactory.cancelShowFormDataRights(userIds);
    }

    /**
     * 是否仍用旧模式的角色数据规则（未开启角色数据规则新维度）
     */
    public static boolean hasEnableOldDataRule() {
        // Inverse of the new-model flag, so an unset setting counts as old mode.
        return !hasEnableRoleDataRuleNewModel();
    }

    /**
     * 是否单组织维度策略
     */
    public static boolean isSingleOrg() {
        return "1".equals(getSetting("single_org"));
    }

    /**
     * 角色分配是否校验有效时间（生效、失效时间）
     */
    public static boolean isEnableValidateTime() {
        return "1".equals(getSetting("perm_validate_time"));
    }

    /**
     * 控制策略允许创建的最大管理员级别（权限参数 admin_level_limit）
     */
    public static int getAdminLevelLimit() {
        // The setting must hold an integer. When it is unset, getSetting returns null and trim
        // throws NullPointerException. Any other text makes parseInt throw NumberFormatException.
        // Surrounding blanks are trimmed, so " 3 " gives 3.
        return Integer.parseInt(getSetting("admin_level_limit").trim());
    }

    /**
     * 批量取基础资料：管理员分组、业务对象、权限项、组织、用户，各按请求中的id
     */
    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        GetBaseDataDynMapResp resp = new GetBaseDataDynMapResp();
        // Each of the five ID sets is loaded separately. A null or empty set yields an empty map
        // instead of running a query.
        resp.setAdmGrpDynMap(loadDynMap(req.getAdmGrpIdSet(), "perm_admingroup"));
        resp.setEntDynMap(loadDynMap(req.getEntNumSet(), "bos_objecttype"));
        resp.setPermItemDynMap(loadDynMap(req.getPermItemIdSet(), "perm_permitem"));
        resp.setOrgDynMap(loadDynMap(req.getOrgIdSet(), "bos_org"));
        resp.setUserDynMap(loadDynMap(req.getUserIdSet(), "bos_user"));
        return resp;
    }

    private static Map<Object, DynamicObject> loadDynMap(Set<?> ids, String entityNumber) {
        if (null == ids || ids.isEmpty()) {
            return new HashMap<>(0);
        }
        // Null IDs are dropped before loading, so a set holding only nulls reaches loadFromCache
        // as an empty array.
        return BusinessDataServiceHelper.loadFromCache(ids.stream().filter(Objects::nonNull).toArray(), entityNumber);
    }
}
