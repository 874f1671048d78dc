/*
 * Handles the disable and enable operations on data rules: before the transaction it takes a
 * snapshot of each selected rule for the permission log, and after the transaction it clears the
 * data-rule cache and writes one log row per rule. The two hooks share state through instance
 * fields. beforeExecuteOperationTransaction fills five parallel lists, and
 * afterExecuteOperationTransaction reads them by index to build after-images and passes everything
 * to DataRuleOpUtil.drEvent2PermLogList. Snapshots are taken only when
 * PermCommonUtil.isEnablePermLog() returns true.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;

/**
 * 禁用/启用 数据规则
 */
public class DataRuleAbleOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(DataRuleAbleOp.class);
	
	/**
	 * Chosen in the before hook from the operation key and reused unchanged when the log rows are
	 * written.
	 */
	private PermLogBusiType permLogBusiType = null;

	/**
	 * Ids of the rules returned by DrHelper.getDataRuleMap; index i here matches index i in the
	 * number, name, entity and pre-image lists.
	 */
	private List<Long> dataRuleIdList = null;

	private List<String> dataRuleNumberList = null;

	private List<String> dataRuleNameList = null;

	private List<String> dataRuleEntityNumList = null;
	
	/**
	 * Before-images built with the false flag of DrLogHelper.drEventImage, later paired with
	 * after-images built with true.
	 */
	private List<String> preDataList = null;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the entity field to the keys loaded for the operation's data entities.
		e.getFieldKeys().add("entity");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntArr = e.getDataEntities();
		// With nothing selected, the lists stay null and no snapshot is taken.
		if (dataEntArr.length == 0) {
			return;
		}

		if (PermCommonUtil.isEnablePermLog()) {
			String langStr = RequestContext.get().getLang().name();
			
			String operateKey = e.getOperationKey();
			// Any key other than "disable" is logged as an enable, so "enable" maps to dr_enable.
			permLogBusiType = "disable".equals(operateKey) ? PermLogService.getPermLogBusiType("dr_disable") : PermLogService.getPermLogBusiType("dr_enable");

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
			// The lists follow the map's iteration order, not the order of dataEntArr, and ids
			// absent from the map get no entry; all five lists grow in the same pass, so they
			// always have equal length.
			for (Map.Entry<Long, Map<String, Object>> map : dataRuleMap.entrySet()) {
				Long key = map.getKey();
				Map<String, Object> value = map.getValue();

				dataRuleIdList.add(key);
				dataRuleNumberList.add((String) value.get("fnumber"));
				dataRuleNameList.add((String) value.get("fname"));
				String fentitynum = (String) value.get("fentitynum");
				dataRuleEntityNumList.add(fentitynum);
				preDataList.add(DrLogHelper.drEventImage(key, langStr, false, fentitynum));
			}
		
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 清除缓存
		DataRuleCache.removeAllCache();

        // The cache is cleared above whatever the outcome; log rows are written only when at least
        // one primary key succeeded and logging is on.
        OperationResult operationResult = getOperationResult();
	    if (null != operationResult) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (null != successPkIds && !successPkIds.isEmpty() && PermCommonUtil.isEnablePermLog()) {
				String langStr = RequestContext.get().getLang().name();

				// Each after-image reuses the id and entity number stored at the same index, so
				// afterDataList lines up with preDataList.
				int size = dataRuleIdList.size();
				List<String> afterDataList = new ArrayList<String>(size);
				for (int i = 0; i < size; i++) {
					afterDataList.add(DrLogHelper.drEventImage(dataRuleIdList.get(i), langStr, true, dataRuleEntityNumList.get(i)));
				}
				
				String opKey = e.getOperationKey();
				String opbtn = "disable".equals(opKey) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable();
            	// App id comes from the option variable currbizappid, null when it is not set.
            	String appIdFromView = getOption().getVariableValue("currbizappid", null);
				DataRuleOpUtil.drEvent2PermLogList(opKey, opbtn, dataRuleIdList, dataRuleNumberList, dataRuleNameList, preDataList, afterDataList, permLogBusiType, appIdFromView);
			}
	    }
	}
}
