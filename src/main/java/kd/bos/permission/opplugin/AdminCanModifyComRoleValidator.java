/*
 * Validator for changes to common roles. It first rejects every row when the current user is not
 * an admin. Otherwise it maps each row's role id to the admin group that owns it, and flags rows
 * whose group is outside the groups the user may operate.
 */
package kd.bos.permission.opplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 通用角色修改控制：非管理员不能修改通用角色；角色所属的管理员分组须在当前用户可操作的分组内
 */
public class AdminCanModifyComRoleValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前用户不是管理员，不能修改通用角色。",
                        "AdminCanModifyComRoleValidator_0", SYSTEM_TYPE));
            }
            return;
        }
        // Rows with an empty role id are skipped and get no check. If two rows carry the same id,
        // the later row receives any error.
        Map<String, ExtendedDataEntity> roleIdAndObjMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String roleId = (String) dataEntity.getBillPkId();
            if (!StringUtils.isEmpty(roleId)) {
                roleIdAndObjMap.put(roleId, dataEntity);
            }
        }
        Map<String, String> roleOwnerAdmGrpMap = PermRoleHelper.getRoleOwnerAdmGrpMap(roleIdAndObjMap.keySet());
        // Roles with no recorded owning group are absent from this map, so they pass. An empty map
        // ends the check.
        if (roleOwnerAdmGrpMap.isEmpty()) {
            return;
        }
        // Fetched only after the owner lookup finds something, so the group query is skipped when
        // no role has an owner.
        Set<String> canOperAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(userId, false, "1");
        for (Map.Entry<String, String> entry : roleOwnerAdmGrpMap.entrySet()) {
            if (!canOperAdmGroupIdSet.contains(entry.getValue())) {
                addErrorMessage(roleIdAndObjMap.get(entry.getKey()), ResManager.loadKDString(
                        "该通用角色所属的管理员分组不在当前用户可操作的范围内，不能修改。", "AdminCanModifyComRoleValidator_1", SYSTEM_TYPE));
            }
        }
    }
}
