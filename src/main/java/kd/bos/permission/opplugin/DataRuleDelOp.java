/*
 * Handles deletion of data rules. It registers DataRuleDelValidator and publishes a list of entity
 * numbers in the option variable ignorerefentityids. Before the transaction it takes a snapshot of
 * each rule for the permission log. After the transaction it clears the data-rule cache and writes
 * one log row per rule through DataRuleOpUtil.drEvent2PermLogList. The two hooks share five
 * parallel instance lists, which are filled only when permission logging is on.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;

/**
 * 删除数据规则
 */
public class DataRuleDelOp extends AbstractOperationServicePlugIn {
	
	// 删除时忽略关联数据检查的实体
	private static final String[] PERM_IGNOREREFENTITYIDS = {
			"perm_userdatarules",
			"perm_roledatarules",
			"perm_datarules",
			"perm_datarule",
			"perm_userovralldr",
			"perm_roledatarule",
			"perm_roledatarule_prop",
			"perm_userdatarule",
			"perm_userdatarule_prop",
			"perm_log_diff_newdr",
			"perm_log_diff_dimnewdr",
			"perm_log_diff_newdrprop",
            "perm_log_diff_dimnewdrp"
	};

	/**
	 * Always dr_del for this operation, set in the before hook.
	 */
	private PermLogBusiType permLogBusiType = null;

	/**
	 * Rule ids in the iteration order of DrHelper.getDataRuleMap; every other list is indexed the
	 * same way.
	 */
	private List<Long> dataRuleIdList = null;
	
	private List<String> dataRuleNumberList = null;
	
	private List<String> dataRuleNameList = null;
	
	private List<String> dataRuleEntityNumList = null;
	
	/**
	 * Images of each rule taken while it still exists, used as pre_data in the log rows.
	 */
	private List<String> preDataList = null;
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		
		// FormHelper.getIgnoreRefEntNumSet turns the fixed id array into a set, which is joined
		// with commas because the option variable holds one string; a set of a and b becomes "a,b"
		// in set order.
		Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
		// Stored on the operation option, where other code of this operation can read it by the
		// name ignorerefentityids.
		this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
		e.getValidators().add(new DataRuleDelValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntArr = e.getDataEntities();
		// An empty selection leaves all lists null and skips the snapshot.
		if (dataEntArr.length == 0) {
			return;
		}

		if (PermCommonUtil.isEnablePermLog()) {
			String langStr = RequestContext.get().getLang().name();

			// Delete logs under the single busi type dr_del, whatever the operation key is.
			permLogBusiType = PermLogService.getPermLogBusiType("dr_del");

			Object[] dataRuleIdArr = new Object[dataEntArr.length];
			for (int i = 0; i < dataEntArr.length; i++) {
				dataRuleIdArr[i] = dataEntArr[i].getPkValue();
			}

			int size = dataRuleIdArr.length;
			dataRuleIdList = new ArrayList<Long>(size);
			dataRuleNumberList = new ArrayList<String>(size);
			dataRuleNameList = new ArrayList<String>(size);
			dataRuleEntityNumList = new ArrayList<String>(size);
			preDataList = new ArrayList<String>(size);

			// Primary keys are cast to Long, so a key of any other type throws ClassCastException
			// here.
			List<Long> drIdList = Stream.of(dataRuleIdArr).map(x -> (Long)x).collect(Collectors.toList());
			Map<Long, Map<String, Object>> dataRuleMap = DrHelper.getDataRuleMap(drIdList);
			// Ids missing from the returned map get no entry, and all five lists are filled in one
			// pass, so they keep equal length.
			for (Map.Entry<Long, Map<String, Object>> map : dataRuleMap.entrySet()) {
				Long key = map.getKey();
				Map<String, Object> value = map.getValue();

				dataRuleIdList.add(key);
				dataRuleNumberList.add((String) value.get("fnumber"));
				dataRuleNameList.add((String) value.get("fname"));
				String fentitynum = (String) value.get("fentitynum");
				dataRuleEntityNumList.add(fentitynum);
				// Taken before the transaction, so the image records the rule as it was before the
				// delete.
				preDataList.add(DrLogHelper.drEventImage(key, langStr, false, fentitynum));
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 清除缓存
		DataRuleCache.removeAllCache();

        // The cache is cleared above in every case; log rows need a non-empty successPkIds and
        // logging turned on.
        OperationResult operationResult = getOperationResult();
	    if (null != operationResult) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (null != successPkIds && !successPkIds.isEmpty() && PermCommonUtil.isEnablePermLog()) {
				String langStr = RequestContext.get().getLang().name();

				int size = dataRuleIdList.size();
				List<String> afterDataList = new ArrayList<String>(size);
				for (int i = 0; i < size; i++) {
					// Built after the transaction with the true flag, so for each rule it reflects
					// the state left by the delete.
					afterDataList.add(DrLogHelper.drEventImage(dataRuleIdList.get(i), langStr, true, dataRuleEntityNumList.get(i)));
				}
				
				String opKey = e.getOperationKey();
				// The delete button constant from ConstantsHelper fills the opbtn column of every
				// row.
				String opbtn = ConstantsHelper.getDel();
            	String appIdFromView = getOption().getVariableValue("currbizappid", null);
				// Every captured rule gets a row, not only those in successPkIds; the success list
				// only decides whether any logging happens.
				DataRuleOpUtil.drEvent2PermLogList(opKey, opbtn, dataRuleIdList, dataRuleNumberList, dataRuleNameList, preDataList, afterDataList, permLogBusiType, appIdFromView);
			}
	    }
	}

}
