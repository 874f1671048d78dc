/*
 * Deletes business roles as a platform operation plugin. It registers a validator and a list of
 * entities whose references are ignored during deletion. Inside the transaction, before the rows
 * are removed, it captures a compressed JSON before-image of the roles and stores it in the
 * "preDataMap" option variable. At the end of the transaction it gathers the role ids, builds a
 * delete-log request and hands ids, app number, log request and the stored image to
 * BusiRoleService.afterDel. The option variables are the only state passed from the begin step to
 * the end step, so the image exists only if the begin step ran first.
 */
package kd.bos.permission.opplugin.validator.del.busirole;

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
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.BusiRoleAfterDelReq;
import kd.bos.permission.service.BusiRoleService;
import kd.bos.util.StringUtils;

/**
 * 业务角色删除
 *
 */
public class BusiRoleDelOP extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BusiRoleDelOP.class);

	/** 指定需要忽略引用的实体 **/
    private static final String[] PERM_IGNOREREFENTITYIDS = {"perm_userbizrole", "perm_usrgrpbusirole", "perm_log_ugbusirole", "perm_log_ubusir", "perm_log_diff_bizrole", "perm_userperm"};

    /**
     * The service is looked up by name and cast on every call; nothing is cached in this class.
     */
    private static BusiRoleService getBusiRoleService() {
    	return (BusiRoleService) PermServiceFactory.getService("BusiRoleService");
    }

    /**
     * Falls back to a new empty map that is not attached to the option, so code here only reads
     * from it.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
    	return variables;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 设置忽略引用实体标识
	    Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
	    // The set is comma-joined, so a set of "a" and "b" becomes "a,b" in no fixed order.
	    getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
	    
		e.getValidators().add(new BusiRoleDelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 事务内记录删除前的业务日志影像
    	try {
            super.beginOperationTransaction(e);
    		DynamicObject[] dataEntities = e.getDataEntities();
    		// A null or empty batch stores no image, and the end step later receives a null
    		// "preDataMap".
    		if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
    			return;
    		}

			Map<String, String> variables = getOptionVariables();
    		String preDataMapStr = variables.get("preDataMap");
    		// The image is built only when no caller has already supplied "preDataMap", so a
    		// preset value is kept unchanged.
    		if (StringUtils.isEmpty(preDataMapStr)) {
        		// 业务日志-前影像
    			Set<String> bizRoleIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
    			Map<String, Object> preDataMap = PermBusiRoleLogHelper.busiRoleEventImage(bizRoleIdSet, false, true);
                // Serialised to JSON with Jackson, then compressed; the end step forwards this
                // string to afterDel unchanged.
                getOption().setVariableValue("preDataMap", StrUtil.compress(new ObjectMapper().writeValueAsString(preDataMap)));
    		}
    	} 
    	catch (Exception ex) {
    		log.error("BusiRoleDelOP.beginOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
    	}
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    	// 业务表及其关联数据处理
    	try {
    		DynamicObject[] dataEntities = e.getDataEntities();
    		if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
    			return;
    		}
        	Set<String> bizRoleIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                // Null rows are skipped, so they never reach afterDel.
                if (null == dyn) {
                    continue;
                }
                String roleId = dyn.getString("id");
                bizRoleIdSet.add(roleId);
            }
			Map<String, String> variables = getOptionVariables();
			// 删除日志
			String entNum = dataEntities[0].getDynamicObjectType().getName();
			PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, entNum, "busirole_role_del", "delete", ConstantsHelper.getDel(), "kd.bos.permission.opplugin.validator.del.busirole.BusiRoleDelOP.endOperationTransaction");
			
			String preDataMapStr = variables.get("preDataMap");
			// An absent or empty "currbizappid" makes the app number default to "secm".
			String appNum = StringUtils.isEmpty(variables.get("currbizappid")) ? "secm" : variables.get("currbizappid");
			// 后处理
			getBusiRoleService().afterDel(
				PermBuilder.of(BusiRoleAfterDelReq::new)	
						.with(PermOperationReq::setCurAppNum, appNum)
						.with(PermOperationReq::setMainIdSet, bizRoleIdSet)
						.with(PermOperationReq::setPermLogReq, permLogReq)
						.with(PermOperationReq::setPreDataMapStr, preDataMapStr)
						.build()
			);

            // The base handler runs only after afterDel succeeds; a failure skips it.
            super.endOperationTransaction(e);
		} 
    	catch (Exception ex) {
			log.error("BusiRoleDelOP.afterExecuteOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin"), ex.getMessage()));
		}
    }
    
}
