/*
 * Checks, on save, that each business-partner user's org falls within the orgs the current
 * administrator is in charge of. An administrator with all-org permission, or with an empty org
 * list, skips the check entirely. An out-of-scope org is still accepted when the row's linked user
 * is one of the administrator's extra users. Otherwise an error naming the org is added for that
 * row.
 */
package kd.bos.permission.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description 保存校验：部门是否在管理员的管理范围内
 * 
 */
public class BizPartnerUserSaveOrgValidator extends AbstractValidator {

    private static final String ENTITY_NAME = "bos-permission-opplugin";

    @Override
    public void validate() {
        Long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
        
        // 获取管理员配置的额外用户
        List<Long> extralUserIds = PermissionServiceHelper.getAdminExtraUser(userId);

        // 有所有权限，不需要校验
        if (result.hasAllOrgPerm()) {
            return;
        }

        // 取出当前用户有权限的部门
        List<Long> orgIds = result.getHasPermOrgs();
        // 校验部门是否在该部门下
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            orgValidate(dataEntity, orgIds, extralUserIds);
        }
    }

    private void orgValidate(ExtendedDataEntity dataEntity, List<Long> orgIds, List<Long> extralUserIds) {
        DynamicObject partnerUser = dataEntity.getDataEntity();
        DynamicObject org = partnerUser.getDynamicObject("org");
        // A row with no org is always accepted.
        if (org == null) {
            return;
        }
        Long orgId = org.getLong("id");
        if (!orgIds.contains(orgId)) {
            // 判断人员是否为管理员配置的额外用户
            DynamicObject user = partnerUser.getDynamicObject("user");
            // If there is no linked user, the id is null and the row can only pass by having its
            // org in scope.
            Long userId = user != null ? user.getLong("id") : null;
            if (extralUserIds.contains(userId)) {
                return;
            }
            addErrorMessage(dataEntity,
                ResManager.getKDString("BizPartnerUserSaveOrgValidator_0", ENTITY_NAME, org.getString("name")));
        }
    }
}
