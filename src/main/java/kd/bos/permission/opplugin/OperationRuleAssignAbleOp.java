/*
 * After the operation transaction, sets the enabled flag on perm_operationruleobj records, which
 * bind an operation rule to an entity type and a business app, and creates missing bindings when
 * enabling. Inputs arrive as option variables: a JSON map from entity number to app ids, the rule
 * id, an optional single object id and an enable flag. Existing objects are loaded and flipped,
 * and each matched entity/app pair is struck from a working copy built by copyEntityAppMap.
 * addNewOperationRuleObj turns what remains into new objects, and saveOperationRuleObj saves
 * everything in one save operation, copying a failure onto this operation's result.
 */
package kd.bos.permission.opplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

public class OperationRuleAssignAbleOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(OperationRuleAssignAbleOp.class);

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		OperateOption option = this.getOption();
		OperationResult opResult = this.getOperationResult();
		Map<String, List<String>> entityAppMap = null;

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// A JSON parse failure is only logged; entityAppMap stays null, and the method then
			// reports failure with the "can't be null" message.
			entityAppMap = objectMapper.readValue(option.getVariableValue("entityAppMap"), new TypeReference<Map<String, List<String>>>() {
			});
		} catch (Exception ex) {
			logger.error(ex);
		}

		if (entityAppMap != null && !entityAppMap.isEmpty()) {
			String opRuleId = option.getVariableValue("opRuleId");
			String opObjId = option.getVariableValue("opObjId");
			boolean enable = Boolean.parseBoolean(option.getVariableValue("enable"));
			List<DynamicObject> objList = new ArrayList(entityAppMap.size());
			Set<String> allAppIds = new HashSet(entityAppMap.size());
			// Entity type records are loaded using the map keys as primary keys, then indexed by
			// their "number" field, which is the key that copyEntityAppMap and
			// addNewOperationRuleObj later look them up by.
			DynamicObject[] entityObjectArr = BusinessDataServiceHelper.load(entityAppMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bos_objecttype"));
			Map<Object, DynamicObject> entityObjectMap = new HashMap(8);
			if (null != entityObjectArr && entityObjectArr.length > 0) {
				for (DynamicObject dyn : entityObjectArr) {
					entityObjectMap.put(dyn.get("number"), dyn);
				}
			}

			Map<String, List<String>> tempEntityAppMap = new HashMap(entityAppMap.size());
			// count is the total number of entity/app pairs after defaulting and is used to
			// pre-generate ids; for example {"A":["x","y"],"B":[]} gives 3 once B falls back to
			// its own app.
			int count = this.copyEntityAppMap(entityAppMap, tempEntityAppMap, allAppIds, entityObjectMap);
			Set<String> entityNumbers = tempEntityAppMap.keySet();
			// Without opObjId, every object of the rule for the listed entities is affected; with
			// one, only that object is loaded, regardless of the rule id and the entity list.
			boolean batchSave = StringUtils.isEmpty(opObjId);
			QFilter filter;
			if (batchSave) {
				filter = new QFilter("operationrule", "=", opRuleId);
				filter = filter.and(new QFilter("entitytype", "in", entityNumbers));
			} else {
				filter = new QFilter("id", "=", opObjId);
			}

			QFilter[] filters = new QFilter[]{filter};
			Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("perm_operationruleobj", filters);

			// Every loaded object gets the new flag, even one whose entity is not in the map.
			// Pairs that already exist are then removed from the working copy so they are not
			// created again, and an entity whose list empties is dropped; for example
			// {"A":["x","y"]} with an existing A/x object leaves {"A":["y"]}.
			for (Map.Entry<Object, DynamicObject> objEntry : objMap.entrySet()) {
				DynamicObject obj = objEntry.getValue();
				obj.set("objenabled", enable);
				objList.add(obj);
				String entity = obj.getString("entitytype_id");
				List<String> appIds = tempEntityAppMap.get(entity);
				if (appIds == null) {
					tempEntityAppMap.remove(entity);
					continue;
				}

				appIds.remove(obj.getString("bizapp_id"));
				if (appIds.isEmpty()) {
					tempEntityAppMap.remove(entity);
				}
			}

			// Only enabling creates missing bindings; disabling touches only objects that already
			// exist.
			if (enable) {
				this.addNewOperationRuleObj(objList, opRuleId, count, tempEntityAppMap, entityObjectMap, allAppIds);
			}

			this.saveOperationRuleObj(objList);
		} else {
			opResult.setSuccess(false);
			opResult.setMessage("entityAppMap can't be null.");
		}
	}

	private void saveOperationRuleObj(List<DynamicObject> objList) {
		if (objList.isEmpty()) {
			objList.clear();
		} else {
			OperateOption operateOption = this.getOption();
			operateOption.setVariableValue("appnumber", operateOption.getVariableValue("appIdFromView"));
			// The view's app id is copied into the "appnumber" variable of this operation's own
			// option object, so the change is also visible to any later reader of that option.
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "perm_operationruleobj", objList.toArray(new DynamicObject[0]), operateOption);
			if (operationResult == null) {
				objList.clear();
			} else {
				// A failed save marks this operation failed and carries over the message derived
				// from the save result.
				if (!operationResult.isSuccess()) {
					this.getOperationResult().setSuccess(false);
					PermResult permResult = OperationHelper.returnPermResultByOpResult(operationResult, false);
					this.getOperationResult().setMessage(permResult.getMsg());
				}

			}
		}
	}

	/**
	 * Copies each app list so that later removals leave the parsed input intact, and gathers every
	 * app id into allAppIds. A null or empty list is replaced by the entity's own "bizappid_id",
	 * or by an empty string when the entity record was not loaded. Returns the total number of
	 * pairs.
	 */
	private int copyEntityAppMap(Map<String, List<String>> entityAppMap, Map<String, List<String>> tempEntityAppMap, Set<String> allAppIds, Map<Object, DynamicObject> entityObjectMap) {
		int count = 0;

		for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet()) {
			List<String> appIds = entry.getValue();
			if (appIds == null) {
				appIds = new ArrayList<>();
			} else {
				appIds = new ArrayList<>(appIds);
			}

			if (appIds.isEmpty()) {
				DynamicObject entityObj = entityObjectMap.get(entry.getKey());
				String appId = "";
				if (entityObj != null) {
					appId = entityObj.getString("bizappid_id");
				}

				appIds.add(appId);
			}

			allAppIds.addAll(appIds);
			count += appIds.size();
			tempEntityAppMap.put(entry.getKey(), appIds);
		}

		return count;
	}

	private void addNewOperationRuleObj(List<DynamicObject> objList, String opRuleId, int count, Map<String, List<String>> tempEntityAppMap, Map<Object, DynamicObject> entityObjectMap, Set<String> allAppIds) {
		if (!tempEntityAppMap.isEmpty()) {
			int index = 0;
			ORM orm = ORM.create();
			// Ids for all count pairs are generated in one call. Pairs removed earlier leave some
			// of them unused, and the per-object fallback below covers the case where they run
			// out.
			String[] ids = orm.genStringIds("perm_operationruleobj", count);
			DynamicObject ruleObj = BusinessDataServiceHelper.loadSingleFromCache(opRuleId, "perm_operationrule");
			DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("perm_operationruleobj").getDynamicObjectType();
			Map<Object, DynamicObject> appObjMap = null;

			for (Map.Entry<String, List<String>> entry : tempEntityAppMap.entrySet()) {
				List<String> appIds = entry.getValue();
				if (CollectionUtils.isEmpty(appIds)) {
					continue;
				}

				String entity = entry.getKey();
				DynamicObject entityTypeObj = entityObjectMap.get(entity);

				for (String appId : appIds) {
					// use a pre-generated id while available, otherwise generate a new one
					String id = ids.length > index ? ids[index++] : orm.genStringId("perm_operationruleobj");
					DynamicObject opObj = new DynamicObject(dynamicObjectType, id);
					objList.add(opObj);
					opObj.set("id", id);
					opObj.set("operationrule", ruleObj);
					opObj.set("entitytype", entityTypeObj);
					opObj.set("objenabled", Boolean.TRUE);
					// The app records are loaded once, lazily, for every id in allAppIds,
					// including apps whose pairs already existed.
					if (appObjMap == null) {
						appObjMap = BusinessDataServiceHelper.loadFromCache(allAppIds.toArray(), "bos_devportal_bizapp");
					}

					// bizapp gets whatever the loaded map holds for this app id, which is null for
					// an id with no loaded record, such as the empty-string default.
					opObj.set("bizapp", appObjMap.get(appId));
				}
			}
		}
	}
}
