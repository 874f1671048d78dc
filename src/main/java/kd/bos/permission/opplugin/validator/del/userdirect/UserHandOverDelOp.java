/*
 * Supports deleting person handover records by hooking into the delete operation's lifecycle. It
 * registers UserHandOverDelValidator. At the start of the transaction it looks up the handover
 * records for the selected bills, builds a readable bill number per bill, and stores a compressed
 * JSON snapshot under the option variable preDataMap. At the end of the transaction it builds an
 * audit log request and passes the deleted ids, that request and the snapshot to
 * UserHandOverService afterDel. The bill numbers gathered in myBillNos are copied into the
 * operation result on return, so they appear only if beginOperationTransaction ran first.
 */
package kd.bos.permission.opplugin.validator.del.userdirect;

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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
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
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterDelReq;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.permission.service.user.UserHandOverService;
import kd.bos.util.StringUtils;

/**
 * 人员交接删除操作插件
 *
 */

public class UserHandOverDelOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(UserHandOverDelOp.class);

    /**
     * 操作结果中展示的单据编号，按人员交接单据 id 记录
     */
    private Map<Object, String> myBillNos = new HashMap<>(8);


    /**
     * Returns the option variables, or a fresh empty map when none are set; a write to that fresh
     * map would be lost, which is why values are stored through setVariableValue instead.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new UserHandOverDelValidator());
    }


    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        if (e.getOperationResult() instanceof OperationResult) {
            OperationResult result = e.getOperationResult();
            result.getBillNos().putAll(myBillNos);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            // An empty or missing batch leaves both myBillNos and preDataMap unset.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            // 准备数据
            Set<String> mainIdSet =
                Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            // 记录bill no
            Map<Long, Set<UserHandOver>> fidMap = UserHandOverService.getUserHandOverMap(
                PermBuilder.of(GetUserHandOverReq::new).with(GetUserHandOverReq::setMainIdSet, mainIdSet).build(),
                "fid");
            // fidMap groups the handover records by bill id. Each bill with records gets a
            // localized UserHandOverDelValidator_1 text built from its from-user and to-user
            // names.
            for (Map.Entry<Long, Set<UserHandOver>> one : fidMap.entrySet()) {
                Set<UserHandOver> userHandOverSet = one.getValue();
                if (null == userHandOverSet || userHandOverSet.isEmpty()) {
                    continue;
                }
                // Only one record per bill supplies the names; when there are several, the one
                // picked follows the set's iteration order.
                UserHandOver uho = userHandOverSet.stream().findFirst().get();
                myBillNos.put(one.getKey(),
                    ResManager.getKDString("UserHandOverDelValidator_1",
                        "bos-permission-opplugin", uho.getFromUserName(), uho.getToUserName()));
            }
            // 存储现场数据
            Map<String, String> variables = getOptionVariables();
            String preDataMapStr = variables.get("preDataMap");
            // The snapshot is built only while preDataMap is still empty, so a value already in
            // the option variables is kept and not queried again. The set is written to JSON with
            // Jackson and packed with StrUtil.compress; endOperationTransaction passes the stored
            // string on unchanged.
            if (StringUtils.isEmpty(preDataMapStr)) {
                // Only the main id set is given; the other five filters are passed as null.
                GetUserHandOverReq req = new GetUserHandOverReq(mainIdSet, null, null, null, null, null);
                Set<UserHandOver> userHandOverSet = UserHandOverService.getUserHandOverSet(req);
                getOption().setVariableValue("preDataMap",
                    StrUtil.compress(new ObjectMapper().writeValueAsString(userHandOverSet)));
            }
        } catch (Exception ex) {
            log.error("UserHandOverDelOp.beginOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"),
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
            // 提取数据
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null == dyn) {
                    continue;
                }
                // Here the ids are read from the "id" field as strings, while
                // beginOperationTransaction used getPkValue. Null entities are skipped.
                mainIdSet.add(dyn.getString("id"));
            }
            // If every entity is null the set stays empty, and neither the log request nor
            // afterDel is made.
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return;
            }
            // 获取审计日志
            Map<String, String> variables = getOptionVariables();
            // A missing or empty currbizappid falls back to "secm".
            String currbizappid = StringUtils.isEmpty(variables.get("currbizappid")) ? "secm" : variables.get("currbizappid");
            // The first entity's type name serves as the form number for the whole batch.
            String defaultFormNum = dataEntities[0].getDynamicObjectType().getName();
            // 构建审计日志
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormNum, "userhandover_del",
                "delete", ConstantsHelper.getDel(), "UserHandOverDelOp.endOperationTransaction");
            // The app id is set only on a non-null log request; a null request is still placed
            // into the afterDel request.
            if (null != permLogReq) {
                permLogReq.setAppId(AppHelper.getCurAppId(defaultFormNum, currbizappid));
            }
            UserHandOverAfterDelReq req =
                PermBuilder.of(UserHandOverAfterDelReq::new)
                    .with(PermOperationReq::setMainIdSet, mainIdSet)
                    .with(PermOperationReq::setPermLogReq, permLogReq)
                    .with(PermOperationReq::setPreDataMapStr, variables.get("preDataMap"))
                    .build();
            // The service instance is looked up by name and cast; the static query methods used
            // earlier need no instance.
            UserHandOverService service =
                (UserHandOverService)PermServiceFactory.getService("UserHandOverService");
            service.afterDel(req);
        } catch (Exception ex) {
            log.error("UserHandOverDelOp.endOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"),
                ex.getMessage()));
        }
    }
}
