/*
 * Enables or disables field permission schemes, clears the permission caches and, when permission
 * logging is on, writes one log record per scheme that succeeded.
 * beforeExecuteOperationTransaction runs first and stores a snapshot of each selected scheme in
 * preDataMap, along with the log business type. afterExecuteOperationTransaction then takes an
 * after-snapshot for each succeeded key, pairs it with the stored one and passes both to
 * addPermLog. The two instance fields carry state between these calls, so the before step must run
 * on the same plugin instance ahead of the after step. Operation keys other than "disable" and
 * "enable" are treated as delete, both for the business type and for the button label.
 */
package kd.bos.permission.opplugin;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.FieldPermSchemeLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.util.StringUtils;

/**
 *  字段权限方案  “启用”或“禁用”操作插件
 */
public class FieldPermSchemeAbleOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FieldPermSchemeAbleOp.class);

    /**
     * Chosen from the operation key before the transaction and reused for every log row; it stays
     * null when logging was off at that point, and the rows then get empty busi_from and
     * busi_type.
     */
    private PermLogBusiType permLogBusiType = null;
    /**
     * Snapshots taken before the change, keyed by scheme primary key; filled only when permission
     * logging is enabled before the transaction.
     */
    private Map<Long, String> preDataMap = null;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntArr = e.getDataEntities();
        // With no selected records nothing is snapshotted and both fields keep their previous
        // values.
        if (dataEntArr.length == 0) {
            return;
        }
        if (PermCommonUtil.isEnablePermLog()) {
            String operateKey = e.getOperationKey();
            // Key mapping: "disable" gives fps_disable, "enable" gives fps_enable, and any other
            // key, such as "delete", gives fps_del.
            permLogBusiType = "disable".equals(operateKey) ?
                    PermLogService.getPermLogBusiType("fps_disable")
                    : ("enable".equals(operateKey) ? PermLogService.getPermLogBusiType("fps_enable") : PermLogService.getPermLogBusiType("fps_del"));
            // Primary keys are collected in input order; they must be Long values because they are
            // cast to Long below.
            Object[] mainIdArr = new Object[dataEntArr.length];
            for(int i = 0;i <dataEntArr.length; i++){
                mainIdArr[i] = dataEntArr[i].getPkValue();
            }
            if (0 == mainIdArr.length) {
                e.setCancel(true);
                return;
            }
            //操作前快照
            int size = mainIdArr.length;//初始化集合大小参数
            preDataMap = new HashMap(size);
            // Collecting into a set means a record selected twice is snapshotted only once.
            Set<Long> mainIdLongSet = Stream.of(mainIdArr)
                    .map(x -> (Long) x)
                    .collect(Collectors.toSet());
            for(Long mainId : mainIdLongSet){
                // The false flag requests the pre-change snapshot; the after step passes true for
                // the same scheme.
                preDataMap.put(mainId,FieldPermSchemeLogHelper.snapshot(mainId, false));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperationResult operationResult = this.getOperationResult();
        if(null == operationResult){
            return;
        }
        // Only keys the operation reports as successful are logged, so failed rows are dropped
        // even though they were snapshotted.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (null == successPkIds || successPkIds.isEmpty()) {
            return;
        }
        // Runs whenever at least one record succeeded, whether or not logging is enabled.
        CacheMrg.clearAllCache();
        // 操作日志相关
        if (PermCommonUtil.isEnablePermLog()) {
            int size = successPkIds.size();//初始化集合大小参数
            Map<Long, String> afterDataMap = new HashMap<>(size);
            Map<Long,String> finalPreDataMap = new HashMap<>(size);
            Set<Long> successPkIdSet =  successPkIds.stream().map(x -> (Long) x).collect(Collectors.toSet());
            //获取快照
            for(Long successPkId:successPkIdSet){
                afterDataMap.put(successPkId,FieldPermSchemeLogHelper.snapshot(successPkId, true));
                // Copies only the succeeded keys' pre snapshots, so the pre and after maps share
                // one key set.
                finalPreDataMap.put(successPkId,preDataMap.get(successPkId));
            }
            String opKey = e.getOperationKey();
            // Display label for the log, chosen by the same key mapping as the business type.
            String opbtn = "disable".equals(opKey) ? ConstantsHelper.getDisable() :
                    ("enable".equals(opKey) ? ConstantsHelper.getEnable() : ConstantsHelper.getDel());
            addPermLog(opKey, opbtn, finalPreDataMap, afterDataMap, permLogBusiType, successPkIdSet);
        }

    }


    /**
     * Builds one log row per succeeded scheme and writes them all as a single PERM-type batch. Any
     * exception while parsing snapshots or writing the log is caught and logged as a warning, with
     * both maps rendered as JSON. Because of this, a logging failure never propagates out of
     * afterExecuteOperationTransaction.
     */
    private void addPermLog(String op, String opbtn, Map<Long, String> preDataMap, Map<Long, String> afterDataMap
            , PermLogBusiType permLogBusiType, Set<Long> successPkIdSet) {
        try{
            if (null == successPkIdSet || successPkIdSet.isEmpty()) {
                return;
            }
            //获取表单标识、应用id、云id
            String formNum = "perm_fieldscheme";
            // The application id passed from the entity page may be null; getCurAppId resolves the
            // final id from it and the form number.
            String appIdFromView = getOption().getVariableValue("currbizappid", null);//实体页面获取应用id
            String appId = AppHelper.getCurAppId(formNum, appIdFromView);
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            List<Map<String, Object>> list = new ArrayList<>(successPkIdSet.size());
            for (Long successPkId : successPkIdSet) {
                String preData = preDataMap.get(successPkId);
                String afterData = afterDataMap.get(successPkId);
                // Id, number and name come from the pre snapshot, or from the after snapshot when
                // the pre one is empty.
                FieldPermScheme fieldPermScheme =
                        StringUtils.isEmpty(preData) ?
                                new ObjectMapper().readValue(afterData, FieldPermScheme.class) :
                                new ObjectMapper().readValue(preData, FieldPermScheme.class);
                // A snapshot that parses to null yields no row for that scheme.
                if (null == fieldPermScheme) {
                    continue;
                }
                String opItemId = String.valueOf(fieldPermScheme.getId());
                String opItemNumber = fieldPermScheme.getNumber();
                String opItemName = fieldPermScheme.getName();

                // 生成操作日志
                Map<String, Object> map = new HashMap<>();
                // Each row gets its own log number.
                map.put("number", PermLogUtil.getPermLogFnumber());
                map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
                map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
                map.put("cloud_id", cloudId);
                map.put("app_id", appId);
                map.put("form_identity", formNum);
                map.put("op", op);
                map.put("opbtn", opbtn);
                map.put("interface_method", "kd.bos.permission.formplugin.plugin.field.FieldPermSchemeTreeListPlugin.addPermLog");
                map.put("op_item_id", opItemId);
                map.put("op_item_number", opItemNumber);
                map.put("op_item_name", opItemName);
                map.put("pre_data", preData);
                map.put("after_data", afterData);
                list.add(map);
            }
            // All rows go out in one call, so the operation produces one batch however many
            // schemes succeeded.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }catch (Exception e){
            logger.warn("FieldPermSchemeTreeListPlugin.addPermLog error, preDataMap:{}, afterDataMap:{}",
                    null == preDataMap || preDataMap.isEmpty() ? "" : JSON.toJSONString(preDataMap),
                    null == afterDataMap || afterDataMap.isEmpty() ? "" : JSON.toJSONString(afterDataMap),
                    e);
        }
    }


}
