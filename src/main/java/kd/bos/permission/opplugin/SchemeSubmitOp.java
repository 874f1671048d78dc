/*
 * Checks each submitted encryption scheme before the save transaction begins. For each row it
 * builds a scheme model, asks the encryption scheme service for a scheme key, derives a work key
 * and runs a trial encryption. Rows that pass get the key written into scheme_key, and rows that
 * fail get an error entry on the operation result. setSchemeKey sorts every row into a success
 * list or an error list, and beginOperationTransaction acts on those lists once all rows have been
 * seen.
 */
package kd.bos.permission.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

public class SchemeSubmitOp extends AbstractOperationServicePlugIn {

	private static final Log LOG = LogFactory.getLog(SchemeSubmitOp.class);

	/**
	 * Resource project name passed with every localized message key in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-opplugin";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// With no rows there is nothing to check, so the operation continues unchanged.
		if (dataEntities == null || dataEntities.length <= 0) {
			return;
		}
		// One service instance is looked up per call and shared by every row.
		EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		List<DynamicObject> errorDataEntities = new ArrayList<>(dataEntities.length);
		List<DynamicObject> successDataEntities = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			setSchemeKey(errorDataEntities, successDataEntities, dataEntity, service);
		}
		// A single failing row cancels the whole operation and marks the result unsuccessful. The
		// data entities are then narrowed to the rows that passed, and each of those already has
		// scheme_key set.
		if (!errorDataEntities.isEmpty()) {
			e.setCancelOperation(true);
			this.getOperationResult().setSuccess(false);
			e.setDataEntities(successDataEntities.toArray(new DynamicObject[0]));
		}
	}

	private OperateErrorInfo createOperateErrorInfo(Object pkId, String errorMsg) {
		OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pkId);
		info.setMessage(errorMsg);
		return info;
	}

	/**
	 * Never throws: any exception from parsing, the service or the result check is logged, and the
	 * row goes to the error list, so one bad row does not stop the others from being checked.
	 */
	private void setSchemeKey(List<DynamicObject> errorDataEntities, List<DynamicObject> successDataEntities,
			DynamicObject dataEntity, EncryptSchemeService service) {
		try {
			EncryptionScheme scheme = getScheme(dataEntity);
			String schemeKey = service.getSchemeKey(scheme);
			// A blank key means the service supplied none, and the row fails with the generic
			// message that points to the log.
			if (StringUtils.isBlank(schemeKey)) {
				setErrorMsg(errorDataEntities, dataEntity);
				return;
			}
			long schemeId = dataEntity.getLong("id");
			String length = dataEntity.getString("length");
			String algorithm = dataEntity.getString("algorithm");
			String version = dataEntity.getString("current_version");
			String workKey = service.getWorkKey(schemeId, version, schemeKey);
			// Trial encryption of a fixed localized sample text with the row's algorithm and key
			// length. Only the result's success flag decides the outcome, and the full result is
			// written to the debug log.
			JSONObject supportResult = service.encrypt(workKey, algorithm, Integer.parseInt(length),
					ResManager.loadKDString("数据测试", "SchemeSubmitOp_0", SYSTEM_TYPE));
			LOG.debug(String.format(
					ResManager.loadKDString("加密方案提交测试结果：%1$s", "SchemeSubmitOp_4", SYSTEM_TYPE),
					JSON.toJSONString(supportResult)));
			// If the success entry is missing, getBoolean returns null and unboxing throws, which
			// the catch block turns into the generic error.
			boolean isSupport = supportResult.getBoolean("success");
			if (!isSupport) {
				// For example, length "256" with algorithm "AES" gives a message saying a
				// 256-length AES key is not supported in the current environment.
				String errorMsg = String.format(
						ResManager.loadKDString("提交失败，当前环境暂不支持密钥长度为%1$s的[%2$s]加密算法。", "SchemeSubmitOp_1",
								SYSTEM_TYPE),
						length, algorithm);
				setErrorMsg(errorDataEntities, dataEntity, errorMsg);
				return;
			}
			// Only a fully verified row gets its key stored and joins the success list.
			dataEntity.set("scheme_key", schemeKey);
			successDataEntities.add(dataEntity);
		} catch (Exception ex) {
			LOG.error(String.format(
					ResManager.loadKDString("加密方案id失败，原因：%1$s", "SchemeSubmitOp_3", SYSTEM_TYPE),
					ExceptionUtils.getExceptionStackTraceMessage(ex)));
			setErrorMsg(errorDataEntities, dataEntity);
		}
	}

	private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity) {
		String errorMsg = ResManager.loadKDString("提交失败，请检查日志。", "SchemeSubmitOp_2", SYSTEM_TYPE);
		setErrorMsg(errorDataEntities, dataEntity, errorMsg);
	}

	/**
	 * Adds an error keyed by the row's primary key to the shared operation result and lists the
	 * row as failed, which is what later triggers cancellation.
	 */
	private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity, String errorMsg) {
		OperateErrorInfo info = createOperateErrorInfo(dataEntity.getPkValue(), errorMsg);
		this.getOperationResult().addErrorInfo(info);
		errorDataEntities.add(dataEntity);
	}

	/**
	 * Copies the row into the model the service expects. A length that is not a decimal integer
	 * makes parseInt throw, and setSchemeKey catches that.
	 */
	private EncryptionScheme getScheme(DynamicObject dataEntity) {
		EncryptionScheme scheme = new EncryptionScheme();
		scheme.setPkId(dataEntity.getLong("id"));
		scheme.setNumber(dataEntity.getString("number"));
		scheme.setName(dataEntity.getString("name"));
		scheme.setAlgorithm(dataEntity.getString("algorithm"));
		scheme.setLength(Integer.parseInt(dataEntity.getString("length")));
		scheme.setSource(dataEntity.getString("source"));
		scheme.setTrustDataKey(dataEntity.getString("trust_data_key_tag"));
		return scheme;
	}
}
