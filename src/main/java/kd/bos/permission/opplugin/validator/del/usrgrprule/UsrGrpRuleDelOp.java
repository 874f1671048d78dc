/*
 * Handles the deletion of user group rules as an operation plugin. It first registers entity
 * numbers that the reference check should skip. Inside the delete transaction it records, before
 * the rows go, the map of source entities and operations the rules cover, and afterwards hands the
 * deleted ids plus that record to the rule service. The record travels from the begin step to the
 * end step as compressed JSON in the option variable "preGrpSourceEntOperMap", so the begin step
 * must run first. Any failure is logged and rethrown as a business exception, which aborts the
 * delete.
 */
package kd.bos.permission.opplugin.validator.del.usrgrprule;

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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.service.usrgrp.UsrGrpRuleService;
import kd.bos.util.StringUtils;

/**
 * 用户组规则删除 单据操作校验
 *
 */
public class UsrGrpRuleDelOp extends AbstractOperationServicePlugIn{

    private static final Log log = LogFactory.getLog(UsrGrpRuleDelOp.class);

    /**
     * 忽略依赖性校验业务实体编号数组
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = new String[] {"perm_usrgrpsync_rule", "bos_usrgrp", "bos_usergroup"};

    /**
     * Falls back to an empty map when the option has no variables, so callers can use get without
     * a null check; the empty map is not stored back into the option.
     */
    private Map<String, String> getOptionVariables(){
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<String, String>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        //忽略依赖性校验业务实体编号
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        // The numbers are joined with commas, so a set {"a","b"} becomes "a,b" in the set's
        // iteration order.
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            // With nothing to delete, no snapshot is taken and the option variable stays unset.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            Map<String, String> variables = this.getOptionVariables();

            //删除前，标记计算分组规则涉及到的业务实体
            String preGrpSourceEntOperMapStr = variables.get("preGrpSourceEntOperMap");
            // The snapshot is computed only when the variable is still empty, so a value already
            // on the option is kept, not overwritten.
            if(StringUtils.isEmpty(preGrpSourceEntOperMapStr)) {
                // Primary keys become strings and duplicates collapse in the set.
                Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());

                GetUsrGrpRuleReq getUsrGrpRuleReq = PermBuilder.of(GetUsrGrpRuleReq::new)
                        .with(GetUsrGrpRuleReq::setMainIdSet, mainIdSet)
                        .build();

                // This lookup has to happen before the delete, while the rules still exist to be
                // read.
                Map<String, String[]> preGrpSourceEntOperMap = UsrGrpRuleService.getGrpSourceEntOperMap(getUsrGrpRuleReq);
                // The map is serialized to JSON, then compressed so it fits in a string option
                // variable.
                this.getOption().setVariableValue("preGrpSourceEntOperMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preGrpSourceEntOperMap)));
            }
        }
        catch (Exception ex){
            log.error("UsrGrpRuleDelOp.beginOperationTransaction error.", ex);
            // The cause's message is inserted into the localized text; checked exceptions from
            // JSON writing also end up here.
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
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

            // Ids here come from the "id" field, while the begin step used the primary key value.
            Set<String> mainIdSet = new HashSet<>(8);
            for(DynamicObject dyn : dataEntities) {
                // Null entries are skipped, so the service never receives a null id.
                if (null == dyn) {
                    continue;
                }

                mainIdSet.add(dyn.getString("id"));
            }

            Map<String, String> variables = this.getOptionVariables();
            UsrGrpRuleService service = (UsrGrpRuleService) PermServiceFactory.getService("UsrGrpRuleService");
            PermOperationReq afterDelReq = PermBuilder.of(PermOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, mainIdSet)
                    .build();
            Map<String, Object> customParamMap = new HashMap<>(8);
            // The compressed string is passed unchanged and is null if the begin step stored
            // nothing.
            customParamMap.put("preGrpSourceEntOperMap", variables.get("preGrpSourceEntOperMap"));
            afterDelReq.setCustomParamMap(customParamMap);
            // The service receives the deleted ids together with the pre-delete snapshot.
            service.afterDel(afterDelReq);
        }
        catch (Exception ex){
            log.error("RoleDelOP.endOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }
    }
}
