/*
 * Handles deleting user group business role assignments. onAddValidators records which entities
 * skip reference checks and registers a validator that imposes no rules. beginOperationTransaction
 * stores a compressed JSON snapshot of the assignments being deleted under the option variable
 * delUsrGrpBusiRoleMap, keyed by id string. endOperationTransaction reads it back, drops entries
 * not in the current batch, and hands the rest with an audit log request to the service's
 * afterDel. Any failure in either transaction hook is logged and rethrown as a KDBizException
 * carrying the original message.
 */
package kd.bos.permission.opplugin.validator.del.usrgrpbusirole;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UsrGrpBusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import kd.bos.permission.service.UsrGrpBusiRoleService;
import kd.bos.util.StringUtils;

/**
 * 用户组业务角色分配 删除操作插件
 *
 */
@SuppressWarnings({"UnusedDeclaration", "AliControlFlowStatementWithoutBraces"})
public class UsrGrpBusiRoleDelOP extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(UsrGrpBusiRoleDelOP.class);

    /**
     * 删除时忽略引用检查的实体
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = new String[] {"perm_usrgrpbusirole"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The entity numbers resolved from PERM_IGNOREREFENTITYIDS are stored comma-joined in the
        // ignorerefentityids variable; an empty set stores an empty string.
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));

        e.getValidators().add(new UsrGrpBusiRoleDelValidator());
    }

    // Only delegates to the base class; no extra work happens before the transaction.
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    // Null variables become a fresh empty map, so callers only read from it and write through
    // setVariableValue.
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            // 查询数据
            Map<String, String> variables = getOptionVariables();
            String delUsrGrpRoleDimMapStr = variables.get("delUsrGrpBusiRoleMap");
            // The lookup runs only when no snapshot is stored yet, so a map already supplied in
            // the variables is reused. Keys are String.valueOf of each primary key, the same form
            // matched later in endOperationTransaction.
            if (StringUtils.isEmpty(delUsrGrpRoleDimMapStr)) {
                Set<String> usrGrpBusiRoleFidSet =
                    Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
                // The request passes the id set along with a leading 2 and four null filters. The
                // resulting map is written to JSON with Jackson and packed with StrUtil.compress.
                Map<String, UsrGrpBusiRole> usrGrpBusiRoleMap = UsrGrpBusiRoleService.getUsrGrpBusiRoleMap(
                    new GetUsrGrpBusiRoleReq(2, usrGrpBusiRoleFidSet, null, null, null, null));
                getOption().setVariableValue("delUsrGrpBusiRoleMap",
                    StrUtil.compress(new ObjectMapper().writeValueAsString(usrGrpBusiRoleMap)));
            }
        } catch (Exception ex) {
            log.error("UsrGrpBusiRoleDelOP.beginOperationTransaction error.", ex);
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
            // 只保留本次删除的数据
            Map<String, String> variables = getOptionVariables();
            String delUsrGrpBusiRoleMapStr = variables.get("delUsrGrpBusiRoleMap");
            Map<String, UsrGrpBusiRole> delUsrGrpBusiRoleMap;
            // A missing snapshot yields an empty map, and afterDel is still called with it.
            // Otherwise the string is uncompressed and read back into a map of UsrGrpBusiRole by
            // id string.
            delUsrGrpBusiRoleMap = StringUtils.isEmpty(delUsrGrpBusiRoleMapStr) ? new HashMap<>(1) :
                new ObjectMapper().readValue(StrUtil.uncompress(delUsrGrpBusiRoleMapStr),
                    new TypeReference<Map<String, UsrGrpBusiRole>>() {
                    });
            Set<String> userRoleFidSet =
                Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            Iterator<Map.Entry<String, UsrGrpBusiRole>> it = delUsrGrpBusiRoleMap.entrySet().iterator();
            // Entries whose key is not one of this batch's primary key strings are removed. For
            // example, a snapshot with keys "1", "2", "3" and a batch with pks 1 and 3 keeps "1"
            // and "3". The iterator's remove lets the map shrink while it is being walked.
            while (it.hasNext()) {
                Map.Entry<String, UsrGrpBusiRole> entry = it.next();
                if (!userRoleFidSet.contains(entry.getKey())) {
                    it.remove();
                }
            }

            // 获取审计日志
            String defaultFormNum = dataEntities[0].getDynamicObjectType().getName();
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormNum, "busi_role_assignuserlist_del",
                    "delete", ConstantsHelper.getDel(),
                    "UsrGrpBusiRoleDelOP.endOperationTransaction");
            // No main id set is passed here; only the log request and the filtered map are set,
            // and the log request goes in as returned, without a null check.
            UsrGrpBusiRoleAfterDelReq afterDelReq =
                    PermBuilder.of(UsrGrpBusiRoleAfterDelReq::new)
                            .with(PermOperationReq::setPermLogReq, permLogReq)
                            .with(UsrGrpBusiRoleAfterDelReq::setDelUsrGrpBusiRoleMap, delUsrGrpBusiRoleMap)
                            .build();
            getUsrGrpBusiRoleService().afterDel(afterDelReq);

        } catch (Exception ex) {
            log.error("UsrGrpBusiRoleDelOP.endOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"),
                ex.getMessage()));
        }
    }
    // Looks the service up by name on every call and casts it.
    private static UsrGrpBusiRoleService getUsrGrpBusiRoleService() {
        return (UsrGrpBusiRoleService)PermServiceFactory.getService("UsrGrpBusiRoleService");
    }
}
