/*
 * After a save, replaces all except-role records of one operation rule object inside a
 * transaction. Every perm_exceptrole row pointing at the rule object is deleted, then the rows
 * listed as JSON in "listForInsertObj" are created and saved, and the operation-rule caches are
 * cleared. With permission logging enabled, before and after images
 * bracket the change and go to oprEvent2PermLog as one PERM log entry. Any exception inside the
 * transaction marks it for rollback and fails the operation with the exception message appended.
 */
package kd.bos.permission.opplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class OperationRuleExcRoleEditSaveOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(OperationRuleExcRoleEditSaveOp.class);

	/**
	 * Option variable name that carries the id of the rule object being edited.
	 */
	private static final String CUSTPARAM_OPRULEOBJ_ID = "CustParam_OperationRuleObjId";

	/** 保存操作后 **/
	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		OperateOption option = this.getOption();
		OperationResult opResult = getOperationResult();

		// 读取相关参数
		String langStr = RequestContext.get().getLang().name();
		String opRuleObjId = option.getVariableValue(CUSTPARAM_OPRULEOBJ_ID);
		Map<String, Object> oprObjMap = OprLogHelper.getOpr(opRuleObjId, langStr);
		// An empty lookup returns before the transaction is opened, so nothing is deleted.
		if (CollectionUtils.isEmpty(oprObjMap)) {
			return;
		}
		String opRuleId = (String)oprObjMap.get("foperationruleid");
		String appId = (String)oprObjMap.get("fbizappid");
		String entityNum = (String)oprObjMap.get("fentitytypeid");
		String opRuleName = (String)oprObjMap.get("oprrulename");

		// The delete, the save and the logging all run under this handle, so the markRollback call
		// in the catch covers the deletion as well as the new rows.
		try (TXHandle h = TX.required()) {
			try {
				/** 删除日志相关内容 **/
				String preData = "";
				PermLogBusiType permLogBusiType = null;
				boolean enablePermLog = PermCommonUtil.isEnablePermLog();
				if(enablePermLog) {
					permLogBusiType = PermLogService.getPermLogBusiType("opr_exrole");
					// The before image has to be taken here, ahead of the unconditional delete
					// that follows.
					preData = OprLogHelper.oprEventImage(opRuleId, langStr, false, permLogBusiType, appId, entityNum, null);
				}

				/** 删除授权记录 **/
				DeleteServiceHelper.delete("perm_exceptrole", new QFilter[] {
						new QFilter("operationruleobj", "=", opRuleObjId)});

				/** 增加新的授权记录 **/
				String listStr = option.getVariableValue("listForInsertObj", "");
				// The delete above has already run, so an empty or absent list leaves the rule
				// object with no except roles at all.
				if (StringUtils.isNotEmpty(listStr)) {
					List<Map<String, String>> listForInsertObj = new ObjectMapper()
							.readValue(listStr, new TypeReference<List<Map<String, String>>>() {});
					if (!listForInsertObj.isEmpty()) {
						List<DynamicObject> forSaveNewObj = new ArrayList<DynamicObject>(8);
						for (Map<String, String> newMap : listForInsertObj) {
							DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_exceptrole");
							// The rule object id is taken from each map rather than from
							// opRuleObjId.
							newDObj.set("operationruleobj", newMap.get("operationruleobj"));
							newDObj.set("role", newMap.get("role"));
							forSaveNewObj.add(newDObj);
						}

						SaveServiceHelper.save(forSaveNewObj.toArray(new DynamicObject[forSaveNewObj.size()]));
					}
				}

				// 记录有变更, 清除全部缓存
				CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
				// 应用对象有变更, 清除关联规则缓存
				CacheMrg.clearCache(CacheMrg.getType4OperationRule());

				/** 记录该事件的操作日志 **/
				if(enablePermLog) {
					// 记录事件之后的结果数据
					String afterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, permLogBusiType, appId, entityNum, preData);
					// 记录操作权限
					String opbtn = ConstantsHelper.getSave();
					// Here the rule object id, not the rule id, is logged as the operated item.
					oprEvent2PermLog("btnok", opbtn, appId, opRuleObjId, opRuleName, preData, afterData, permLogBusiType);
				}
			} catch (Exception e1) {
				logger.warn("OperationRuleExcRoleEditSaveOp_error.", e1);

				// oprEvent2PermLog catches its own exceptions, so a logging failure never reaches
				// this rollback.
				h.markRollback();
				opResult.setSuccess(false);
				// The message is the localized "save error" prefix followed directly by the
				// exception's message.
				opResult.setMessage(ResManager.loadKDString("保存出错：", "OperationRuleExcRoleEditPlugin_2", "bos-permission-formplugin") + e1.getMessage());
			}
		}
	}

	// 事件记录日志
	private void oprEvent2PermLog(String op, String opbtn, String selectAppId, String opItemId, String opItemName, String preData, String afterData, PermLogBusiType permLogBusiType) {
		// Builds the same single-row PERM log entry as the director variant, but for the
		// perm_exceptrole_edit form; selectAppId feeds only op_desc, while app_id and cloud_id
		// come from the resolved current app.
		try {
			String formNum = "perm_exceptrole_edit";
			String appId  = AppHelper.getCurAppId(formNum, getOption().getVariableValue("appIdFromView"));
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.OperationRuleExcRoleEditPlugin.oprEvent2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);
			map.put("op_desc", kd.bos.permission.log.helper.ConstantsHelper.getOprAffectUserDesc(selectAppId, permLogBusiType));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Failures are only warned about, with the exception passed after the two placeholder
			// values, so the save result is never changed by logging.
			logger.warn("OperationRuleExcRoleEditPlugin.oprEvent2PermLog error, opItemId:{}, opItemName:{}", opItemId, opItemName, e);
		}
	}
}
