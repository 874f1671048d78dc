/*
 * Deletes field permission schemes. Before validation it publishes a list of entity numbers and
 * registers FieldPermSchemeDelValidator. Before the transaction it snapshots the selected schemes,
 * and after it clears the permission caches and writes permission log rows. onAddValidators calls
 * setVariableValue and adds the validator. beforeExecuteOperationTransaction fills preDataMap and
 * permLogBusiType, and afterExecuteOperationTransaction takes after-snapshots for the succeeded
 * keys and passes both sets to addPermLog. The two instance fields carry state from the before
 * step to the after step, so both must run on the same plugin instance in that order.
 */
package kd.bos.permission.opplugin;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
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
 *  字段权限方案  “删除”按钮操作插件
 */

public class FieldPermSchemeDelOp extends AbstractOperationServicePlugIn {


    /**
     * Seed entity numbers; setVariableValue adds the numbers of their child entity designs before
     * publishing the list.
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_fieldscheme"//字段方案表
            , "perm_rolefieldscheme"//角色字段权限方案关联表
            , "perm_userfieldscheme"//用户字段权限方案关联表
    };
    /**
     * Set before the transaction from the operation key; null when logging was off then, which
     * leaves busi_from and busi_type empty in the rows.
     */
    private PermLogBusiType permLogBusiType = null;

    private static final Log logger = LogFactory.getLog(FieldPermSchemeDelOp.class);

    /**
     * Pre-change snapshots by scheme primary key; filled only when logging is enabled before the
     * transaction.
     */
    private Map<Long, String> preDataMap = null;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The variable is published while validators are being registered, so it is already set
        // when validation and execution run.
        setVariableValue();
        //加载自定义校验器
        e.getValidators().add(new FieldPermSchemeDelValidator());
    }

    /**
     * 设置单据变量
     */
    private void setVariableValue() {
        //获取字段权限方案的子表实体标识列表
        Set<String> ignorerefentityNumSet = Arrays.stream(PERM_IGNOREREFENTITYIDS).collect(Collectors.toSet());
        // Selects the fnumber of every entity design whose parent fid belongs to a design numbered
        // as one of the seeds, which appear as quoted, comma-joined literals inside in(...).
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber from t_meta_entitydesign ");
        sb.append(" where fparentid in(");
        sb.append("     select fid from t_meta_entitydesign where fnumber in('").append(String.join("','", ignorerefentityNumSet)).append("')");
        sb.append(" ) ");
        // Runs against the metadata route; each child number joins the seed set, so a number that
        // repeats is kept once.
        DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    ignorerefentityNumSet.add(rs.getString("fnumber"));
                }
                return null;
            }
        });
        // Stores the merged set as one comma-separated string: the three seed numbers plus any
        // child numbers, in set iteration order.
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntArr = e.getDataEntities();
        // No selected records means no snapshot, and the fields keep their previous values.
        if (dataEntArr.length == 0) {
            return;
        }
        if (PermCommonUtil.isEnablePermLog()) {
            String operateKey = e.getOperationKey();
            // "disable" maps to fps_disable, "enable" to fps_enable, and every other key,
            // including this plugin's delete key, maps to fps_del.
            permLogBusiType = "disable".equals(operateKey) ?
                    PermLogService.getPermLogBusiType("fps_disable")
                    : ("enable".equals(operateKey) ? PermLogService.getPermLogBusiType("fps_enable") : PermLogService.getPermLogBusiType("fps_del"));
            // Primary keys are gathered in input order and must be Long values, because the set
            // below casts them.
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
            // Duplicate keys collapse here, so each scheme is snapshotted once.
            Set<Long> mainIdLongSet = Stream.of(mainIdArr)
                    .map(x -> (Long) x)
                    .collect(Collectors.toSet());
            for(Long mainId : mainIdLongSet){
                // Flag false requests the state before deletion; the after step asks with true.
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
        // Rows that failed the validator or the delete are absent from the success list and get no
        // log entry.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (null == successPkIds || successPkIds.isEmpty()) {
            return;
        }
        // Clears the caches once any row succeeded, independent of the logging switch.
        CacheMrg.clearAllCache();
        // 操作日志相关
        if (PermCommonUtil.isEnablePermLog()) {
            int size = successPkIds.size();//初始化集合大小参数
            Map<Long, String> afterDataMap = new HashMap<>(size);
            Map<Long,String> finalPreDataMap = new HashMap<>(size);
            // Keys must be Long values, as in the before step.
            Set<Long> successPkIdSet =  successPkIds.stream().map(x -> (Long) x).collect(Collectors.toSet());
            //获取快照
            for(Long successPkId:successPkIdSet){
                afterDataMap.put(successPkId,FieldPermSchemeLogHelper.snapshot(successPkId, true));
                // Restricts the pre snapshots to succeeded keys so each logged scheme has both a
                // pre and an after entry.
                finalPreDataMap.put(successPkId,preDataMap.get(successPkId));
            }
            String opKey = e.getOperationKey();
            // Label for the log row, using the same key mapping as the business type.
            String opbtn = "disable".equals(opKey) ? ConstantsHelper.getDisable() :
                    ("enable".equals(opKey) ? ConstantsHelper.getEnable() : ConstantsHelper.getDel());
            addPermLog(opKey, opbtn, finalPreDataMap, afterDataMap, permLogBusiType, successPkIdSet);
        }

    }

    /**
     * Turns the paired snapshots into one log row per succeeded scheme and writes them as a single
     * PERM batch. Any parse or write exception is caught and logged as a warning with both maps
     * serialized to JSON, so logging problems do not fail the delete.
     */
    private void addPermLog(String op, String opbtn, Map<Long, String> preDataMap, Map<Long, String> afterDataMap
            , PermLogBusiType permLogBusiType, Set<Long> successPkIdSet) {
        try{
            if (null == successPkIdSet || successPkIdSet.isEmpty()) {
                return;
            }
            //获取表单标识、应用id、云id
            String formNum = "perm_fieldscheme";
            // May be null when the view set no application id; getCurAppId then resolves it from
            // the form number.
            String appIdFromView = getOption().getVariableValue("currbizappid", null);//实体页面获取应用id
            String appId = AppHelper.getCurAppId(formNum, appIdFromView);
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            List<Map<String, Object>> list = new ArrayList<>(successPkIdSet.size());
            for (Long successPkId : successPkIdSet) {
                String preData = preDataMap.get(successPkId);
                String afterData = afterDataMap.get(successPkId);
                // The pre snapshot is preferred because it holds the scheme as it was before
                // deletion; the after snapshot is used only when the pre one is empty.
                FieldPermScheme fieldPermScheme =
                        StringUtils.isEmpty(preData) ?
                                new ObjectMapper().readValue(afterData, FieldPermScheme.class) :
                                new ObjectMapper().readValue(preData, FieldPermScheme.class);
                // Null parse results are skipped without a row.
                if (null == fieldPermScheme) {
                    continue;
                }
                String opItemId = String.valueOf(fieldPermScheme.getId());
                String opItemNumber = fieldPermScheme.getNumber();
                String opItemName = fieldPermScheme.getName();

                // 生成操作日志
                Map<String, Object> map = new HashMap<>();
                // A fresh log number per row, so a batch of three schemes carries three numbers.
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
            // One BDLogInfo holds every row of this operation.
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
