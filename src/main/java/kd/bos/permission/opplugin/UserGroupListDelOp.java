/*
 * After the delete transaction, removes data related to one user group and writes an operation log
 * entry for it. The group id and entry app come from operation option variables. The group row is
 * read first so that its number and name can go into the log text.
 */
package kd.bos.permission.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserGroupListDelOp extends AbstractOperationServicePlugIn {
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		OperateOption opt = getOption();

		// 用户组id
		Long usrGrpId = Long.valueOf(opt.getVariableValue("usrGrpId"));
		// Loaded before the related data is deleted, so the number and name below reflect the
		// group as it was. A missing or non-numeric usrGrpId makes Long.valueOf throw before
		// anything is deleted.
		DynamicObject dd = BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usrgrp");
		// 入口应用
		String appIdFromView = opt.getVariableValue("appIdFromView");

		// 删除用户组相关的数据
		UserGroupService.deleteUsrGrpRelatedData(usrGrpId);

		String number = dd.getString("number");
		String name = dd.getString("name");
		String appId = AppHelper.getCurAppId("bos_usrgrp", appIdFromView);
		MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("删除", "UserGroupListNewPlugin_15",
				SYSTEM_TYPE);
		MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("用户组：%1$s (id = %2$s, number = %3$s) 删除成功",
				"UserGroupListNewPlugin_16", SYSTEM_TYPE);
		// Fills the template in order of name, id, number; for example, a group named Sales with
		// id 100 and number G01 gives "(id = 100, number = G01)" after the name.
		String[] opDescParam = { name, String.valueOf(usrGrpId), number };
		// The same template is also formatted here in the current language, alongside the bridge
		// and parameters passed for later localization.
		String oldOpDescription = String.format(
				ResManager.loadKDString("用户组：%1$s (id = %2$s, number = %3$s) 删除成功", "UserGroupListNewPlugin_16",
						SYSTEM_TYPE),
				name, usrGrpId, number);
		String opNameZh_CN = new MultiLangEnumBridge("删除", "UserGroupListNewPlugin_15",
				SYSTEM_TYPE).getDescription();
		PermCommonUtil.addLog("", opNameZh_CN, "bos_usrgrp", number, "1", "delete", opNameLangEnumBridge,
				opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, appId);
	}
}
