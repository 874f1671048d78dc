/*
 * Keeps user group assignment rules in step across a save. It captures the rules' source entity
 * and operation mapping before the transaction and hands it to the rule service afterwards.
 * beginOperationTransaction stores that pre-save mapping, JSON-serialized and compressed, in the
 * option variable preSourceEntOperMap unless a caller already set it. endOperationTransaction
 * passes it, together with autocreate and the saved ids, to afterMainEntitySave. Both hooks turn
 * any exception into a KDBizException with a localized failure message, which stops the save.
 */
package kd.bos.permission.opplugin.validator.save.usrgrprule;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.service.usrgrp.UsrGrpRuleService;
import kd.bos.util.StringUtils;

/**
 * 用户组分配规则列表 保存
 *
 */
public class UsrGrpRuleSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(UsrGrpRuleSaveOp.class);

    /**
     * 获取操作插件参数。Map变量
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        // A null map is swapped for an empty one so callers can call get without a null check. The
        // swapped map is not attached to the option, so writes must go through setVariableValue.
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);

            DynamicObject[] dataEntities = e.getDataEntities();
            // With no entities there is nothing to capture, so the option is left untouched.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            Map<String, String> variables = this.getOptionVariables();
            String preSourceEntOperMapStr = variables.get("preSourceEntOperMap");
            // A mapping the caller already supplied is kept as is, and is not replaced by a fresh
            // query.
            if (StringUtils.isEmpty(preSourceEntOperMapStr)) {
                Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
                GetUsrGrpRuleReq getUsrGrpRuleReq = PermBuilder.of(GetUsrGrpRuleReq::new)
                        .with(GetUsrGrpRuleReq::setMainIdSet, mainIdSet)
                        .build();
                // This is queried before the rows are written, so it reflects the rules' state
                // prior to this save.
                Map<String, String[]> preSourceEntOperMap = UsrGrpRuleService.getSourceEntOperMap(getUsrGrpRuleReq);

                // Option variables are strings, so the map is serialized and compressed.
                // afterMainEntitySave later receives it in this same compressed form.
                this.getOption().setVariableValue("preSourceEntOperMap",
                        StrUtil.compress(new ObjectMapper().writeValueAsString(preSourceEntOperMap)));
            }

        } catch (Exception ex) {
            log.error("UsrGrpRuleSaveOp.beginOperationTransaction error.", ex);
            // Throwing KDBizException aborts the operation and shows the cause's message inside
            // the localized template.
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("保存失败：%1$s",
                                    "RoleSaveOP_0",
                                    "bos-permission-opplugin"),
                            ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            // Null entries are skipped, and ids come from the id field as strings, so repeated ids
            // collapse into one.
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }

            Map<String, String> variables = this.getOptionVariables();
            UsrGrpRuleService service = (UsrGrpRuleService) PermServiceFactory.getService("UsrGrpRuleService");

            PermOperationReq afterSaveReq = PermBuilder.of(PermOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, mainIdSet)
                    .build();
            Map<String, Object> customParamMap = new HashMap<>(8);
            customParamMap.put("autocreate", variables.get("autocreate"));
            // This forwards the option value unchanged, whether it was stored by
            // beginOperationTransaction or supplied by the caller.
            customParamMap.put("preSourceEntOperMap",
                    variables.get("preSourceEntOperMap"));
            afterSaveReq.setCustomParamMap(customParamMap);

            // 调用用户组分配规则，实体主表保存后逻辑
            PermResult permResult = service.afterMainEntitySave(afterSaveReq);
            String permResultMsg = permResult.getMsg();
            // Only a successful result with a non-empty message is kept. It goes into the
            // operation result's custom data under perm_saveres_tipList, where the operation's
            // caller can read it.
            if (permResult.isOk() && StringUtils.isNotEmpty(permResultMsg)) {

                OperationResult operationResult = this.getOperationResult();
                Map<String, String> customData = operationResult.getCustomData();
                customData.put("perm_saveres_tipList", permResultMsg);
            }

        } catch (Exception ex) {
            log.error("RoleSaveOP.endOperationTransaction error.", ex);
            // Failures from the service are rethrown here the same way as in
            // beginOperationTransaction, aborting the save.
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("保存失败：%1$s",
                                    "RoleSaveOP_0",
                                    "bos-permission-opplugin"),
                            ex.getMessage()));
        }
    }
}
