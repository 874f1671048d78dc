/*
 * Checks, before a save, each row that grants a business unit (organization) to an admin group,
 * and attaches per-row error messages. validate first loads all referenced groups and
 * organizations in one batch. It then runs the static check on each row against the permissions
 * its parent group can assign, and groups the rows that pass by admin group. Finally it merges
 * each group's new units with those already assigned. It then walks the group's subordinate groups
 * recursively and reports any subordinate that holds a unit outside that merged range.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员组<-->业务单元 授权校验
 */
public class AdmGrpBizUnitSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AdmGrpBizUnitSaveValidator.class);

    /**
     * Never returns null: a missing variables map becomes an empty one, so later lookups simply
     * yield null.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        // 已执行过本校验时直接跳过
        Map<String, String> optionVariables = this.getOptionVariables();
        // A value of "1" means an earlier pass already validated this operation, so every row is
        // accepted without further checks.
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // The user id, admin flag, enabled scheme and operable-group set are fetched once here and
        // reused for every row in the loop below.
        long currUserId = RequestContext.get().getCurrUserId();
        // 是否是管理员
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        // 当前启用虚拟管理员
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // 用于判断 如果是编辑，当前登录用户在该管理的分级管理权限范围内
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false
                , optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        // This first pass only gathers ids, so groups and organizations are loaded in one batch
        // rather than once per row; rows with null ids are skipped here and reported in the next
        // loop.
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<Long> orgIdSet = new HashSet<>(8);
        Arrays.stream(dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
            Object orgIdObj = extendedData.getValue("org_id");
            if (null != orgIdObj) {
                orgIdSet.add((Long) orgIdObj);
            }
        });

        // 获取 用户组动态对象集合
        // 获取 组织动态对象集合
        GetBaseDataDynMapResp baseDataDynMap =
                PermCommonUtil.getBaseDataDynMap(
                        PermBuilder.of(GetBaseDataDynMapReq::new)
                                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                                .with(GetBaseDataDynMapReq::setOrgIdSet, orgIdSet)
                                .build()
                );
        // Both maps are keyed by the id objects collected above; a row whose id has no entry is
        // treated as not existing.
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> orgDynMap = baseDataDynMap.getOrgDynMap();

        // Shared scratch buffer for appendErrorInfo, which resets it on every use, so it never
        // accumulates messages across rows.
        StringBuilder errorInfo = new StringBuilder();
        // Insertion-ordered, so the range check below visits groups in the order their first
        // passing row appeared.
        Map<Long, Set<AdmGrpBizUnit>> grpWillRangeSetMap = new LinkedHashMap<>(8);
        Map<Long, String> grpIdLongNumMap = new HashMap<>(8);
        Map<Long, ExtendedDataEntity> grpIdExtendedDataEntityMap = new HashMap<>(8);
        for (ExtendedDataEntity extendedData : dataEntities) {
            try {
                // 用户组
                Object grpIdObj = extendedData.getValue("usergroup_id");
                if (null == grpIdObj) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                // The cast assumes the field holds a Long; any other type throws
                // ClassCastException, which the catch below turns into a failed save.
                Long adminGroupId = (Long) grpIdObj;
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if (null == admGrpDyn) {
                    String info = ResManager.loadKDString("管理员组不存在。",
                            "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                // 业务单元(组织)
                Object orgIdObj = extendedData.getValue("org_id");
                if (null == orgIdObj) {
                    String info = ResManager.loadKDString("组织不存在。",
                            "AdmGrpBizUnitDelValidator_1", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                // The organization is not looked up here; its absence from orgDynMap is reported
                // by check instead.
                Long orgId = (Long) orgIdObj;

                // 获取上级管理员组可分配的业务单元权限
                Long parentId = AdmGrpSaveValidator.getParentId(admGrpDyn);
                // The assignable permissions come from the parent group, not the group being
                // edited, so a group can only receive units its parent may hand out. This is one
                // service call per row, with no caching across rows in this loop.
                Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpBizUnitService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
                AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

                // 权限点校验
                PermResult checkRes = check(
                        PermBuilder.of(SaveCheckAdmGrpReq::new)
                                .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                                .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                                .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                                .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                                .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)
                                .with(SaveCheckAdmGrpReq::setCurOrgId, orgId)
                                .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                                .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                                .build()
                );
                // A failing row gets its message and is left out of the grouping, so it takes no
                // part in the subordinate range check.
                if (!checkRes.isOk()) {
                    appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
                    continue;
                }

                // 按分组抽取
                AdmGrpBizUnit one = new AdmGrpBizUnit();
                one.setOrgId(orgId);
                // Rows are collected per group; each entry carries only the org id, which is all
                // the later range comparison needs from the new rows.
                grpWillRangeSetMap.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(one);

                grpIdLongNumMap.put(adminGroupId, admGrpDyn.getString("longnumber"));

                // Only the first passing row of each group is kept, and every subordinate-range
                // error for that group is attached to that row.
                if (null == grpIdExtendedDataEntityMap.get(adminGroupId)) {
                    grpIdExtendedDataEntityMap.put(adminGroupId, extendedData);
                }
            } catch (Exception e) {
                // Any unexpected failure aborts the whole validation: the row gets the message and
                // the rethrown KDBizException stops the remaining rows from being checked.
                log.error("{}.{} error.", this.getClass()
                                .getSimpleName(), Thread.currentThread()
                                .getStackTrace()[1].getMethodName()
                        , e);
                addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(
                        ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin")
                        , e.getMessage()));
            }
        }

        if (null == dataEntities || dataEntities.length <= 0) {
            return;
        }
        // Second pass: runs once per admin group, after all rows have been checked individually.
        for (Map.Entry<Long, Set<AdmGrpBizUnit>> grpWillRangeSet : grpWillRangeSetMap.entrySet()) {
            Long admGrpId = grpWillRangeSet.getKey();
            Set<AdmGrpBizUnit> willRange = grpWillRangeSet.getValue();

            ExtendedDataEntity extendedData = grpIdExtendedDataEntityMap.get(admGrpId);
            if (null == admGrpId || null == willRange || willRange.isEmpty() || null == extendedData) {
                continue;
            }

            // 校验下级管理员组的业务单元是否超出当前管理员组的范围
            // 需要获取 已经被分配的
            Set<AdmGrpBizUnit> assigned = AdmGrpBizUnitService.getAssigned(admGrpId);
            // The new units are merged with those already assigned, so a subordinate is judged
            // against the group's full range after the save. For example, new {5} plus assigned
            // {3} gives {3, 5}.
            willRange.addAll(assigned);

            String admGrpLongNum = grpIdLongNumMap.get(admGrpId);
            // A LinkedHashSet keeps messages in discovery order and drops identical ones if the
            // recursion reaches a group more than once.
            Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
            checkNextGrpRange(admGrpLongNum, admGrpId, willRange, grpErrorInfoSet);
            if (null != grpErrorInfoSet && !grpErrorInfoSet.isEmpty()) {
                grpErrorInfoSet.forEach(x -> {
                    addErrorMessage(extendedData, x);
                });
            }
        }
    }

    /**
     * Runs the permission checks in a fixed order and returns the first failure, or ok if all
     * pass. The order is: caller is an admin, group present with a non-zero id, organization
     * loaded, group under the enabled scheme, group within the caller's operable set, and parent
     * permission covering the org. validate always passes admGrpFromDB as true, which enables the
     * id and operable-set checks.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        Map<Object, DynamicObject> orgDynMap = saveCheckParam.getOrgDynMap();
        Long curOrgId = saveCheckParam.getCurOrgId();
        boolean curUserIsAdmin = saveCheckParam.isCurUserIsAdmin();
        if (!curUserIsAdmin) {
            String info = ResManager.loadKDString("当前用户不是管理员。"
                    , "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        if (null == curAdmGrpDyn) {
            String info = ResManager.loadKDString("管理员组不存在。"
                    ,"AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");

        // With admGrpFromDB, an id of 0 counts as missing as well as null.
        if (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId))) {
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        // An organization missing from the batch-loaded map fails here, so curOrg below is never
        // null once this check passes.
        if (null == orgDynMap || orgDynMap.isEmpty() || null == orgDynMap.get(curOrgId)) {
            String info = ResManager.loadKDString("组织不存在。",
                    "AdmGrpBizUnitDelValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        DynamicObject curOrg = orgDynMap.get(curOrgId);

        // 只能维护当前启用虚拟管理员下的分级管理关系
        String curAdmGrpName = curAdmGrpDyn.getString("name");
        // Both ids end up as Long for Objects.equals; a null enabled-scheme id therefore never
        // matches and the row fails.
        long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);

        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(
                    String.format(
                            ResManager.loadKDString(
                                    "该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                                    "AdmGrpSaveValidator_3", "bos-permission-opplugin"
                            ), curAdmGrpName
                    )
            );
        }

        // 保存时，如果不在明确 分组的授权范围内，不能授权
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            // An empty operable set means the caller may edit no group at all, so every row fails
            // with the same message.
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }

        // 我想操作的管理员组id,是否在当前用户拥有的权限范围(分级管理范围)内
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            // The operable set holds ids as strings, hence String.valueOf: group 100 must appear
            // as "100".
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }

        // 组织
        String curOrgName = null == curOrg ? String.valueOf(curOrgId) : curOrg.getString("name");
        // 该组织当前不在被授权的范围内
        if (null == admGrpHasPermResp) {
            // No permission response for the parent means the parent has nothing assignable, so
            // the row fails.
            String info = String.format(ResManager.loadKDString(
                            "您在管理员组“%1$s”的业务单元管辖范围中没有“%2$s”的权限。",
                            "AdmGrpBizUnitDelValidator_0", "bos-permission-opplugin"
                    )
                    , curAdmGrpName
                    , curOrgName
            );
            return PermResult.fail(info);
        }

        // 如果有所有业务单元权限，则直接校验通过
        boolean hasAllBizUnit = admGrpHasPermResp.isHasAllBizUnit();
        // 该用户组历史有的权限
        Set<AdmGrpBizUnit> bizUnitSet = admGrpHasPermResp.getBizUnitSet();
        // With hasAllBizUnit the parent may assign any unit and the row passes; otherwise the org
        // must be among the parent's listed units.
        if (!hasAllBizUnit) {
            if (null == bizUnitSet || bizUnitSet.isEmpty()) {
                String info = String.format(ResManager.loadKDString(
                                "您在管理员组“%1$s”的业务单元管辖范围中没有“%2$s”的权限。",
                                "AdmGrpBizUnitDelValidator_0", "bos-permission-opplugin"
                        )
                        , curAdmGrpName
                        , curOrgName
                );
                return PermResult.fail(info);
            }
            // The org ids come from the thread cache keyed by the current group, so a second row
            // of the same group in one thread reuses the first row's set.
            Set<Long> collect = getAdmGrpHasPermBizUnitIdSet(curAdmGrpId, bizUnitSet);
            // Intersecting with a one-element set amounts to a membership test: org 7 against
            // parent units {3, 7} gives {7} and passes, against {3} gives an empty view and fails.
            Sets.SetView<Long> intersection = Sets.intersection(collect, Sets.newHashSet(curOrgId));
            if (null == intersection || intersection.isEmpty()) {
                String info = String.format(ResManager.loadKDString(
                                "您在管理员组“%1$s”的业务单元管辖范围中没有“%2$s”的权限。",
                                "AdmGrpBizUnitDelValidator_0", "bos-permission-opplugin"
                        )
                        , curAdmGrpName
                        , curOrgName
                );
                return PermResult.fail(info);
            }
        }
        return PermResult.ok();
    }

    /**
     * Recursive depth-first walk: each subordinate of the given group is compared with willRange,
     * then its own subordinates are walked with the same willRange. An empty long number or empty
     * range ends the walk at once.
     */
    public static void checkNextGrpRange(String curAdmGrpLongNumber, Long curAdmGrpId
            , Set<AdmGrpBizUnit> willRange, Set<String> grpErrorInfoSet) {
        if (StringUtils.isEmpty(curAdmGrpLongNumber) || null == willRange || willRange.isEmpty()) {
            return;
        }
        // 下级管理员组
        Set<String> allSub = AdminGroupService.getAdmGrpAllSub(curAdmGrpLongNumber, curAdmGrpId, false);
        if (null == allSub || allSub.isEmpty()) {
            return;
        }
        // A null set is replaced locally, so the recursive calls share it, though the caller's
        // argument stays null.
        grpErrorInfoSet = null == grpErrorInfoSet ? new LinkedHashSet<>(0) : grpErrorInfoSet;
        // Subordinate ids arrive as strings; a non-numeric one throws NumberFormatException. In
        // validate this call sits outside the try, so the exception propagates unhandled.
        Set<Long> collect = allSub.stream().map(Long::valueOf).collect(Collectors.toSet());
        Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(collect);
        for (Map.Entry<Long, AdmGroup> admGroupInfo : admGroupInfoMap.entrySet()) {
            Long grpId = admGroupInfo.getKey();
            String info = doCheckNextGrpRange(willRange, grpId);
            if (!StringUtils.isEmpty(info)) {
                grpErrorInfoSet.add(info);
            }
            AdmGroup admGroup = admGroupInfo.getValue();
            // The recursion passes the same willRange down, so every level is compared with the
            // top group's merged range, not with its direct parent's.
            checkNextGrpRange(admGroup.getLongNum(), admGroup.getId(), willRange, grpErrorInfoSet);
        }
    }

    /**
     * Returns one message for a subordinate group holding units outside willRange, or null if it
     * holds none. A null or 0 group id, or an empty range, also yields null.
     */
    private static String doCheckNextGrpRange(Set<AdmGrpBizUnit> willRange, Long grpId) {
        if (null == willRange || willRange.isEmpty() || null == grpId || Objects.equals(0L, grpId)) {
            return null;
        }
        GetAdmGrpBizUnitReq req = PermBuilder.of(GetAdmGrpBizUnitReq::new)
                .with(GetAdmGrpBizUnitReq::setAdminGroupIdSet, ListUtil.newHashSet(grpId))
                .build();
        Map<Long, Set<AdmGrpBizUnit>> admGrpBizUnitSetMap = AdmGrpBizUnitService.getAdmGrpBizUnitSetMap(req);
        // A group with no entry in the result is treated as holding no units, which can never be
        // outside the range.
        Set<AdmGrpBizUnit> admGrpBizUnits = null == admGrpBizUnitSetMap.get(grpId)
                ? new HashSet<>(0) : admGrpBizUnitSetMap.get(grpId);

        // 清空管理员组及编码信息后再与待保存范围比较
        admGrpBizUnits.forEach(x -> {
            x.setAdminGroupId(null);
            x.setAdminGroupNum(null);
            x.setOrgNum(null);
        });
        // diff holds the subordinate's units left after removing the willRange entries. For
        // example, if the subordinate holds orgs {1, 2, 3}, willRange holds {1, 2} and units match
        // by org, diff is {3}.
        List<AdmGrpBizUnit> diff = ListUtil.removeAll(new ArrayList<>(admGrpBizUnits), new ArrayList<>(willRange));
        if (null != diff && !diff.isEmpty()) {
            // The group name comes from the first leftover unit. It is not among the fields
            // cleared above, so it still names the subordinate group.
            AdmGrpBizUnit first = diff.get(0);
            String descMultiItems = ConstantsHelper.getDesc_MultiItems(diff.stream().map(AdmGrpBizUnit::getOrgName)
                    .collect(Collectors.toList()));
            // The template is loaded by key only; it takes the subordinate group name and the
            // joined names of every unit found outside the range.
            String info = String.format(ResManager.getKDString("AdmGrpBizUnitDelValidator_2", "bos-permission-opplugin"),
                        first.getAdminGroupName()
                        , descMultiItems
                    );
            return info;
        }
        return null;
    }

    /**
     * Maps a unit set to its org ids, memoized in the thread cache for the current account and
     * group. Only the first call per key in a thread reads bizUnitSet; later calls return the
     * stored set.
     */
    private static Set<Long> getAdmGrpHasPermBizUnitIdSet(Long curAdmGrpId, Set<AdmGrpBizUnit> bizUnitSet) {
        // The key is the prefix plus account id and group id run together, e.g. account "A1" and
        // group 100 give "getAdmGrpHasPermBizUnitIdSet_A1100".
        String threadCacheKey = String.format("%s%s%s", "getAdmGrpHasPermBizUnitIdSet_", RequestContext.get().getAccountId(),curAdmGrpId);
        Map<String, Set<Long>> threadCacheMap = ThreadCache.get(threadCacheKey, () -> {
            Map<String, Set<Long>> map = new HashMap<>(8);
            Set<Long> collect = bizUnitSet.stream().map(AdmGrpBizUnit::getOrgId).collect(Collectors.toSet());
            if (null == collect) {
                return map;
            }
            map.put("getAdmGrpHasPermBizUnitIdSet_", collect);
            return map;
        });
        // The cached value is a one-entry map; this reads the set back under the fixed inner key.
        return threadCacheMap.get("getAdmGrpHasPermBizUnitIdSet_");
    }



    /**
     * Adds only the given message to the row. The buffer is cleared first, so earlier rows'
     * messages never carry over.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity extendedData, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        addErrorMessage(extendedData, errorInfo.toString());
    }

}
