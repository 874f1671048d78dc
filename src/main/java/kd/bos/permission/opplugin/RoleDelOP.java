/*
 * Runs the deletion of roles as an operation plugin, adding the deletion validators and handling
 * the role data around the delete transaction. When validators are added, it stores the entity
 * list that reference checking should ignore. At transaction start, it stores a compressed
 * snapshot of the roles under preDataMap, unless the caller already supplied one. At transaction
 * end, it hands the deleted role ids, a permission log request and that snapshot to the role
 * service's afterDel. Any failure in either transaction step becomes a KDBizException that aborts
 * the delete.
 */
package kd.bos.permission.opplugin;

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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.ComRoleAfterDelReq;
import kd.bos.permission.service.ComRoleService;
import kd.bos.util.StringUtils;

public class RoleDelOP extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(RoleDelOP.class);

    /**
	 * 删除时忽略字段引用校验的实体
	 */
	private static final String[] PERM_IGNOREREFENTITYIDS = new String[] { "perm_roleperm",
			"perm_rolefieldperm", "perm_roledataperm", "perm_userrole", "perm_roledatarules",
			"perm_userrole_multype", "perm_role", "perm_busirole", "perm_rolefuncperm",
			"perm_rolefieldscheme", "perm_admingrouprole", "perm_roledatarule",
			"perm_roledatarule_prop", "perm_log_diff_commrole", "perm_log_diff_dimcomrole",
			"perm_log_diff_oprexrole", "perm_log_diff_roleadmgr", "perm_log_ugroledim" };

    /**
     * Looked up on each call instead of being cached in a field.
     */
    private static ComRoleService getComRoleService(){
        return (ComRoleService) PermServiceFactory.getService("ComRoleService");
    }

	/**
	 * Returns an empty map when the option has no variables, so callers can call get without a
	 * null check.
	 */
	private Map<String, String> getOptionVariables() {
		Map<String, String> variables = getOption().getVariables();
		variables = null == variables ? new HashMap<>(8) : variables;
		return variables;
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 设置忽略字段引用的实体
		Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
		// The entity names are joined with commas into the ignorerefentityids option, so reference
		// checks during the delete skip these role-related entities.
		this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));

		e.getValidators().add(new RoleDelValidator());
		// 后台控制修改属性业务控制
		e.getValidators().add(new AdminCanModifyComRoleValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
			super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
			// An empty batch needs no snapshot and does nothing further.
			if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
				return;
			}
			Map<String, String> variables = this.getOptionVariables();
			// 检查前数据快照
			String preDataMapStr = variables.get("preDataMap");
			// A snapshot supplied by the caller wins; one is built only when none exists, so the
			// before image reflects the data ahead of this delete.
			if (StringUtils.isEmpty(preDataMapStr)) {
				Set<String> roleIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue()))
						.collect(Collectors.toSet());
				// The snapshot is keyed by role id as a string, matching the ids that
				// endOperationTransaction collects.
				Map<String, Object> preDataMap = PermRoleLogHelper.commRoleEventImage(roleIdSet, false, true);
				this.getOption().setVariableValue("preDataMap",
						StrUtil.compress(new ObjectMapper().writeValueAsString(preDataMap)));
			}
        } catch (Exception ex) {
            log.error("RoleDelOP.beginOperationTransaction error.", ex);
			// Rethrowing as a business exception makes a snapshot failure stop the delete with the
			// cause in the message.
			throw new KDBizException(String.format(
					ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"),
					ex.getMessage()));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            Set<String> roleIdSet = new HashSet<>(8);
            // Null entries are skipped, so the id set can be smaller than the array.
            for(DynamicObject dyn:dataEntities){
                if(null != dyn){
                    String roleId = dyn.getString("id");
                    roleIdSet.add(roleId);
                }
            }

			Map<String, String> variables = this.getOptionVariables();
			// 日志更新
			String entNum = dataEntities[0].getDynamicObjectType().getName();
			PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, entNum, "common_role_del",
					"delete", ConstantsHelper.getDel(),
					"kd.bos.permission.opplugin.RoleDelOP.endOperationTransaction");

			// 角色删除后处理关联数据
			String preDataMapStr = variables.get("preDataMap");
			// Falls back to secm when no current business app id was passed.
			String appNum = StringUtils.isEmpty(variables.get("currbizappid")) ? "secm"
					: variables.get("currbizappid");

			ComRoleAfterDelReq afterReq = PermBuilder.of(ComRoleAfterDelReq::new)
					.with(PermOperationReq::setCurAppNum, appNum)
					.with(PermOperationReq::setMainIdSet, roleIdSet)
					.with(PermOperationReq::setPermLogReq, permLogReq)
					.with(PermOperationReq::setPreDataMapStr, preDataMapStr)
					.build();
			// afterDel receives the snapshot stored by beginOperationTransaction, together with
			// the log request, so the after-state can be logged against the before-state.
			getComRoleService().afterDel(afterReq);

			// The base handling runs only after afterDel succeeds; if afterDel throws, it is
			// skipped and the exception aborts the delete.
			super.endOperationTransaction(e);
		} catch (Exception ex) {
			log.error("RoleDelOP.afterExecuteOperationTransaction error.", ex);
			throw new KDBizException(String.format(
					ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"),
					ex.getMessage()));
		}

	}

}
