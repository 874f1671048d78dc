/*
 * Validates saves of admin-group app assignments in two passes over the data entities. The first
 * pass batch-loads the referenced groups and runs check on each entity's group and app. That check
 * covers the current user, the enabled admin scheme and the parent group's assignable range. For
 * each group the pass records the apps being saved, the group's long number and one entity to
 * report on. The second pass merges each group's recorded apps with its assigned ones and walks
 * every subgroup through checkNextGrpRange and doCheckNextGrpRange, flagging subgroup apps outside
 * that range. The whole validation is skipped when ALREADY_CHECKBUSIPARAM is "1".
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Rule failures become per-entity messages through addErrorMessage; only an unexpected exception
 * aborts with KDBizException.
 */
public class AdmGrpAppSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AdmGrpAppSaveValidator.class);

    /**
     * Falls back to an empty map when the option has no variables, so the lookups in validate need
     * no null check; the fallback is not stored back into the option.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        final Map<String, String> optionVariables = getOptionVariables();
        // Only the exact value "1" skips validation; a missing or any other value runs it.
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // The user id, admin flag, enabled scheme and operable group set are read once here and
        // reused for every entity below.
        long currUserId = RequestContext.get().getCurrUserId();
        // 判断当前用户是否是管理员
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);

        // 当前用户使用的虚拟管理员方案
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();

        // 获取当前用户可操作管理员组列表
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService
            .getCanOperAdmGroupIdSet(currUserId, false,
                optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        // 取出各单据管理员组ID
        Set<Long> admGrpIdSet = new HashSet<>(8);
        // Gathers the distinct group ids first so that one getBaseDataDynMap call loads all their
        // group objects instead of one lookup per entity.
        Arrays.stream(dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
        });

        // 取数
        GetBaseDataDynMapReq customParam =
            PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet,admGrpIdSet)
                .build();
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(customParam);

        // Keyed by group id; an id without an entry could not be loaded and is reported below as a
        // missing group.
        final Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();

        // 循环处理
        StringBuilder errorInfo = new StringBuilder();

        // 同一个管理组下的模块，应包含子管理员组下的模块。
        // 也即，子管理员组中新增或修改的一个模块，父管理员组下都必须要有。

        // 先收集数据，再校验，再打印错误
        // key:admGrpId; value:需包含的模块范围
        Map<Long, Set<AdmGrpApp>> grpWillRangeSetMap = new LinkedHashMap<>(8);
        // Long number of each group, used in the second pass to find its subgroups.
        Map<Long, String> grpIdLongNumMap = new HashMap<>(8);
        // 收集对应一个管理员组id的一个实体，仅用于打印错误信息
        Map<Long, ExtendedDataEntity> grpIdExtendedDataEntityMap = new HashMap<>(8);

        for (ExtendedDataEntity extendedData : dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                if (null == grpIdObj) {
                    String info = ResManager.loadKDString("管理员组不存在。",
                        "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                Long adminGroupId = (Long)grpIdObj;
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if (null == admGrpDyn) {
                    String info = ResManager.loadKDString("管理员组不存在。",
                        "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                Object appIdObj = extendedData.getValue("app");
                if (null == appIdObj) {
                    String info = ResManager.loadKDString("应用不存在。",
                        "AdmGrpFunpermSaveValidator_4", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String appId = (String)appIdObj;

                // 取应用过滤范围
                Long parentId = AdmGrpSaveValidator.getParentId(admGrpDyn);
                // The app is checked against the assignable range of the parent group, not the
                // group itself: the parent id is read from the group object and its
                // AdmGrpHasPermResp is fetched for that one id.
                Map<Long, AdmGrpHasPermResp> hasPermMap =
                    AdmGrpAppService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
                AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);
                // 校验权限
                PermResult checkRes = check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB,true)
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet,canSavePermAdmGroupIdSet)
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp,admGrpHasPermResp)
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn,admGrpDyn)
                    .with(SaveCheckAdmGrpReq::setCurAppId,appId)
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin,curUserIsAdmin)
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId,curEnableSchemeId)
                    .build());
                // A failed check puts its message on the current entity, and that entity's app is
                // not recorded for the range check below.
                if (!checkRes.isOk()) {
                    appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
                    continue;
                }

                // 记录管理组对应该校验的范围
                AdmGrpApp one = new AdmGrpApp();
                // Only the app id is set, so the range entries built here carry nothing else when
                // compared with subgroup entries later.
                one.setAppId(appId);
                grpWillRangeSetMap
                    .computeIfAbsent(adminGroupId, key -> new HashSet<>(8))
                    .add(one);

                grpIdLongNumMap.put(adminGroupId, admGrpDyn.getString("longnumber"));

                // Only the first entity seen for a group is kept; all range errors for that group
                // are attached to it.
                if (null == grpIdExtendedDataEntityMap.get(adminGroupId)) {
                    grpIdExtendedDataEntityMap.put(adminGroupId, extendedData);
                }
            } catch (Exception e) {
                // getStackTrace()[1] is the frame running this line, so the log names the
                // validator class and validate.
                log.error("{}.{} error.", this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                // The failure is recorded on the entity and then rethrown as KDBizException with
                // the same message, which ends the loop and skips the range check.
                addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(
                        String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
                                e.getMessage()));
            }
        }

        // 校验子管理员组的应用是否都在父管理员组的应用范围内
        if (null != dataEntities && dataEntities.length > 0) {
            // Groups come out in the order first seen, because the map is a LinkedHashMap.
            for (Map.Entry<Long, Set<AdmGrpApp>> grpWillRangeSet : grpWillRangeSetMap.entrySet()) {
                Long admGrpId = grpWillRangeSet.getKey();
                Set<AdmGrpApp> willRange = grpWillRangeSet.getValue();
                ExtendedDataEntity extendedData = grpIdExtendedDataEntityMap.get(admGrpId);

                if (null == admGrpId || null == willRange || willRange.isEmpty() || null == extendedData) {
                    continue;
                }
                // The apps from this save are widened with what getAssigned returns for the group,
                // so a subgroup app passes if it is among either. Example: saving app A for group
                // 10, where getAssigned gives B, yields range {A, B}; a subgroup holding C gets an
                // error.
                Set<AdmGrpApp> assigned = AdmGrpAppService.getAssigned(admGrpId);
                willRange.addAll(assigned);

                String admGrpLongNum = grpIdLongNumMap.get(admGrpId);
                Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
                // A LinkedHashSet drops duplicate messages from the recursive walk and keeps the
                // order they were found in.
                checkNextGrpRange(admGrpLongNum, admGrpId, willRange, grpErrorInfoSet);
                if (null != grpErrorInfoSet && !grpErrorInfoSet.isEmpty()) {
                    grpErrorInfoSet.forEach(x -> this.addErrorMessage(extendedData, x));
                }
            }
        }
    }

    /**
     * @param saveCheckParam 保存时需要的参数
     * @return 成功为PermResult#ok，失败为PermResult#fail
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {
        // admGrpFromDB switches on the checks that need a stored group: a nonzero id and
        // membership in the operable group set.
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        String curAppId = saveCheckParam.getCurAppId();
        boolean curUserIsAdmin = saveCheckParam.isCurUserIsAdmin();

        // 如果当前用户不是管理员
        if (!curUserIsAdmin) {
            // Checks run in a fixed order and the first failure returns: admin user, group
            // present, stored id, app metadata, admin scheme, operable set, then app range.
            String info = ResManager.loadKDString("当前用户不是管理员。",
                "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        if (null == curAdmGrpDyn) {
            String info = ResManager.loadKDString("管理员组不存在。",
                "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        // An id of 0 counts as missing, the same as null.
        if (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId))) {
            String info = ResManager.loadKDString("管理员组不存在。",
                "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        AppInfo curApp = AppHelper.getMetaAppInfo(curAppId);
        if (null == curApp) {
            String info = ResManager.getKDString("AdmGrpFunpermSaveValidator_8", "bos-permission-opplugin", curAppId);
            return PermResult.fail(info);
        }

        // 不能操作不属于当前虚拟管理员方案的管理员组
        String curAdmGrpName = curAdmGrpDyn.getString("name");
        // The group's scheme id is a primitive long boxed for Objects.equals, so a null enabled
        // scheme id always fails here; enabled scheme 5 against a group in scheme 7 fails as well.
        long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);
        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(String.format(
                ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin"),
                curAdmGrpName));
        }

        //校验管理员组授权权限
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)){
            // A null or empty operable set rejects every stored group here, before the contains
            // call below is reached.
            String info = String.format(ResManager
                    .loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                            "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"),
                    curAdmGrpName);
            return PermResult.fail(info);
        }
        // Operable ids are held as strings, so the numeric id is converted first: id 123 must
        // appear as "123".
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            String info = String.format(ResManager
                    .loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                            "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"),
                    curAdmGrpName);
            return PermResult.fail(info);
        }

        String appId = curApp.getId();
        String appName = null == curApp ? appId : curApp.getName().getLocaleValue();
        // With no permission data for the parent group, the app is refused with the same range
        // message.
        if (null == admGrpHasPermResp) {
            String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的应用范围中没有“%2$s”的权限。",
                "AdmGrpAppSaveValidator_0", "bos-permission-opplugin"), curAdmGrpName, appName);
            return PermResult.fail(info);
        }
        // hasAllApp skips the per-app lookup; otherwise the app id must equal the app id of some
        // entry in the parent's app set.
        boolean hasAllApp = admGrpHasPermResp.isHasAllApp();
        Set<AdmGrpApp> appSet = admGrpHasPermResp.getAppSet();
        if (!hasAllApp) {
            if (null == appSet || appSet.isEmpty()) {
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的应用范围中没有“%2$s”的权限。",
                    "AdmGrpAppSaveValidator_0", "bos-permission-opplugin"), curAdmGrpName, appName);
                return PermResult.fail(info);
            }
            AdmGrpApp findOne = appSet.stream().filter(x -> Objects.equals(appId, x.getAppId())).findFirst().orElse(null);
            if (null == findOne) {
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的应用范围中没有“%2$s”的权限。",
                    "AdmGrpAppSaveValidator_0", "bos-permission-opplugin"), curAdmGrpName, appName);
                return PermResult.fail(info);
            }
        }

        return PermResult.ok();
    }

    /**
     * @param curAdmGrpLongNumber 当前管理组长编码
     * @param curAdmGrpId         当前管理组id
     * @param willRange           父管理员组应用范围
     * @param grpErrorInfoSet     错误信息list
     */
    public static void checkNextGrpRange(String curAdmGrpLongNumber, Long curAdmGrpId, Set<AdmGrpApp> willRange, Set<String> grpErrorInfoSet) {
        // Recursion stops at a group without a long number, or when there is no range to check.
        if (StringUtils.isEmpty(curAdmGrpLongNumber) || null == willRange || willRange.isEmpty()) {
            return;
        }
        // 取当前管理员组的全部子管理员组
        Set<String> allSub = AdminGroupService.getAdmGrpAllSub(curAdmGrpLongNumber, curAdmGrpId, false);
        // A group without subgroups ends this branch of the walk.
        if (null == allSub || allSub.isEmpty()) {
            return;
        }
        // A null collector is replaced by a local set so the adds below need no null check.
        grpErrorInfoSet = null == grpErrorInfoSet ? new LinkedHashSet<>(0) : grpErrorInfoSet;

        // 取出所有的子管理员组
        Set<Long> collect = allSub.stream().map(Long::valueOf).collect(Collectors.toSet());
        // Subgroup ids arrive as strings and are parsed to Long, then loaded in one call for their
        // ids and long numbers.
        Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(collect);

        // 依次遍历子管理员组，检查其应用是否都在父管理员组的范围内
        for (Map.Entry<Long, AdmGroup> admGroupInfo : admGroupInfoMap.entrySet()) {
            Long grpId = admGroupInfo.getKey();
            // Each subgroup is checked against the same range and then its own subgroups are
            // walked with it, so the parent's range applies at every depth.
            String info = AdmGrpAppSaveValidator.doCheckNextGrpRange(willRange, grpId);
            if (!StringUtils.isEmpty(info)) {
                grpErrorInfoSet.add(info);
            }
            AdmGroup admGroup = admGroupInfo.getValue();
            checkNextGrpRange(admGroup.getLongNum(), admGroup.getId(), willRange, grpErrorInfoSet);
        }
    }

    /**
     * 取出子组已分配的不在范围内的应用
     *
     * @param willRange 父组的应用范围
     * @param grpId     子组id
     * @return 存在超出父组范围的应用时返回错误信息，否则为null
     */
    private static String doCheckNextGrpRange(Set<AdmGrpApp> willRange, Long grpId) {
        // An empty range, or a null or zero group id, yields no message.
        if (null == willRange || willRange.isEmpty()) {
            return null;
        }
        if (null == grpId || Objects.equals(0L, grpId)) {
            return null;
        }

        GetAdmGrpAppReq req = PermBuilder.of(GetAdmGrpAppReq::new)
            .with(GetAdmGrpAppReq::setAdminGroupIdSet,ListUtil.newHashSet(grpId))
            .build();
        Map<Long, Set<AdmGrpApp>> admGrpAppSetMap = AdmGrpAppService.getAdmGrpAppSetMap(req);
        // A subgroup with no apps gets an empty set and so never produces a message.
        Set<AdmGrpApp> admGrpApps = null == admGrpAppSetMap.get(grpId) ? new HashSet<>(0) : admGrpAppSetMap.get(grpId);
        // Group id, group number and app number are cleared before comparing, which brings these
        // entries closer to the range entries built in validate. App name and group name stay
        // because the message reads them.
        admGrpApps.forEach(x -> {
            x.setAdminGroupId(null);
            x.setAdminGroupNum(null);
            x.setAppNum(null);
        });
        // diff holds the subgroup apps that removeAll found no match for in the range, that is,
        // the apps the parent range does not cover.
        List<AdmGrpApp> diff = ListUtil.removeAll(new ArrayList<>(admGrpApps), new ArrayList<>(willRange));
        if (null == diff || diff.isEmpty()) {
            return null;
        }
        // 若不包含，打印错误信息
        AdmGrpApp first = diff.get(0);
        // Every diff entry belongs to the same subgroup, so the first entry supplies the group
        // name, while all app names are joined into one text by getDesc_MultiItems.
        String descMultiItems = ConstantsHelper.getDesc_MultiItems(diff.stream().map(AdmGrpApp::getAppName)
                .collect(Collectors.toList()));
        String info = String.format(
            ResManager.getKDString("AdmGrpAppSaveValidator_1", "bos-permission-opplugin"), first.getAdminGroupName(),
            descMultiItems);
        return info;
    }

    /**
     * The builder is cleared before each use, so it carries only the current message; each call
     * adds exactly that one message to the given entity.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        this.addErrorMessage(dyn, errorInfo.toString());
    }
}
