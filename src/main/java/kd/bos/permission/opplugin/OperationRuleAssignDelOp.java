/*
 * Deletes operation rules and their rule objects after the operation transaction, and records
 * permission logs for the deletion. Rule ids come from the "delOpRuleIds" JSON list and display
 * names from the "allSelOpRuleMap" JSON map; if either fails to parse, the method ends with a
 * failed result before anything is deleted. When permission logging is enabled, a pre-deletion
 * image and log info are gathered for each rule and an operation log is added at once. The
 * deletion, the cache clearing and the gathered log entries then run inside one required
 * transaction.
 */
package kd.bos.permission.opplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OperationRuleAssignDelOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog( OperationRuleAssignDelOp.class);
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Resource project under which the localized log texts below are looked up.
        final String SYSTEM_TYPE = "bos-permission-formplugin";
        OperateOption option = this.getOption();
        String langStr = RequestContext.get().getLang().name();
        List<String> opRuleIds;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            opRuleIds = objectMapper.readValue(option.getVariableValue("delOpRuleIds"),new TypeReference<List<String>>() {
            });
        } catch (Exception ex) {
            this.getOperationResult().setSuccess(false);
            this.getOperationResult().setMessage(ex.getMessage());
            logger.error(ex);
            return;
        }

        // deleteLogMap stays empty when permission logging is off, so the log call inside the
        // transaction then receives no entries.
        Map<String,Map<String, Object>> deleteLogMap = new HashMap(opRuleIds.size());
        PermLogBusiType oprDelBusiType = PermLogService.getPermLogBusiType("opr_del");
        String appIdFromView = option.getVariableValue("appIdFromView");
        final String opFormNum = "perm_operationruleassign";
        final String opAppId = AppHelper.getCurAppId(opFormNum, appIdFromView);

        Map<String,String> allSelOpRuleMap;
        try {
            allSelOpRuleMap = new ObjectMapper().readValue(option.getVariableValue("allSelOpRuleMap"),new TypeReference<Map<String, String>>() {
            });
        } catch (Exception ex) {
            this.getOperationResult().setSuccess(false);
            this.getOperationResult().setMessage(ex.getMessage());
            logger.error(ex);
            return;
        }
        // add del log
        if (PermCommonUtil.isEnablePermLog()) {
            String opName = ConstantsHelper.getDel();

            // Each rule's pre-data image must be captured here, before the transaction below
            // deletes the rule. App and entity come from the left-tree variables, so every rule in
            // the batch shares them.
            for(int i = 0; i < opRuleIds.size(); ++i) {
                String ruleId = opRuleIds.get(i);
                LogOprInfo logOprInfo = new LogOprInfo();
                Map<String,Object> logInfoMap = new HashMap(4);
                // The map is registered before it is filled; this same instance is what
                // OprLogHelper.add later receives.
                deleteLogMap.put(ruleId, logInfoMap);
                logInfoMap.put("esloginfo", logOprInfo);

                String appId = option.getVariableValue("appIdFromLeftTree");
                String entityNum = option.getVariableValue("entityNumFromLeftTree");
                logInfoMap.put("pre_data", OprLogHelper.oprEventImage(ruleId, langStr, false, oprDelBusiType, appId, entityNum, null));
                logOprInfo.setAppId(appId);
                logOprInfo.setEntityId(entityNum);
                logOprInfo.setOperationKey("baritem_del_operationrule");
                logOprInfo.setOperation(opName);
                logOprInfo.setOperationRuleId(ruleId);
                // A rule id missing from allSelOpRuleMap gives a null name, which String.format
                // renders as the text "null".
                String opRuleName = allSelOpRuleMap.get(ruleId);
                logOprInfo.setName(opRuleName);
                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("删除", "OperationRuleAssignPlugin_21", SYSTEM_TYPE);
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("特殊数据权限规则：%1$s，删除成功", "OperationRuleAssignPlugin_22", SYSTEM_TYPE);
                String[] opDescParam = new String[]{opRuleName};
                // The same resource key is used twice: as a bridge paired with opDescParam, and
                // formatted right away into oldOpDescription.
                String oldOpDescription = String.format(ResManager.loadKDString("特殊数据权限规则：%1$s，删除成功", "OperationRuleAssignPlugin_22", SYSTEM_TYPE), opRuleName);
                String opNameZh_CN = new MultiLangEnumBridge("删除", "OperationRuleAssignPlugin_21", SYSTEM_TYPE).getDescription();
                // This log is added for each rule outside the transaction opened below, so the
                // rollback there does not cover it.
                PermCommonUtil.addLog("", opNameZh_CN, "perm_operationrule", ruleId, "1", "delete", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, opAppId);
            }
        }

        // Rule objects are deleted before the rules that own them, and both caches are then
        // cleared so that readers reload. The log entries are written inside the same transaction.
        try (TXHandle txHandle = TX.required()) {
            try {
                DeleteServiceHelper.delete("perm_operationruleobj", new QFilter[]{new QFilter("operationrule", "in", opRuleIds)});
                DeleteServiceHelper.delete("perm_operationrule", new QFilter[]{new QFilter("id", "in", opRuleIds)});
                CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
                OprLogHelper.add(oprDelBusiType, deleteLogMap, opFormNum, opAppId);
            } catch (Exception ex) {
                // Any exception rolls back the deletes and the log entries together, and fails
                // the operation.
                txHandle.markRollback();
                this.getOperationResult().setSuccess(false);
                this.getOperationResult().setMessage(ex.getMessage());
                logger.error(ex);
            }
        }

    }
}
