/*
 * Shared permission check for deleting any admin-group assignment; the app, business-unit,
 * function-permission, additional-user and org delete validators all delegate here. The checks run
 * in a fixed order and the first failure is returned. So a non-admin gets the admin message even
 * when the group is also missing. Unlike the save check, it does not look at the assignment's
 * scope.
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrpBase;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;

/**
 * 管理员分组分配数据删除的公共校验：与保存校验相同的权限规则（不校验分配范围）
 */
final class AdmGrpDelCheckHelper {

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private AdmGrpDelCheckHelper() {
    }

    /**
     * 当前用户须为管理员；分配数据所属分组须存在、属于启用的控制策略，且在当前用户可保存权限的分组内
     */
    static PermResult check(DelCheckAdmGrpReq req, AdmGrpBase cur) {
        if (!req.isCurUserIsAdmin()) {
            return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin"));
        }
        long grpId = cur.getAdminGroupId();
        // An ID of 0 means the assignment carries no group, so the scheme and permission checks
        // would have nothing to compare.
        if (grpId == 0L) {
            return PermResult.fail(ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin"));
        }
        String grpName = cur.getAdminGroupName();
        if (!Objects.equals(req.getCurEnableSchemeId(), cur.getAdminScheme())) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin"), grpName));
        }
        Set<String> canOperAdmGroupIdSet = req.getCanOperAdmGroupIdSet();
        // A null or empty set denies every group; the set holds string IDs, so the long group ID
        // is converted before the lookup.
        if (CollectionUtils.isEmpty(canOperAdmGroupIdSet) || !canOperAdmGroupIdSet.contains(String.valueOf(grpId))) {
            return PermResult.fail(String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), grpName));
        }
        return PermResult.ok();
    }
}
