/*
 * Builds JSON images of operation rules for the permission log and writes one log row per rule.
 * getOpr reads a rule object's rule, app and entity together with the rule's name. oprEventImage
 * reads the rule, its objects and, for each object, the child lists that PARTS picks by business
 * type. add turns the prepared log entries into rows and hands them to BDLogHelper in one batch.
 * Queries go through PermRoleLogHelper.rows, so the result keys are the lower-case column aliases.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.util.StringUtils;

/**
 * 操作规则日志
 */
public class OprLogHelper {

    /** 各业务类型镜像的内容（镜像中的键与查询）：规则对象的主管、例外角色、例外用户、例外用户组；其它类型（如删除）取全部 */
    private static final Map<String, String[]> PARTS = new LinkedHashMap<>(8);

    static {
        // Each value is {image key, query}. The query takes one parameter, the rule object ID, and
        // sorts its rows so they come in a fixed order.
        PARTS.put("opr_director", new String[] {"directors", "select fdirectorid director, forgid org from t_perm_director where foperationruleobjid = ? order by fdirectorid, forgid"});
        PARTS.put("opr_exrole", new String[] {"exceptroles", "select froleid role from t_perm_exceptrole where foperationruleobjid = ? order by froleid"});
        PARTS.put("opr_exusr", new String[] {"exceptusers", "select fuserid userid from t_perm_exceptuser where foperationruleobjid = ? order by fuserid"});
        PARTS.put("opr_exusrgrp", new String[] {"exceptusergroups", "select fusergroupid usergroup from t_perm_exceptusrgrp where foperationruleobjid = ? order by fusergroupid"});
    }

    /**
     * 规则对象：foperationruleid、fbizappid、fentitytypeid 与规则名称 oprrulename；不存在时为空
     */
    public static Map<String, Object> getOpr(String opRuleObjId, String lang) {
        // The map is filled inside the handler only when a row exists, so an empty ID and a
        // missing object both give an empty map.
        Map<String, Object> opr = new HashMap<>(4);
        if (StringUtils.isEmpty(opRuleObjId)) {
            return opr;
        }
        // The left join keeps the object even when its rule row is gone, and oprrulename is then
        // null.
        return DB.query(DBRoute.permission, "select o.foperationruleid, o.fbizappid, o.fentitytypeid, r.fname from t_perm_operationruleobj o"
                + " left join t_perm_operationrule r on r.fid = o.foperationruleid where o.fid = ?", new Object[] {opRuleObjId}, rs -> {
                    if (rs.next()) {
                        opr.put("foperationruleid", rs.getString(1));
                        opr.put("fbizappid", rs.getString(2));
                        opr.put("fentitytypeid", rs.getString(3));
                        opr.put("oprrulename", rs.getString(4));
                    }
                    return opr;
                });
    }

    /**
     * 规则当前在库中的镜像（JSON）：规则及其对象（限定实体、应用时只取该实体、应用的对象），
     * 对象带业务类型对应的主管、例外角色、例外用户或例外用户组；规则不存在时为空串。前后镜像同样取库中当前数据
     */
    public static String oprEventImage(String opRuleId, String lang, boolean isAfter, PermLogBusiType busiType, String appId,
            String entityNum, String preData) {
        // Only the first row is used below. An unknown rule ID ends with the empty string.
        List<Map<String, Object>> rules = list("select fid id, fnumber number, fname name from t_perm_operationrule where fid = ?", opRuleId);
        if (rules.isEmpty()) {
            return "";
        }
        // Parameters are added in the same order as their placeholders are appended, which keeps
        // the optional entity and app filters aligned with their values.
        List<Object> params = new ArrayList<>(3);
        params.add(opRuleId);
        StringBuilder sql = new StringBuilder("select fid id, fentitytypeid entitytype, fbizappid bizapp, fobjenabled enabled"
                + " from t_perm_operationruleobj where foperationruleid = ?");
        if (StringUtils.isNotEmpty(entityNum)) {
            sql.append(" and fentitytypeid = ?");
            params.add(entityNum);
        }
        if (StringUtils.isNotEmpty(appId)) {
            sql.append(" and fbizappid = ?");
            params.add(appId);
        }
        sql.append(" order by fid");
        List<Map<String, Object>> objs = list(sql.toString(), params.toArray());
        // A business type missing from PARTS gives null here, and then every part is attached. For
        // example, opr_exrole attaches only exceptroles to each object.
        String[] part = PARTS.get(busiType.getBusiType());
        for (Map<String, Object> obj : objs) {
            for (String[] partSql : null == part ? PARTS.values() : Collections.singletonList(part)) {
                // obj.get("id") works because rows returns the alias id in lower case.
                obj.put(partSql[0], list(partSql[1], obj.get("id")));
            }
        }
        // The rule row becomes the root of the image, with the objects list added under objects.
        Map<String, Object> image = rules.get(0);
        image.put("objects", objs);
        return SerializationUtils.toJsonString(image);
    }

    /**
     * 每条规则写一行权限日志（logMap：规则ID -> {esloginfo: LogOprInfo, pre_data: 镜像}）
     */
    public static void add(PermLogBusiType busiType, Map<String, Map<String, Object>> logMap, String formNum, String appId) {
        if (null == logMap || logMap.isEmpty()) {
            return;
        }
        // The app is looked up once for all rows. cloud_id is null when no app info is found.
        AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
        String cloudId = null == appInfo ? null : appInfo.getCloudId();
        List<Map<String, Object>> rows = new ArrayList<>(logMap.size());
        for (Map<String, Object> logInfo : logMap.values()) {
            // Each value must carry a LogOprInfo under esloginfo. pre_data is copied as given, and
            // after_data is left empty.
            LogOprInfo info = (LogOprInfo) logInfo.get("esloginfo");
            Map<String, Object> row = new HashMap<>(16);
            row.put("number", PermLogUtil.getPermLogFnumber());
            row.put("busi_from", busiType.getBusiTypeDesc());
            row.put("busi_type", busiType.getBusiType());
            row.put("cloud_id", cloudId);
            row.put("app_id", appId);
            row.put("form_identity", formNum);
            row.put("op", info.getOperationKey());
            row.put("opbtn", info.getOperation());
            row.put("interface_method", "kd.bos.permission.log.helper.OprLogHelper.add");
            row.put("op_item_id", info.getOperationRuleId());
            row.put("op_item_name", info.getName());
            row.put("pre_data", logInfo.get("pre_data"));
            row.put("after_data", "");
            row.put("op_desc", ConstantsHelper.getOprAffectUserDesc(info.getAppId(), busiType));
            rows.add(row);
        }
        // All rows go to BDLogHelper in a single call.
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), rows, true));
    }

    /**
     * Shares PermRoleLogHelper's row mapper, which gives lower-case keys and dates as text.
     */
    private static List<Map<String, Object>> list(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, PermRoleLogHelper::rows);
    }
}
