/*
 * Handles saving a single data rule. Before the transaction it decides whether the save is an add
 * or a modify and takes a before-image. After the transaction it clears all permission caches, can
 * cancel the form data-rights display for affected users, and writes one log row through
 * DataRuleOpUtil.ready2PermLog. Only the first data entity is handled. The busi type and the
 * before-image pass between the two hooks through instance fields.
 */
package kd.bos.permission.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 保存数据规则
 */
public class DataRuleSaveOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(DataRuleSaveOp.class);
	
	private PermLogBusiType permLogBusiType = null;
	/**
	 * Stays an empty string when logging is off or nothing was selected, and is then logged as the
	 * before-image.
	 */
	private String preData = "";

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		if (PermCommonUtil.isEnablePermLog()) {
			DynamicObject[] dataEntArr = e.getDataEntities();
			if (dataEntArr.length == 0) {
				return;
			}
			
			// Only the first entity is read, so a batch save takes a snapshot of one rule only.
			Long dataRuleId = (Long) dataEntArr[0].getPkValue();
			String entityNum = (String) dataEntArr[0].getDynamicObject("entity").getPkValue();

			String langStr = RequestContext.get().getLang().name();

			// A null or zero id marks a rule that has not been stored yet: id 0 gives dr_add_save,
			// and any other id gives dr_modify_save.
			permLogBusiType = (null == dataRuleId || 0 == dataRuleId) ? PermLogService.getPermLogBusiType("dr_add_save") : PermLogService.getPermLogBusiType("dr_modify_save");

			preData = DrLogHelper.drEventImage(dataRuleId, langStr, false, entityNum);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntArr = e.getDataEntities();
		if (dataEntArr.length == 0) {
			return;
		}
		
		DynamicObject dObj = dataEntArr[0];
		// Read again after the transaction, so this is the id the entity carries once the save has
		// run.
		Long dataRuleId = (Long)dataEntArr[0].getPkValue();

		// 清除缓存
		PermissionServiceHelper.clearAllCache();

		// 开启权限变更通知时，取消受影响用户的表单数据权限显示
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			try {
				// true limits the lookup to roles that hold the rule while it is enabled. A
				// failure is only logged, so the log step below still runs.
				List<Long> influencedUser = DataRuleOpUtil.getInfluencedUser(dataRuleId, true);
				FormConfigFactory.cancelShowFormDataRights(influencedUser);
			} catch (Exception exception) {
				logger.warn("[clearDynamicCache]清除领域缓存异常", exception);
			}
		}

		// 写权限日志
		String opbtn = ConstantsHelper.getSave();
		String operateKey = e.getOperationKey();
		// Keys must match the names ready2PermLog reads; ready2PermLog itself checks whether
		// permission logging is on.
		Map<String, Object> paramMap = new HashMap<String, Object>(9);
		paramMap.put("operateKey", operateKey);
		paramMap.put("dataRuleId", dataRuleId);
		paramMap.put("opbtn", opbtn);
		paramMap.put("dObj", dObj);
		paramMap.put("preData", preData);
		paramMap.put("permLogBusiType", permLogBusiType);

		// The app id from the option variable currbizappid is null when not set and is passed
		// through for app resolution.
		String appIdFromView = getOption().getVariableValue("currbizappid", null);
		paramMap.put("appIdFromView", appIdFromView);
		DataRuleOpUtil.ready2PermLog(paramMap);
	}

}
