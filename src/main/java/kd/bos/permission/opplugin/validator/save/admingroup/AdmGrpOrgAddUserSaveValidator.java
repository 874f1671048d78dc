/*
 * Decides whether a user may be added as an additional user of an admin group, returning the first
 * failure in the order listed on check. Which checks apply depends on the group's source. When the
 * group was not loaded from the database, the zero-ID test and the operable-group test are both
 * skipped. The scheme and duplicate checks still apply. Existing additional users are looked up by
 * group number, not by group ID.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;

/**
 * 管理员分组-附加用户保存校验
 */
public class AdmGrpOrgAddUserSaveValidator {

    /**
     * 按顺序校验：当前用户是管理员、分组存在、用户存在、分组属于启用的控制策略、
     * 分组在当前用户可保存权限的分组内（已存在的分组）、用户尚不是该分组的附加用户
     */
    public static PermResult check(SaveCheckAdmGrpReq req) {
        if (!req.isCurUserIsAdmin()) {
            return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin"));
        }
        DynamicObject curAdmGrpDyn = req.getCurAdmGrpDyn();
        boolean admGrpFromDB = req.isAdmGrpFromDB();
        Long curAdmGrpId = null == curAdmGrpDyn ? null : curAdmGrpDyn.getLong("id");
        // A zero ID counts as a missing group only when the group came from the database; a group
        // built in memory passes with any ID.
        if (null == curAdmGrpDyn || (admGrpFromDB && Objects.equals(0L, curAdmGrpId))) {
            return PermResult.fail(ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin"));
        }
        Long curUserId = req.getCurUserId();
        Map<Object, DynamicObject> userDynMap = req.getUserDynMap();
        // A missing user map and a missing user ID both lead to the same "user does not exist"
        // error.
        DynamicObject user = null == userDynMap || null == curUserId ? null : userDynMap.get(curUserId);
        if (null == user) {
            return PermResult.fail(ResManager.loadKDString("用户不存在。", "AdmGrpOrgAddUserSaveValidator_0", "bos-permission-opplugin"));
        }
        String curAdmGrpName = curAdmGrpDyn.getString("name");
        // The group's scheme is read through AdmGrpSaveValidator.getAdminschemeId and must equal
        // the enabled scheme; two nulls count as equal under Objects.equals and pass.
        if (!Objects.equals(req.getCurEnableSchemeId(), AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn))) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin"), curAdmGrpName));
        }
        Set<String> canOperAdmGroupIdSet = req.getCanOperAdmGroupIdSet();
        if (admGrpFromDB && (CollectionUtils.isEmpty(canOperAdmGroupIdSet) || !canOperAdmGroupIdSet.contains(String.valueOf(curAdmGrpId)))) {
            return PermResult.fail(String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName));
        }
        Map<String, Set<Long>> assignedMap = req.getOrgAddUserAssignedMap();
        // A null map, or a group number with no entry, means the group has no additional users
        // yet, so this check passes.
        Set<Long> assigned = null == assignedMap ? null : assignedMap.get(curAdmGrpDyn.getString("number"));
        if (null != assigned && assigned.contains(curUserId)) {
            return PermResult.fail(String.format(ResManager.loadKDString("用户“%1$s”已是管理员组“%2$s”的附加用户。",
                    "AdmGrpOrgAddUserSaveValidator_1", "bos-permission-opplugin"), user.getString("name"), curAdmGrpName));
        }
        return PermResult.ok();
    }
}
