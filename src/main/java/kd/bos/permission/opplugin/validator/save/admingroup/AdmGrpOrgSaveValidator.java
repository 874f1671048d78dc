/*
 * Validates saving rows that link an administrator group to an organization. validate first
 * collects the group and org ids from every row and loads their records in one batch. Each row
 * then goes through check: the user must be an admin, the group must exist, belong to the enabled
 * scheme and be operable by the user, and the org must lie in the parent group's assignable range.
 * Rows that pass are grouped per administrator group. Each group's new orgs are then merged with
 * its existing assignments, and checkNextGrpRange reports every descendant group holding orgs
 * outside that merged range.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员组行政组织保存校验：校验当前用户权限、上级管辖范围，以及下级管理员组的授权范围
 */
public class AdmGrpOrgSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AdmGrpOrgSaveValidator.class);

    /**
     * Returns the operation's option variables, or a fresh empty map when there are none, so later
     * lookups need no null checks; the empty map is not stored back on the option.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        Map<String, String> optionVariables = this.getOptionVariables();
        // A caller that sets ALREADY_CHECKBUSIPARAM to "1" skips the whole validation; any other
        // value, or none, runs it.
        final String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        final Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // Group ids the current user may operate on, held as strings; check later looks them up
        // with String.valueOf of the group id.
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false, optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<Long> orgIdSet = new HashSet<>(8);
        // This first pass only gathers ids, so the group and org records for all rows are fetched
        // by a single call below instead of one call per row.
        Arrays.stream(this.dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
            Object orgIdObj = extendedData.getValue("org_id");
            if (null != orgIdObj) {
                orgIdSet.add((Long) orgIdObj);
            }
        });
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                .with(GetBaseDataDynMapReq::setOrgIdSet, orgIdSet)
                .build());
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> orgDynMap = baseDataDynMap.getOrgDynMap();
        StringBuilder errorInfo = new StringBuilder();
        // Insertion order is kept so the descendant checks after the loop run in the order the
        // groups first appear among the rows.
        Map<Long, Set<AdmGrpOrg>> grpWillRangeSetMap = new LinkedHashMap<>(8);
        Map<Long, String> grpIdLongNumMap = new HashMap<>(8);
        Map<Long, ExtendedDataEntity> grpIdExtendedDataEntityMap = new HashMap<>(8);
        // Second pass: each row is validated on its own, and a failing row is marked and skipped
        // without stopping the others.
        for (ExtendedDataEntity extendedData : this.dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                if (null == grpIdObj) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                Long adminGroupId = (Long) grpIdObj;
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if (null == admGrpDyn) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                Object orgIdObj = extendedData.getValue("org_id");
                if (null == orgIdObj) {//组织为空时结束该行校验
                    String info = ResManager.loadKDString("组织不存在。", "AdmGrpBizUnitDelValidator_1", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                Long orgId = (Long) orgIdObj;
                // The org is checked against the range of the group's parent, not the group
                // itself; if the parent has no entry in hasPermMap, the response is null and check
                // fails the row.
                Long parentId = AdmGrpSaveValidator.getParentId(admGrpDyn);
                Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpOrgService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
                AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);
                PermResult checkRes = check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                        .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)//外部传入可操作的管理员组
                        .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                        .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)//外部传入当前正在操作的管理员组id对应的动态对象
                        .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)//外部传入组织的动态对象
                        .with(SaveCheckAdmGrpReq::setCurOrgId, orgId)
                        .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                        .build());
                if (!checkRes.isOk()) {
                    appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
                    continue;
                } else {
                    //设置表单内校验下一级授权范围的必要数据
                    AdmGrpOrg one = new AdmGrpOrg();
                    one.setOrgId(orgId);
                    // Only the org id is set on the entry. For example, rows (g1, o1), (g1, o2)
                    // and (g2, o3) give {g1: {o1, o2}, g2: {o3}}.
                    grpWillRangeSetMap.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(one);
                    grpIdLongNumMap.put(adminGroupId, admGrpDyn.getString("longnumber"));
                    // Only the first passing row of each group is kept, so all descendant errors
                    // for that group are attached to that row.
                    if (null == grpIdExtendedDataEntityMap.get(adminGroupId)) {
                        grpIdExtendedDataEntityMap.put(adminGroupId, extendedData);
                    }
                }
            } catch (Exception e) {
                // Any unexpected exception marks the row and then aborts the whole save with a
                // KDBizException, so rows after it are not validated.
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                this.addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), e.getMessage()));
            }
        }
        if (null == this.dataEntities || this.dataEntities.length <= 0) {
            return;
        } else {
            // Runs only for groups that had at least one row pass check.
            for (Map.Entry<Long, Set<AdmGrpOrg>> grpWillRangeSet : grpWillRangeSetMap.entrySet()) {
                Long admGrpId = grpWillRangeSet.getKey();
                Set<AdmGrpOrg> willRange = grpWillRangeSet.getValue();
                ExtendedDataEntity extendedData = grpIdExtendedDataEntityMap.get(admGrpId);
                if (null == admGrpId || null == willRange || willRange.isEmpty() || null == extendedData) {
                    continue;
                }
                // After the merge, the set holds the orgs being saved plus those the group already
                // has; descendants are compared against this combined range.
                Set<AdmGrpOrg> assigned = AdmGrpOrgService.getAssigned(admGrpId);
                //表单内的数据集合与表单外的授权信息集合合并
                willRange.addAll(assigned);
                String admGrpLongNum = grpIdLongNumMap.get(admGrpId);
                // Keeps messages in the order found and drops identical ones.
                Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
                checkNextGrpRange(admGrpLongNum, admGrpId, willRange, grpErrorInfoSet);
                if (null == grpErrorInfoSet || grpErrorInfoSet.isEmpty()) {
                    continue;
                } else {
                    grpErrorInfoSet.forEach(x -> {
                        addErrorMessage(extendedData, x);
                    });
                }
            }
        }
    }

    /**
     * Runs its checks in a fixed order and returns the first failure, or ok. admGrpFromDB turns on
     * the id and operable-set checks. The org name is used only in messages, so a missing org
     * fails before any range test.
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
            String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        if (null == curAdmGrpDyn) {
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        // With admGrpFromDB, a null or zero id counts as a missing group.
        if (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId))) {
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        if (null == orgDynMap || orgDynMap.isEmpty() || null == orgDynMap.get(curOrgId)) {
            String info = ResManager.loadKDString("组织不存在。", "AdmGrpBizUnitDelValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        DynamicObject curOrg = orgDynMap.get(curOrgId);
        String curAdmGrpName = curAdmGrpDyn.getString("name");
        long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);
        final Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        // The group's scheme id is boxed and compared by value, so a null enabled scheme id always
        // fails here.
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3", "bos-permission-opplugin"), curAdmGrpName));
        }
        //当前用户须有权操作该管理员组
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }
        // The id is compared as a string, e.g. group 1001 passes only if "1001" is in the set.
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }
        String curOrgName = null == curOrg ? String.valueOf(curOrgId) : curOrg.getString("name");
        // A null response means the parent's range is unknown, and the org is treated as not
        // permitted.
        if (null == admGrpHasPermResp) {
            String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的行政组织管辖范围中没有“%2$s”的权限。", "AdmGrpOrgDelValidator_0", "bos-permission-opplugin"), curAdmGrpName, curOrgName);
            return PermResult.fail(info);
        }
        // hasAllOrg skips the org test entirely. Otherwise the org must be among the response's
        // org ids; e.g. ids {10, 20} with curOrgId 20 intersect to {20} and pass, while curOrgId
        // 30 gives an empty intersection and fails.
        boolean hasAllOrg = admGrpHasPermResp.isHasAllOrg();
        Set<AdmGrpOrg> orgSet = admGrpHasPermResp.getOrgSet();
        if (!hasAllOrg) {
            if (null == orgSet || orgSet.isEmpty()) {
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的行政组织管辖范围中没有“%2$s”的权限。", "AdmGrpOrgDelValidator_0", "bos-permission-opplugin"), curAdmGrpName, curOrgName);
                return PermResult.fail(info);
            } else {
                Set<Long> collect = getAdmGrpHasPermOrgIdSet(curAdmGrpId, orgSet);
                final Sets.SetView<Long> intersection = Sets.intersection(collect, Sets.newHashSet(curOrgId));
                if (null == intersection || intersection.isEmpty()) {
                    String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的行政组织管辖范围中没有“%2$s”的权限。", "AdmGrpOrgDelValidator_0", "bos-permission-opplugin"), curAdmGrpName, curOrgName);
                    return PermResult.fail(info);
                }
            }
        }
        return PermResult.ok();
    }

    /**
     * 校验下级管理员组授权
     *
     * @param curAdmGrpLongNumber 当前管理员组长编码
     * @param curAdmGrpId         当前管理员组 id
     * @param willRange           上级信息集合
     * @param grpErrorInfoSet     用于收集所有的授权不一致的下级管理员组信息
     */
    public static void checkNextGrpRange(String curAdmGrpLongNumber, Long curAdmGrpId, Set<AdmGrpOrg> willRange, Set<String> grpErrorInfoSet) {
        // Recursive: each subgroup returned by getAdmGrpAllSub is checked against the same
        // willRange, then its own subgroups are searched in turn. The recursion stops where a
        // group has no longnumber or no subgroups.
        if (StringUtils.isEmpty(curAdmGrpLongNumber) || null == willRange || willRange.isEmpty()) {
            return;
        }
        Set<String> allSub = AdminGroupService.getAdmGrpAllSub(curAdmGrpLongNumber, curAdmGrpId, false);
        if (null == allSub || allSub.isEmpty()) {
            return;
        }
        grpErrorInfoSet = null == grpErrorInfoSet ? new LinkedHashSet<>(0) : grpErrorInfoSet;
        // Subgroup ids arrive as strings and are parsed to Long; a non-numeric id would throw
        // NumberFormatException.
        Set<Long> collect = allSub.stream().map(Long::valueOf).collect(Collectors.toSet());
        Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(collect);
        for (Map.Entry<Long, AdmGroup> admGroupInfo : admGroupInfoMap.entrySet()) {
            Long grpId = admGroupInfo.getKey();
            String info = doCheckNextGrpRange(willRange, grpId);
            if (!StringUtils.isEmpty(info)) {
                grpErrorInfoSet.add(info);
            }
            AdmGroup admGroup = admGroupInfo.getValue();
            checkNextGrpRange(admGroup.getLongNum(), admGroup.getId(), willRange, grpErrorInfoSet);
        }
    }

    /**
     * Returns a message when the subgroup holds any org that willRange lacks, otherwise null; a
     * null or zero id returns null without a lookup.
     */
    private static String doCheckNextGrpRange(Set<AdmGrpOrg> willRange, Long grpId) {
        if (null == willRange || willRange.isEmpty() || null == grpId || Objects.equals(0L, grpId)) {
            return null;
        }
        GetAdmGrpOrgReq req = PermBuilder.of(GetAdmGrpOrgReq::new)
                .with(GetAdmGrpOrgReq::setAdminGroupIdSet, ListUtil.newHashSet(grpId))
                .build();
        Map<Long, Set<AdmGrpOrg>> admGrpOrgSetMap = AdmGrpOrgService.getAdmGrpOrgSetMap(req);
        // The loaded entries have their group id, group number and org number blanked before they
        // are compared with willRange, whose entries built in validate carry only an org id.
        Set<AdmGrpOrg> admGrpOrgs = null == admGrpOrgSetMap.get(grpId) ? new HashSet<>(0) : admGrpOrgSetMap.get(grpId);
        admGrpOrgs.forEach(x -> {
            x.setAdminGroupId(null);
            x.setAdminGroupNum(null);
            //清空组织编码
            x.setOrgNum(null);
        });
        // diff is what the subgroup has beyond willRange. E.g. subgroup {o1, o4} against willRange
        // {o1, o2} gives {o4}, so one message is produced that names the subgroup and o4.
        List<AdmGrpOrg> diff = ListUtil.removeAll(new ArrayList<>(admGrpOrgs), new ArrayList<>(willRange));
        if (null == diff || diff.isEmpty()) {
            return null;
        }
        AdmGrpOrg first = diff.get(0);
        // The group name comes from the first extra entry; the org names of all extra entries are
        // joined into one description.
        String descMultiItems = ConstantsHelper.getDesc_MultiItems(diff.stream().map(AdmGrpOrg::getOrgName).collect(Collectors.toList()));
        String info = String.format(ResManager.getKDString("AdmGrpOrgSaveValidator_0", "bos-permission-opplugin"), first.getAdminGroupName(), descMultiItems);
        return info;
    }

    /**
     * Maps orgSet to its org ids through ThreadCache under a key built from the account id and the
     * group id. The stored map holds the result under a single fixed key.
     */
    private static Set<Long> getAdmGrpHasPermOrgIdSet(Long curAdmGrpId, Set<AdmGrpOrg> orgSet) {
        final String threadCacheKey = String.format("%s%s%s", "getAdmGrpHasPermOrgIdSet_", RequestContext.get().getAccountId(), curAdmGrpId);
        Map<String, Set<Long>> threadCacheMap = ThreadCache.get(threadCacheKey, () -> {
            Map<String, Set<Long>> map = new HashMap<>(8);
            Set<Long> collect = orgSet.stream().map(AdmGrpOrg::getOrgId).collect(Collectors.toSet());
            if (null == collect) {
                return map;
            }
            map.put("getAdmGrpHasPermOrgIdSet_", collect);
            return map;
        });
        return threadCacheMap.get("getAdmGrpHasPermOrgIdSet_");
    }

    /**
     * The shared builder is cleared before each use, so it only ever holds the single message
     * being added to the row.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity extendedData, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        this.addErrorMessage(extendedData, errorInfo.toString());
    }

}
