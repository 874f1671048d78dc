/*
 * After a save operation runs, applies edits to the director records of one operation rule object.
 * It deletes the records whose ids arrive as a JSON list in the "oldPkIds" option variable, then
 * builds and saves new perm_director objects from the JSON list in "forSaveObjs". When anything
 * was deleted or saved, both operation-rule caches are cleared. If permission logging is enabled,
 * a before image is taken ahead of the changes and an after image after them, and both go to
 * oprEvent2PermLog as a single PERM log entry.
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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

public class OperationRuleDirectorEditSaveOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(OperationRuleDirectorEditSaveOp.class);

	// 保存操作后
	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		// 操作动作参数
		final String PROP_OPRULEOBJ = "operationruleobj";
		final String PROP_DIRECTOR = "director";
		final String PROP_ORG = "org";

		OperateOption option = this.getOption();
		// The rule object id from the client is resolved by getOpr into the rule id, app id,
		// entity type and rule name that the logging calls below need.
		final String opRuleObjId = option.getVariableValue("opRuleObjId");
		OperationResult opResult = getOperationResult();

		// 为需要写入日志的内容准备参数
		String langStr = RequestContext.get().getLang().name();
		Map<String, Object> oprObjMap = OprLogHelper.getOpr(opRuleObjId, langStr);

		// With no matching rule object the method returns before any delete or save, so the
		// director records stay untouched.
		if (CollectionUtils.isEmpty(oprObjMap)) {
			return;
		}
		String opRuleId = (String)oprObjMap.get("foperationruleid");
		String appId = (String)oprObjMap.get("fbizappid");
		String entityNum = (String)oprObjMap.get("fentitytypeid");
		String opRuleName = (String)oprObjMap.get("oprrulename");

		PermLogBusiType permLogBusiType = null;
		String preData = "";
		// The flag is read once so that the before and after images are either both taken or both
		// skipped; when it is off, permLogBusiType stays null.
		boolean enablePermLog = PermCommonUtil.isEnablePermLog();
		if(enablePermLog) {
			permLogBusiType = PermLogService.getPermLogBusiType("opr_director");
		}
		// The before image must be captured before the delete and save below, or pre_data would
		// already show the new state.
		if(enablePermLog) {
			// 获取更新前数据镜像
			preData = OprLogHelper.oprEventImage(opRuleId, langStr, false, permLogBusiType, appId, entityNum, null);
		}
		// 获取对象type
		final MainEntityType met = EntityMetadataCache.getDataEntityType("perm_director");

		final String PROP_OLDPKIDS = "oldPkIds";
		List<String> forDeleteIds = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Any exception while reading or parsing this value fails the operation and returns
			// before anything is deleted or saved.
			forDeleteIds = mapper.readValue(option.getVariableValue(PROP_OLDPKIDS), new TypeReference<List<String>>() {});// - 要删除的ID集
		} catch (Exception e1) {
			logger.error(e1);
			opResult.setSuccess(false);
			opResult.setMessage("forDeleteIds initial error.");
			return;
		}

		boolean hasDel = false;
		// Delete only when there are ids; hasDel records that a change happened so the caches get
		// cleared even if nothing is saved.
		if (forDeleteIds != null && forDeleteIds.size() != 0) {
			DeleteServiceHelper.delete(met, forDeleteIds.toArray());
			hasDel = true;
		}

		final String PROP_FORSAVEOBJS = "forSaveObjs";
		List<DynamicObject> listForSaveObj = new ArrayList<DynamicObject>();
		List<Map<String, String>> forSaveObjsFromOpt = null;// - 要更新（新增）的数据
		try {
			// The empty default means an absent variable yields no new objects rather than a parse
			// error.
			String forSaveObjsStr = option.getVariableValue(PROP_FORSAVEOBJS, "");
			if (StringUtils.isNotEmpty(forSaveObjsStr)) {
				ObjectMapper mapper = new ObjectMapper();
				forSaveObjsFromOpt = mapper.readValue(forSaveObjsStr, new TypeReference<List<Map<String, String>>>() {});
				for (int i = 0; i < forSaveObjsFromOpt.size(); i++) {
					Map<String, String> map = forSaveObjsFromOpt.get(i);
					DynamicObject forSaveObj = BusinessDataServiceHelper.newDynamicObject("perm_director");
					forSaveObj.set(PROP_OPRULEOBJ, map.get(PROP_OPRULEOBJ));
					forSaveObj.set(PROP_DIRECTOR, map.get(PROP_DIRECTOR));
					// Each map must carry operationruleobj, director and org. A missing or
					// non-numeric org makes Long.valueOf throw, which reports "forSaveObjs initial
					// error."; by then the deletions above have already been issued.
					forSaveObj.set(PROP_ORG, Long.valueOf(map.get(PROP_ORG)));
					listForSaveObj.add(forSaveObj);
				}
			}
		} catch (Exception e1) {
			logger.error(e1);
			opResult.setSuccess(false);
			opResult.setMessage("forSaveObjs initial error.");
			return;
		}

		boolean needSave = false;
		DynamicObject[] forSaveObjs = listForSaveObj.toArray(new DynamicObject[listForSaveObj.size()]);
		// Save only when at least one object was built from the JSON.
		if ((forSaveObjs != null) && (forSaveObjs.length != 0)) {
			needSave = true;
			SaveServiceHelper.save(forSaveObjs);
		}
		// Either change is enough to clear both caches, so a delete-only edit such as removing one
		// director still clears them.
		if ((hasDel) || (needSave)) {
			CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
			CacheMrg.clearCache(CacheMrg.getType4OperationRule());
		}

		if(enablePermLog) {
			// 获取更新后数据镜像
			String afterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, permLogBusiType, appId, entityNum, preData);
			String opbtn = ConstantsHelper.getSave();
			// The rule id, not the rule object id, is logged as the operated item.
			oprEvent2PermLog("btnok", opbtn, appId, opRuleId, opRuleName, preData, afterData, permLogBusiType);
		}
	}

	/**
	 * Builds one log row for the perm_director_edit form, takes the app from getCurAppId with the
	 * "appIdFromView" option and the cloud from that app's meta info, and writes it with
	 * BDLogHelper. The rule's own app, selectAppId, is used only for op_desc. A null
	 * permLogBusiType gives empty busi_from and busi_type values. Any exception is logged as a
	 * warning and swallowed, so a logging failure never changes the save result.
	 */
	private void oprEvent2PermLog(String op, String opbtn, String selectAppId, String opItemId, String opItemName, String preData, String afterData, PermLogBusiType permLogBusiType) {
		try {
			String formNum = "perm_director_edit";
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
			map.put("interface_method", "kd.bos.permission.formplugin.OperationRuleDirectorEditPlugin.oprEvent2PermLog");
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
			// The exception is passed last, after the values for the two
			// placeholders.
			logger.warn("OperationRuleDirectorEditPlugin.oprEvent2PermLog error, opItemId:{}, opItemName:{}", opItemId, opItemName, e);
		}
	}

}
