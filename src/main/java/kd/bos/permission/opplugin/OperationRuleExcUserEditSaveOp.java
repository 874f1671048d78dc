/*
 * Saves the exception users and exception user groups of one operation rule object from JSON lists
 * passed as operation option variables, after the operation transaction has run.
 * afterExecuteOperationTransaction looks up the rule, then runs the user save and the user-group
 * save, each only when its change flag is set. Each save deletes, inserts and updates records in
 * that order. When permission logging is enabled, a before image and an after image of the rule
 * are taken around each save and written as one permission log entry. All of this runs in a single
 * required transaction that is marked for rollback on any exception that escapes.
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
import kd.bos.dataentity.serialization.SerializationUtils;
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

/**
 * Operation plugin whose work happens entirely after the main operation transaction; it reads
 * everything it saves from option variables instead of from the data entities.
 */
public class OperationRuleExcUserEditSaveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(OperationRuleExcUserEditSaveOp.class);

	/**
	 * Option variable holding the id of the operation rule object whose exception users and groups
	 * are being edited.
	 */
	private static final String CUSTPARAM_OPRULEOBJ_ID = "CustParam_OperationRuleObjId";

	/**
	 * The result is reported through the operation result: success with a message when the rule
	 * was found, failure with a message when anything threw, and untouched when the rule lookup
	 * returned nothing.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		OperateOption option = this.getOption();
		OperationResult opResult = this.getOperationResult();

		final String CHANGE_USER = "CHANGE_USER";
		final String CHANGE_USERGROUP = "CHANGE_USERGROUP";
		final String BTN_OK = "btnok";
		final String SYSTEM_TYPE = "bos-permission-formplugin";

		// Joins or opens a transaction so the deletes and saves of both helpers commit or roll
		// back together.
		try (TXHandle txHandle = TX.required()) {
			try {
				String langStr = RequestContext.get().getLang().name();
				String opRuleObjId = option.getVariableValue(CUSTPARAM_OPRULEOBJ_ID);
				@SuppressWarnings("unchecked")
				Map<String, Object> oprObjMap = OprLogHelper.getOpr(opRuleObjId, langStr);

				// An empty or null lookup skips both saves silently, so no success message is set.
				if (!CollectionUtils.isEmpty(oprObjMap)) {
					String opRuleId = (String) oprObjMap.get("foperationruleid");
					String appId = (String) oprObjMap.get("fbizappid");
					String entityNum = (String) oprObjMap.get("fentitytypeid");
					String opRuleName = (String) oprObjMap.get("oprrulename");

					// 例外用户变更
					String changeUser = option.getVariableValue(CHANGE_USER);
					// Read once so both branches agree on whether to take images and write logs.
					boolean enablePermLog = PermCommonUtil.isEnablePermLog();
					// 保存例外用户
					if (StringUtils.isNotEmpty(changeUser) && changeUser.equals("1")) {
						String exusrPreData = "";
						PermLogBusiType exusrPermLogBusiType = null;
						if (enablePermLog) {
							exusrPermLogBusiType = PermLogService.getPermLogBusiType("opr_exusr");
							// The before image must be taken before saveExcUserInfo changes the
							// records, because the after image is computed against it.
							exusrPreData = OprLogHelper.oprEventImage(opRuleId, langStr, false, exusrPermLogBusiType, appId, entityNum, null);
						}
						this.saveExcUserInfo();
						if (enablePermLog) {
							String exusrAfterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, exusrPermLogBusiType, appId, entityNum, exusrPreData);
							String opbtn = ConstantsHelper.getSave();
							// Log failures are caught inside oprEvent2PermLog, so a logging
							// problem never rolls back the saved data.
							oprEvent2PermLog(BTN_OK, opbtn, appId, opRuleObjId, opRuleName, exusrPreData, exusrAfterData, exusrPermLogBusiType);
						}
					}

					// 例外用户组变更
					String changeUserGroup = option.getVariableValue(CHANGE_USERGROUP);
					// Independent of the user branch: either branch, both or neither can run in
					// one call.
					if (StringUtils.isNotEmpty(changeUserGroup) && changeUserGroup.equals("1")) {
						PermLogBusiType exusrgrpPermLogBusiType = null;
						String exusrgrpPreData = "";
						if (enablePermLog) {
							exusrgrpPermLogBusiType = PermLogService.getPermLogBusiType("opr_exusrgrp");
							exusrgrpPreData = OprLogHelper.oprEventImage(opRuleId, langStr, false, exusrgrpPermLogBusiType, appId, entityNum, null);
						}
						this.saveExcUserGroupInfo();
						if (enablePermLog) {
							String exusrgrpAfterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, exusrgrpPermLogBusiType, appId, entityNum, exusrgrpPreData);
							String opbtn = ConstantsHelper.getSave();
							oprEvent2PermLog(BTN_OK, opbtn, appId, opRuleObjId, opRuleName, exusrgrpPreData, exusrgrpAfterData, exusrgrpPermLogBusiType);
						}
					}
					// Success is reported even when neither flag was "1", as long as the rule was
					// found.
					opResult.setSuccess(true);
					opResult.setMessage(ResManager
							.loadKDString("例外用户设置成功。", "OperationRuleExcUserEditPlugin_1", SYSTEM_TYPE));
				}
			} catch (Exception exc) {
				logger.warn("OperationRuleExcUserEditSaveOp_error.", exc);
				// Rolling back here undoes the deletes too. The insert and update failures inside
				// the save helpers are logged there and rethrown to this block.
				txHandle.markRollback();
				opResult.setSuccess(false);
				opResult.setMessage(ResManager.loadKDString("保存出错：", "OperationRuleExcUserEditPlugin_2",
						SYSTEM_TYPE));
			}
		}
	}

	/**
	 * Applies three option-variable batches to perm_exceptuser in order: delete by id, insert new
	 * rows, then overwrite existing rows. Any failure propagates to the caller, which rolls the
	 * whole edit back.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void saveExcUserInfo() throws Exception {
		OperateOption option = this.getOption();

		// The new object is never saved; it only supplies the entity type for the delete call.
		DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_exceptuser");

		// 1、删除
		List<String> forDeleteIds = (List<String>) SerializationUtils
				.fromJsonString(option.getVariableValue("forDeleteIds_excUser", "[]"), List.class);
		// The default "[]" makes a missing variable an empty list, so nothing is deleted.
		if (forDeleteIds != null && !forDeleteIds.isEmpty()) {
			// 执行删除
			DeleteServiceHelper.delete(dObj.getDynamicObjectType(), forDeleteIds.toArray());
		}

		boolean insertFlag = false;
		// 2、新增
		try {
			// Each element is expected to be a map with string values for operationruleobj and
			// user.
			String listStr = option.getVariableValue("listForInsertObj_exceptUser", "");
			if (StringUtils.isNotEmpty(listStr)) {
				List<Map<String, String>> listForInsertObj = new ObjectMapper()
						.readValue(listStr, new TypeReference<List<Map<String, String>>>() {
						});
				if (!listForInsertObj.isEmpty()) {
					List<DynamicObject> forSaveNewObj = new ArrayList<>(8);
					Map<String, String> newMap;
					DynamicObject newDObj;
					for (Map<String, String> map : listForInsertObj) {
						newDObj = BusinessDataServiceHelper.newDynamicObject("perm_exceptuser");
						newMap = map;
						newDObj.set("operationruleobj", newMap.get("operationruleobj"));
						// Long.valueOf throws on a missing or non-numeric user, which fails the
						// whole edit before anything in the batch is saved.
						newDObj.set("user", Long.valueOf(newMap.get("user")));
						forSaveNewObj.add(newDObj);
					}
					SaveServiceHelper.save(
							forSaveNewObj.toArray(new DynamicObject[forSaveNewObj.size()]));
					// Set only after a non-empty batch was saved; it gates the cache clearing at
					// the end.
					insertFlag = true;
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}

		boolean updateFlag = false;
		// 3、修改
		try {
			String listStr = option.getVariableValue("listForUpdateObj_exceptUser", "");
			if (StringUtils.isNotEmpty(listStr)) {
				List<Map<String, String>> listForUpdateObj = new ObjectMapper()
						.readValue(listStr, new TypeReference<List<Map<String, String>>>() {
						});
				if (!listForUpdateObj.isEmpty()) {
					// The ids are collected first so all target rows are loaded in one query
					// rather than once per element.
					List<String> oldPkIds = new ArrayList<>(8);
					for (Map<String, String> map : listForUpdateObj) {
						oldPkIds.add(map.get("OpRuleExcUserObjPkId"));
					}

					StringBuilder sb = new StringBuilder();
					sb.append("id");
					sb.append(", ");
					sb.append("operationruleobj");
					sb.append(", ");
					sb.append("user");
					String selectedFields = sb.toString();

					// Only id, operationruleobj and user are loaded, which are exactly the fields
					// rewritten below.
					DynamicObject[] oldDObjArr = BusinessDataServiceHelper.load("perm_exceptuser",
							selectedFields, new QFilter[] { new QFilter("id", "in", oldPkIds) });

					List<DynamicObject> forSaveUpdateObj = new ArrayList<>(8);
					Map<String, String> updateMap;
					DynamicObject udpateDObj;
					for (Map<String, String> map : listForUpdateObj) {
						updateMap = map; // 新写入的储存对象字段信息
						String pkId = updateMap.get("OpRuleExcUserObjPkId");
						udpateDObj = this.findDObjByPkId(oldDObjArr, pkId);
						// Entries whose id was not loaded are skipped. For example, with ids A and
						// B requested and only A found, only A is saved.
						if (udpateDObj == null) {
							continue;
						}

						udpateDObj.set("id", pkId);
						udpateDObj.set("operationruleobj", updateMap.get("operationruleobj"));
						udpateDObj.set("user", Long.valueOf(updateMap.get("user")));
						forSaveUpdateObj.add(udpateDObj);
					}
					SaveServiceHelper.save(
							forSaveUpdateObj.toArray(new DynamicObject[forSaveUpdateObj.size()]));
					updateFlag = true;
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}

		// The rule-object and rule caches are cleared when anything was deleted or an insert or
		// update batch was saved.
		if (insertFlag || updateFlag || (forDeleteIds != null && !forDeleteIds.isEmpty())) {
			// 清除操作对象缓存
			CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
			// 清除操作缓存
			CacheMrg.clearCache(CacheMrg.getType4OperationRule());
		}

	}

	/**
	 * Linear search returning the first loaded object whose primary key value equals pkId, or null
	 * when none matches.
	 */
	private DynamicObject findDObjByPkId(DynamicObject[] oldDObjArr, String pkId) {
		for (DynamicObject dObj : oldDObjArr) {
			if (dObj.getPkValue().equals(pkId)) {
				return dObj;
			}
		}

		return null;
	}

	/**
	 * Same delete, insert and update sequence as saveExcUserInfo, applied to perm_exceptusrgrp. It
	 * uses the usergroup field and the group-specific option variables and id key.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void saveExcUserGroupInfo() throws Exception {
		OperateOption option = this.getOption();

		DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_exceptusrgrp");

		// 1、删除
		List<String> forDeleteIds = (List<String>) SerializationUtils
				.fromJsonString(option.getVariableValue("forDeleteIds_excUserGroup", "[]"), List.class);
		if (forDeleteIds != null && !forDeleteIds.isEmpty()) {
			// 执行删除
			DeleteServiceHelper.delete(dObj.getDynamicObjectType(), forDeleteIds.toArray());
		}

		boolean insertFlag = false;
		// 2、新增
		try {
			String listStr = option.getVariableValue("listForInsertObj_exceptUserGroup", "");
			if (StringUtils.isNotEmpty(listStr)) {
				List<Map<String, String>> listForInsertObj = new ObjectMapper()
						.readValue(listStr, new TypeReference<List<Map<String, String>>>() {
						});
				if (!listForInsertObj.isEmpty()) {
					List<DynamicObject> forSaveNewObj = new ArrayList<>(8);
					Map<String, String> newMap;
					DynamicObject newDObj;
					for (Map<String, String> map : listForInsertObj) {
						newDObj = BusinessDataServiceHelper.newDynamicObject("perm_exceptusrgrp");
						newMap = map;
						newDObj.set("operationruleobj", newMap.get("operationruleobj"));
						// A missing or non-numeric usergroup throws here and fails the whole edit.
						newDObj.set("usergroup", Long.valueOf(newMap.get("usergroup")));
						forSaveNewObj.add(newDObj);
					}
					SaveServiceHelper.save(
							forSaveNewObj.toArray(new DynamicObject[forSaveNewObj.size()]));
					insertFlag = true;
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}

		boolean updateFlag = false;
		// 3、修改
		try {
			String listStr = option.getVariableValue("listForUpdateObj_exceptUserGroup",
					"");
			if (StringUtils.isNotEmpty(listStr)) {
				List<Map<String, String>> listForUpdateObj = new ObjectMapper()
						.readValue(listStr, new TypeReference<List<Map<String, String>>>() {
						});
				if (!listForUpdateObj.isEmpty()) {
					List<String> oldPkIds = new ArrayList<>(8);
					for (Map<String, String> map : listForUpdateObj) {
						oldPkIds.add(map.get("OpRuleExcUserGroupPkId"));
					}

					StringBuilder sb = new StringBuilder();
					sb.append("id");
					sb.append(", ");
					sb.append("operationruleobj");
					sb.append(", ");
					sb.append("usergroup");
					String selectedFields = sb.toString();

					DynamicObject[] oldDObjArr = BusinessDataServiceHelper.load("perm_exceptusrgrp",
							selectedFields, new QFilter[] { new QFilter("id", "in", oldPkIds) });

					List<DynamicObject> forSaveUpdateObj = new ArrayList<>(8);
					Map<String, String> updateMap;
					DynamicObject udpateDObj;
					for (Map<String, String> map : listForUpdateObj) {
						updateMap = map; // 新写入的储存对象字段信息
						String pkId = updateMap.get("OpRuleExcUserGroupPkId");
						// Unmatched ids are skipped, so stale ids in the update list do not fail
						// the batch.
						udpateDObj = this.findDObjByPkId(oldDObjArr, pkId);
						if (udpateDObj == null) {
							continue;
						}

						udpateDObj.set("id", pkId);
						udpateDObj.set("operationruleobj", updateMap.get("operationruleobj"));
						udpateDObj.set("usergroup", Long.valueOf(updateMap.get("usergroup")));
						forSaveUpdateObj.add(udpateDObj);
					}
					SaveServiceHelper.save(
							forSaveUpdateObj.toArray(new DynamicObject[forSaveUpdateObj.size()]));
					updateFlag = true;
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}

		if (insertFlag || updateFlag || (forDeleteIds != null && !forDeleteIds.isEmpty())) {
			// 清除操作对象缓存
			CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
			// 清除操作缓存
			CacheMrg.clearCache(CacheMrg.getType4OperationRule());
		}

	}

	/**
	 * Writes one permission log row describing a save, with the before and after images.
	 * selectAppId only feeds the affected-user description, while the row's app_id is resolved
	 * separately from the form and the view's app id.
	 */
	private void oprEvent2PermLog(String op,String opbtn,String selectAppId, String opItemId, String opItemName, String preData, String afterData,
			PermLogBusiType permLogBusiType) {
		try {
			String formNum = "perm_exceptuser_edit";
			String appId = AppHelper.getCurAppId(formNum,
					this.getOption().getVariableValue("appIdFromView"));
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			// A null business type leaves both business fields empty instead of failing.
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.OperationRuleExcUserEditPlugin.oprEvent2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);
			map.put("op_desc", kd.bos.permission.log.helper.ConstantsHelper.getOprAffectUserDesc(selectAppId, permLogBusiType));
			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);
			// The row list always holds exactly one entry, tagged with the permission log type.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Swallowing the exception keeps a logging failure from affecting the saved data or
			// the operation result.
			logger.warn("OperationRuleExcUserEditPlugin.oprEvent2PermLog error, opItemId:{}, opItemName:{}",opItemId, opItemName,e);
		}
	}

}
