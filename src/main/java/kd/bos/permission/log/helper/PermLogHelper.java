/*
 * Assembles permission log requests from operation parameters and the current request, and writes
 * them as rows through BDLogHelper. wrapOperPermLogReq sets the sign flag from the perm_log_enable
 * setting. addPermLog and addDelPermLog write nothing unless that flag is true, so a request built
 * while logging is off is ignored later. addDelPermLog decompresses an image map and writes one
 * row per deleted ID, reusing the same request object for each.
 */
package kd.bos.permission.log.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 权限日志
 */
public class PermLogHelper {

    /**
     * 由操作参数（formIdentity、currbizappid）和缺省值组装权限日志请求；日志关闭时只带关闭标志
     */
    public static PermLogReq wrapOperPermLogReq(Map<String, String> optionVariables, String defaultFormNum, String busiType,
            String op, String opbtn, String interfaceMethod) {
        PermLogReq req = new PermLogReq();
        // When logging is off only the flag is set, and every other field stays empty.
        if (!PermCommonUtil.isEnablePermLog()) {
            req.setSignPermLog(Boolean.FALSE);
            return req;
        }
        // formIdentity from the options takes precedence over the default form number.
        String formNum = null == optionVariables.get("formIdentity") ? defaultFormNum : optionVariables.get("formIdentity");
        // The current app is resolved from the form number and the currbizappid option.
        String appId = AppHelper.getCurAppId(formNum, optionVariables.get("currbizappid"));
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busiType);
        req.setSignPermLog(Boolean.TRUE);
        req.setBusiFrom(permLogBusiType.getBusiTypeDesc());
        req.setBusiType(permLogBusiType.getBusiType());
        req.setAppId(appId);
        AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
        req.setCloudId(null == appInfo ? null : appInfo.getCloudId());
        req.setFormIdentity(formNum);
        req.setOp(op);
        req.setOpbtn(opbtn);
        req.setInterfaceMethod(interfaceMethod);
        // The operation time is taken when the request is built, not when the row is written.
        req.setOperTime(TimeServiceHelper.now());
        req.setClientType(RequestContext.get().getClient());
        req.setClientIp(RequestContext.get().getLoginIP());
        return req;
    }

    /**
     * 写一行权限日志（日志请求未开启时不写）
     */
    public static void addPermLog(PermLogReq req) {
        if (null == req || !Boolean.TRUE.equals(req.getSignPermLog())) {
            return;
        }
        Map<String, Object> map = new HashMap<>(24);
        map.put("number", PermLogUtil.getPermLogFnumber());
        map.put("busi_from", req.getBusiFrom());
        map.put("busi_type", req.getBusiType());
        map.put("cloud_id", req.getCloudId());
        map.put("app_id", req.getAppId());
        map.put("form_identity", req.getFormIdentity());
        map.put("op", req.getOp());
        map.put("opbtn", req.getOpbtn());
        map.put("interface_method", req.getInterfaceMethod());
        map.put("op_item_id", req.getOpItemId());
        map.put("op_item_number", req.getOpItemNumber());
        map.put("op_item_name", req.getOpItemName());
        map.put("pre_data", req.getPreData());
        map.put("after_data", req.getAfterData());
        map.put("client_type", req.getClientType());
        map.put("client_ip", req.getClientIp());
        map.put("oper_time", req.getOperTime());
        // The log API takes a list, so the single row is wrapped in one.
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(map);
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
    }

    /**
     * 删除日志：按操作前影像（压缩的JSON，主键 -> 数据）为每个删除的对象写一行，操作前数据为它的影像
     */
    @SuppressWarnings("unchecked")
    public static void addDelPermLog(PermLogReq req, Set<String> mainIdSet, String preDataMapStr) {
        if (null == req || !Boolean.TRUE.equals(req.getSignPermLog())) {
            return;
        }
        try {
            // A null image string stays null and yields an empty map, so each ID is then logged
            // with a null number, name and data.
            String json = StrUtil.uncompress(preDataMapStr);
            Map<String, Object> preDataMap = null == json ? new HashMap<>(0) : SerializationUtils.fromJsonString(json, Map.class);
            // The same req is updated and written for each ID, so after the loop it holds the last
            // ID's values. For example, IDs {1, 2} with only 1 in the map give a row for 1 with
            // its number and name, and a row for 2 with nulls.
            for (String id : mainIdSet) {
                Map<String, Object> preData = (Map<String, Object>) preDataMap.get(id);
                req.setOpItemId(id);
                req.setOpItemNumber(null == preData ? null : (String) preData.get("fnumber"));
                req.setOpItemName(null == preData ? null : (String) preData.get("fname"));
                req.setPreData(null == preData ? null : SerializationUtils.toJsonString(preData));
                addPermLog(req);
            }
        } catch (IOException e) {
            // The IOException is rethrown as a business exception that carries only its message.
            throw new KDBizException(e.getMessage());
        }
    }
}
