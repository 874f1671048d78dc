/*
 * Drives the save of user permission handover records. It registers UserHandOverSaveValidator. At
 * transaction start it stores the pre-save handovers as compressed JSON in the option variable
 * preDataMap. At transaction end it builds an after-save request holding the saved ids, the
 * current app, a permission log request and that preDataMap string, and hands it to
 * UserHandOverService.afterMainEntitySave. The option variables are the only state the two hooks
 * share, so the begin hook must run first for the end hook to receive the earlier data. Any
 * failure in either hook is logged and rethrown as a localized save-failed business exception.
 */
package kd.bos.permission.opplugin.validator.save.userdirect;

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
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.user.handover.GetUserHandOverReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterSaveReq;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.permission.service.user.UserHandOverService;
import kd.bos.util.StringUtils;

/**
 * 用户权限交接保存插件
 */
public class UserHandOverSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(UserHandOverSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new UserHandOverSaveValidator());
    }

    /**
     * Falls back to an empty map so the lookups below need no null check.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        try {
            super.beginOperationTransaction(e);

            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            Map<String, String> variables = this.getOptionVariables();

            String preDataMapStr = variables.get("preDataMap");
            // A preDataMap already on the option is kept and no lookup is made, so an earlier
            // snapshot is never overwritten.
            if (StringUtils.isEmpty(preDataMapStr)) {
                // Primary keys are turned into strings, and the set drops duplicates.
                Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
                // Only the id set is given; every other criterion is passed as null.
                GetUserHandOverReq req = new GetUserHandOverReq(mainIdSet, null, null, null, null, null);
                Set<UserHandOver> userHandOverSet = UserHandOverService.getUserHandOverSet(req);
                // The set is written as JSON with Jackson and compressed with StrUtil.compress;
                // the end hook passes this string on through setPreDataMapStr.
                getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(userHandOverSet)));
            }

        } catch (Exception ex) {
            log.error("UserHandOverSaveOp.beginOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        try {
            super.endOperationTransaction(e);

            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || 0 == dataEntities.length) {
                return;
            }

            Set<String> mainIdSet = new HashSet<String>(8);
            // Null entries are skipped, and each id is read as a string from the "id" property.
            for (DynamicObject dyn : dataEntities) {
                if (null != dyn) {
                    mainIdSet.add(dyn.getString("id"));
                }
            }

            // When every entry is null, nothing is passed to the after-save service.
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return;
            }

            Map<String, String> variables = this.getOptionVariables();
            // A missing or empty currbizappid falls back to "secm".
            String appNum = StringUtils.isEmpty(variables.get("currbizappid")) ? "secm" : variables.get("currbizappid");

            // The first entity's type name is the default form number, used both for the log
            // request and for resolving the app id.
            String defaultFormNum = dataEntities[0].getDynamicObjectType().getName();
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormNum, "userhandover_add", "save", ConstantsHelper.getSave(), "UserHandOverSaveOp.endOperationTransaction");
            // When no log request is produced, null is passed on and no app id is set.
            if(null != permLogReq){
                permLogReq.setAppId(AppHelper.getCurAppId(defaultFormNum, appNum));
            }

            // PermBuilder creates a fresh request and applies each setter with its value in order.
            UserHandOverAfterSaveReq afterSaveReq = PermBuilder
                    .of(UserHandOverAfterSaveReq::new)
                    .with(PermOperationReq::setMainIdSet, mainIdSet)
                    .with(PermOperationReq::setCurAppNum, appNum)
                    .with(PermOperationReq::setPermLogReq, permLogReq)
                    .with(PermOperationReq::setPreDataMapStr, variables.get("preDataMap"))
                    .build();

            // The service instance is looked up by name from the factory, whereas the begin hook
            // used a static method.
            UserHandOverService service = (UserHandOverService)PermServiceFactory.getService("UserHandOverService");
            service.afterMainEntitySave(afterSaveReq);
        } catch (Exception ex) {
            log.error("UserHandOverSaveOp.endOperationTransaction error.", ex);
            // The user message reuses the RoleSaveOP_0 resource and puts the exception text in
            // place of %1$s.
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), ex.getMessage()));
        }

    }
}
