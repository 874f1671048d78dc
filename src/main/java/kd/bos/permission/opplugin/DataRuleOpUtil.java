/*
 * Static helpers shared by the data-rule operation plugins. One path finds the users affected by a
 * data rule: it queries the roles that hold the rule and expands those roles to users. The other
 * path builds permission-log rows and hands them to BDLogHelper.addBDLog. getInfluencedRoles
 * chooses between the role/data-rule tables and the data-rules-set tables according to
 * PermCommonUtil.hasEnableRoleDataRuleNewModel(). ready2PermLog writes one row for a save, and
 * drEvent2PermLogList writes one row per rule for list operations. Each catches exceptions around
 * the log write and turns them into a warning.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.util.PermLogUtil;

public class DataRuleOpUtil {
	
	private static final Log logger = LogFactory.getLog(DataRuleOpUtil.class);
	/**
	 * 查找通过角色关联某一数据规则的所有用户
	 * 
	 * @param userEnableProperty true 只看启用的数据规则，false 看所有数据规则
	 */
	public static List<Long> getInfluencedUser(Long dataRuleId, boolean userEnableProperty) {
		// Role ids come back as strings and are passed unchanged to
		// PermCommonUtil.getInfluencedUserByRole.
		List<String> roleIds = getInfluencedRoles(dataRuleId, userEnableProperty);
		
		List<Long> userIds;
		// With no roles, the user lookup is skipped and a new empty list is returned.
		if (CollectionUtils.isEmpty(roleIds)) {
			userIds = new ArrayList<Long>(10);
		} else {
			userIds = PermCommonUtil.getInfluencedUserByRole(roleIds);
		}
		
		return userIds;
	}
	
	static List<String> getInfluencedRoles(Long dataRuleId, boolean userEnableProperty) {
		// 对于开启了角色数据权限新维度的环境，sql如下
		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
		StringBuilder sql = null;
		if (hasEnableRoleDataRuleNewModel) {
			// In the new model, roles link to a rule directly through t_perm_roledatarule and
			// t_perm_roledatarule_prop; t_perm_datarule is joined only to test fenable.
			sql = new StringBuilder();
			
			// 数据规则与角色
			sql.append("(");
			sql.append(" select distinct rdr.froleid from t_perm_roledatarule rdr ")
				.append(" inner join t_perm_datarule dr on rdr.fdataruleid = dr.fid ")
				.append(" where rdr.fdataruleid = ? ");
			
			// The enable filter is added to each union half separately. With false, disabled rules
			// still count: a disabled rule held by role R still yields R.
			if (userEnableProperty) {
				sql.append(" and dr.fenable = '1' ");
			}
			
			// 数据规则属性与角色
			sql.append(") union (");
			sql.append(" select distinct rdrp.froleid from t_perm_roledatarule_prop rdrp ")
				.append(" inner join t_perm_datarule dr on rdrp.fdataruleid = dr.fid ")
				.append(" where rdrp.fdataruleid = ? ");
			
			if (userEnableProperty) {
				sql.append(" and dr.fenable = '1' ");
			}
			
			sql.append(" ) ");
		} else {
			sql = getRoleDataRulesSql(userEnableProperty);
		}
		
		// Both SQL variants contain exactly two placeholders, one per union half, so the same id
		// is bound twice; UNION also drops role ids that appear in both halves.
		List<String> roleIds = DB.query(
				DBRoute.permission, 
				sql.toString(), 
				new Object[] { dataRuleId, dataRuleId },
				new ResultSetHandler<List<String>>(){

					@Override
					public List<String> handle(ResultSet rs) throws Exception {
						List<String> result = new ArrayList<String>(10);
						while(rs.next()) {
							// Role ids are read as strings from the first column, whatever the
							// column type.
							String roleId = rs.getString(1);
							result.add(roleId);
						}
						
						return result;
					}});
		
		return roleIds;
	}
	
	/**
	 * 此方法不再维护，用于老环境不开启角色数据规则新维度选项的场景
	 */
	@Deprecated
	private static StringBuilder getRoleDataRulesSql(boolean userEnableProperty) {
		// In the old model a role reaches a rule through t_perm_roledatarules, then the rule-set
		// entries, then t_perm_datarule_entry or t_perm_datarule_prop, and finally
		// t_perm_datarule, where the id is bound.
		StringBuilder sql = new StringBuilder();
		sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
				.append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
				.append("inner join t_perm_datarule_entry c on b.fdataruleid = c.fid ")
				.append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
				.append("where d.fid = ? ");
		
		if (userEnableProperty) {
			// Both branches write the closing parenthesis of the first half, so the enable filter
			// sits inside it before the union.
			sql.append("and d.fenable = '1') union ");
		} else {
			sql.append(") union ");
		}
		
		sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
			.append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
			.append("inner join t_perm_datarule_prop c on b.fdataruleid = c.fid ")
			.append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
			.append("where d.fid = ? ");
		
		if (userEnableProperty) {
			sql.append("and d.fenable = '1')");
		} else {
			sql.append(") ");
		}
		
		return sql;
	}

	public static void ready2PermLog(Map<String, Object> paramMap) {
		// The keys read here must match the ones the caller puts into the map. The casts run
		// before the try block, so a value of the wrong type throws to the caller.
		String operateKey = (String)paramMap.get("operateKey");
		Long dataRuleId = (Long)paramMap.get("dataRuleId");
		String opbtn = (String)paramMap.get("opbtn");
		DynamicObject dObj = (DynamicObject)paramMap.get("dObj");
		String preData = (String)paramMap.get("preData");
		PermLogBusiType permLogBusiType = (PermLogBusiType)paramMap.get("permLogBusiType");

		String appIdFromView = (String)paramMap.get("appIdFromView");
		if (PermCommonUtil.isEnablePermLog()) {
			// Number, name, entity and after-image are read outside the try block; only the app
			// lookup and the log write are guarded.
			String drNumber = dObj.getString("number");
			String drName = dObj.getLocaleString("name").getLocaleValue();

			String langStr = RequestContext.get().getLang().name();

			// The rule's entity reference must be loaded on dObj; its primary key is cast to
			// String and passed to drEventImage.
			String entityNum = (String) dObj.getDynamicObject("entity").getPkValue();
			String afterData = DrLogHelper.drEventImage(dataRuleId, langStr, true, entityNum);
			try {
				// The form number comes from the entity type of dObj, while drEvent2PermLogList
				// fixes it to perm_datarule.
				String formNum = dObj.getDataEntityType().getName();

				// The app id is resolved from the form number and the view's app id, and the cloud
				// id is then read from that app's metadata.
				String appId = AppHelper.getCurAppId(formNum, appIdFromView);
	    		
				String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

				Map<String, Object> map = new HashMap<String, Object>();

				// Each row gets a fresh log number from PermLogUtil.getPermLogFnumber.
				map.put("number", PermLogUtil.getPermLogFnumber()); 	
    			// A null busi type becomes an empty string in both busi_from and busi_type.
    			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
				map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
				map.put("cloud_id", cloudId);
				map.put("app_id", appId);
				map.put("form_identity", formNum);

    			map.put("op", operateKey);
				map.put("opbtn", opbtn);
				map.put("interface_method", "kd.bos.permission.formplugin.plugin.DataRuleEditPlugin.drEvent2PermLog");
				map.put("op_item_id", dataRuleId);
				map.put("op_item_number", drNumber);
				map.put("op_item_name", drName);
				map.put("pre_data", preData);
				map.put("after_data", afterData);

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				list.add(map);

				// The single row goes in as one BDLogInfo of the PERM log type.
				BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
				BDLogHelper.addBDLog(info);
			} catch (Exception e) {
				// The rule id and name fill the two placeholders, and the exception is passed as
				// an extra trailing argument.
				logger.warn("DataRuleEditPlugin.drEvent2PermLog error, opItemId:{}, opItemName:{}", dataRuleId, drName, e);
			}
		}
	}

	public static void drEvent2PermLogList(String op, String opbtn, List<Long> opItemIdList, List<String> opItemNumberList, List<String> opItemNameList, List<String> preDataList, List<String> afterDataList, PermLogBusiType permLogBusiType, String appIdFromView) {
		try {
			// The form number is fixed, so app and cloud ids are resolved once for the whole
			// batch.
			String formNum = "perm_datarule";

			String appId = AppHelper.getCurAppId(formNum, appIdFromView);
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

			// All five lists are read by position up to the size of opItemIdList. If any list is
			// shorter, IndexOutOfBoundsException is caught below, and no rows at all are written.
			int size = opItemIdList.size();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(size);
			for (int i = 0; i < size; i++) {
				// Ids are stored as strings here, while ready2PermLog stores the Long id as it is.
				String opItemId = String.valueOf(opItemIdList.get(i));
				String opItemNumber = opItemNumberList.get(i);
				String opItemName = opItemNameList.get(i);
				String preData = preDataList.get(i);
				String afterData = afterDataList.get(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
    			
    			map.put("number", PermLogUtil.getPermLogFnumber()); 	
    			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
    			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
    			map.put("cloud_id", cloudId);
    			map.put("app_id", appId);
    			map.put("form_identity", formNum);

    			map.put("op", op);
    			map.put("opbtn", opbtn);
    			map.put("interface_method", "kd.bos.permission.formplugin.plugin.DataRuleTreeListPlugin.drEvent2PermLogList");
    			map.put("op_item_id", opItemId);
    			map.put("op_item_number", opItemNumber);
    			map.put("op_item_name", opItemName);
    			map.put("pre_data", preData);
    			map.put("after_data", afterData);				

				list.add(map);
			}

			// One BDLogInfo carries every row, so an empty id list still sends an info with no
			// rows.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Any failure, including one in the app lookup, becomes a warning with the id and name
			// lists; nothing is rethrown.
			logger.warn("DataRuleTreeListPlugin.drEvent2PermLogList error, opItemIdList:{}, opItemNameList:{}", opItemIdList, opItemNameList, e);
		}
	}

}
