/*
 * Validates rows that grant functional permissions (app, business object, permission item) to
 * administrator groups before they are saved. validate first gathers the group, entity and item
 * ids from all rows and loads their records in one batch. It then checks each row through the
 * static check method against those preloaded maps. Rows that pass are grouped per administrator
 * group into the range the group will hold. Finally checkNextGrpRange walks each group's
 * sub-groups and reports any sub-group permission that would fall outside that range, attaching
 * the messages to the group's first row.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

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
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员组-功能权限保存校验器
 */
public class AdmGrpFunpermSaveValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(AdmGrpFunpermSaveValidator.class);

    /**
     * Returns the operation's variables, or an empty map when none are set, so later lookups yield
     * null instead of failing on a null map.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Runs in two phases. The first phase checks every row and builds grpWillRangeSetMap from the
     * rows that pass. The second phase compares each group's sub-groups against that map, so it
     * only sees groups with at least one valid row.
     */
    @Override
    public void validate() {
        Map<String, String> optionVariables = getOptionVariables();
        // When the caller sets ALREADY_CHECKBUSIPARAM to exactly "1", the whole validation is
        // skipped; any other value, or none, runs it.
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        if(!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)){
            return;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();

        // The set of group ids the current user may operate on is computed once and shared by
        // every row's check. The raw option string is passed through as the cache hint and may be
        // null.
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false, optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        // This first pass only collects distinct non-null ids for the batch load below. Null
        // values are dropped here and reported per row in the second loop.
        Arrays.stream(dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) admGrpIdSet.add((Long) grpIdObj);

            Object entNumObj = extendedData.getValue("entitynum_id");
            if (null != entNumObj) entNumSet.add((String) entNumObj);

            Object permitemIdObj = extendedData.getValue("permitem_id");
            if (null != permitemIdObj) permItemIdSet.add((String) permitemIdObj);
        });

        AdminType adminType = PermissionServiceHelper.getAdminType(currUserId);

        // DB数据批量加载
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                .with(GetBaseDataDynMapReq::setEntNumSet, entNumSet)
                .with(GetBaseDataDynMapReq::setPermItemIdSet, permItemIdSet)
                .build());
        // These maps are keyed as the ids were collected: groups by Long id, entities by entity
        // number, permission items by item id. check relies on that keying when it looks up
        // curEntNum and curPermItemId.
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> entDynMap = baseDataDynMap.getEntDynMap();
        Map<Object, DynamicObject> permitemDynMap = baseDataDynMap.getPermItemDynMap();

        // This buffer is reset on every use by appendErrorInfo, so it never carries text from one
        // row to the next.
        StringBuilder errorInfo = new StringBuilder();

        // 将要生成的最新的 各个管理员组的范围集合
        Map<Long, Set<AdmGrpFunperm>> grpWillRangeSetMap = new LinkedHashMap<>(8);
        // 各个管理员组的longNum
        Map<Long, String> grpIdLongNumMap = new HashMap<>(8);
        // 一组保存操作数据中， 各个管理员组 对应的第一条extendedData
        Map<Long, ExtendedDataEntity> grpIdExtendedDataEntityMap = new HashMap<>(8);

        // Each row stops at its first missing value or failed check. Rows that fail are skipped
        // with continue and add nothing to the group's range.
        for (ExtendedDataEntity extendedData : dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                if (null == grpIdObj) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                // The null check above guards this cast. A non-null id still fails the row when
                // the batch load returned no record for it.
                Long adminGroupId = (Long) grpIdObj;
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if (null == admGrpDyn) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }

                Object appIdObj = extendedData.getValue("app_id");
                if (null == appIdObj) {
                    String info = ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String appId = (String) appIdObj;

                Object entNumObj = extendedData.getValue("entitynum_id");
                if (null == entNumObj) {
                    String info = ResManager.loadKDString("业务对象不存在。", "AdmGrpFunpermSaveValidator_5", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String entNum = (String) entNumObj;

                Object permitemIdObj = extendedData.getValue("permitem_id");
                if (null == permitemIdObj) {
                    String info = ResManager.loadKDString("权限项不存在。", "AdmGrpFunpermSaveValidator_6", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String permitemId = (String) permitemIdObj;

                // 获取管理员组所有可分配的功能权限
                Long parentId = AdmGrpSaveValidator.getParentId(admGrpDyn);
                // Computed per row from the loaded group record and its parent, so rows of the
                // same group repeat this call.
                AdmGrpHasPermResp admGrpHasPermResp = AdmGrpFunpermService.getAssignableAdmGrpHasPerm(admGrpDyn, parentId, adminType, true);

                // admGrpFromDB is true here, so check also requires a saved group id and that the
                // id is in canSavePermAdmGroupIdSet.
                PermResult checkRes = check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                        .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                        .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                        .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                        .with(SaveCheckAdmGrpReq::setEntDynMap, entDynMap)
                        .with(SaveCheckAdmGrpReq::setPermitemDynMap, permitemDynMap)
                        .with(SaveCheckAdmGrpReq::setCurAppId, appId)
                        .with(SaveCheckAdmGrpReq::setCurEntNum, entNum)
                        .with(SaveCheckAdmGrpReq::setCurPermItemId, permitemId)
                        .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                        .build());
                if (!checkRes.isOk()) {
                    appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());
                    continue;
                }

                // Only app, entity and permission item are set on the range entry. The same fields
                // are what doCheckNextGrpRange leaves meaningful on sub-group entries before
                // comparing.
                AdmGrpFunperm one = new AdmGrpFunperm();
                one.setAppId(appId);
                one.setEntNum(entNum);
                one.setPermItemId(permitemId);
                grpWillRangeSetMap.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(one);
                grpIdLongNumMap.put(adminGroupId, admGrpDyn.getString("longnumber"));
                // Only the first passing row of a group is kept, so every sub-group message for
                // that group lands on that one row.
                if(null == grpIdExtendedDataEntityMap.get(adminGroupId)){
                    grpIdExtendedDataEntityMap.put(adminGroupId, extendedData);
                }
            } catch (Exception e) {
                // Index 1 of the current thread's stack trace names the running method. The row
                // gets the message before the KDBizException aborts the rest of the validation.
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                addErrorMessage(extendedData,e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), e.getMessage()));
            }
        }

        // 校验各管理员组的下级组功能权限是否都在将要生成的范围内
        if (null != dataEntities && dataEntities.length > 0) {
            // Entries come out in insertion order from the LinkedHashMap, so groups are checked in
            // the order their first valid row appeared.
            for (Map.Entry<Long, Set<AdmGrpFunperm>> grpWillRangeSet : grpWillRangeSetMap.entrySet()) {
                Long admGrpId = grpWillRangeSet.getKey();
                Set<AdmGrpFunperm> willRange = grpWillRangeSet.getValue();
                ExtendedDataEntity extendedData = grpIdExtendedDataEntityMap.get(admGrpId);
                if (null != admGrpId && null != willRange && !willRange.isEmpty() && null != extendedData) {

                    Set<AdmGrpFunperm> assigned = AdmGrpFunpermService.getAssigned(admGrpId);
                    // The range being checked is the new rows plus whatever
                    // AdmGrpFunpermService.getAssigned returns for the group. A sub-group
                    // permission covered by either source passes.
                    willRange.addAll(assigned);

                    // 循环校验每个下级组的功能权限是否都在 willRange 中
                    String admGrpLongNum = grpIdLongNumMap.get(admGrpId);
                    // The LinkedHashSet keeps messages in discovery order and stores a repeated
                    // identical message once.
                    Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
                    checkNextGrpRange(admGrpLongNum, admGrpId, willRange, grpErrorInfoSet);

                    if(null != grpErrorInfoSet && !grpErrorInfoSet.isEmpty()){
                        grpErrorInfoSet.forEach(x-> addErrorMessage(extendedData, x));
                    }
                }
            }
        }
    }

    /**
     * Returns the first failing rule, in this order: current user is an administrator; group
     * exists and, when loaded from the database, has a non-zero id; app metadata exists; entity
     * and permission item exist in the preloaded maps; group belongs to the enabled scheme; the
     * user may operate on the group; the permission lies in the group's assignable range. For
     * example, a non-admin user fails at the first rule whatever the row holds. A response with
     * hasAllFunperm true passes the last rule without any item lookup.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        Map<Object, DynamicObject> entDynMap = saveCheckParam.getEntDynMap();
        Map<Object, DynamicObject> permitemDynMap = saveCheckParam.getPermitemDynMap();
        String curAppId = saveCheckParam.getCurAppId();
        String curEntNum = saveCheckParam.getCurEntNum();
        String curPermItemId = saveCheckParam.getCurPermItemId();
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
        // Only enforced for groups loaded from the database. When admGrpFromDB is false, the id
        // and the operability rules further down are both skipped.
        if (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId))) {
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        AppInfo curApp = AppHelper.getMetaAppInfo(curAppId);
        if (null == curApp) {
            String info = ResManager.getKDString("AdmGrpFunpermSaveValidator_8", "bos-permission-opplugin", curAppId);
            return PermResult.fail(info);
        }
        // An empty or null map fails exactly like a missing key, with the same message.
        if (null == entDynMap || entDynMap.isEmpty() || null == entDynMap.get(curEntNum)) {
            String info = ResManager.loadKDString("业务对象不存在。", "AdmGrpFunpermSaveValidator_5", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        DynamicObject curEnt = entDynMap.get(curEntNum);
        if (null == permitemDynMap || permitemDynMap.isEmpty() || null == permitemDynMap.get(curPermItemId)) {
            String info = ResManager.loadKDString("权限项不存在。", "AdmGrpFunpermSaveValidator_6", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        DynamicObject curPermItem = permitemDynMap.get(curPermItemId);

        String curAdmGrpName = curAdmGrpDyn.getString("name");
        Long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);
        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        // The group must belong to the currently enabled scheme. Objects.equals treats two nulls
        // as equal, so a null enabled id matches only a group whose scheme id is also null.
        if(!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)){
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。",
                    "AdmGrpSaveValidator_3", "bos-permission-opplugin"), curAdmGrpName));
        }
        // The emptiness test comes first, so the contains call below never runs on a null set.
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }
        // Membership is tested on the string form of the id, because the operable set holds
        // strings.
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。",
                    "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }
        String appId = curApp.getId();
        String appName = null == curApp ? appId : curApp.getName().getLocaleValue();
        String curEntityName = curEnt.getString("name");
        String curPermItemName = curPermItem.getString("name");
        // A null response is treated as no assignable permissions at all and reported with the
        // full app-object-item message.
        if (null == admGrpHasPermResp) {
            String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的功能范围中没有以下权限：\r\n%2$s-%3$s-%4$s。",
                    "AdmGrpFunpermSaveValidator_2", "bos-permission-opplugin"), curAdmGrpName, appName, curEntityName, curPermItemName);
            return PermResult.fail(info);
        }
        // The entity number and item id are read back from the loaded records, and these values
        // are what get matched against funpermSet.
        String entNum = curEnt.getString("number");
        String permitemId = curPermItem.getString("id");

        boolean hasAllFunperm = admGrpHasPermResp.isHasAllFunperm();
        Set<AdmGrpFunperm> funpermSet = admGrpHasPermResp.getFunpermSet();

        if (!hasAllFunperm) {
            if (null == funpermSet || funpermSet.isEmpty()) {
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的功能范围中没有以下权限：\r\n%2$s-%3$s-%4$s。",
                        "AdmGrpFunpermSaveValidator_2", "bos-permission-opplugin"), curAdmGrpName, appName, curEntityName, curPermItemName);
                return PermResult.fail(info);
            }

            // The app-only lookup runs first so a group with nothing in the app gets the app-level
            // message. A group that has the app but not this object and item falls through to the
            // exact match below.
            AdmGrpFunperm findOneApp = funpermSet.stream().filter(x -> Objects.equals(appId, x.getAppId())).findFirst().orElse(null);
            if (null == findOneApp) {
                String info = String.format(ResManager.loadKDString("管理员组“%1$s”的功能范围中没有应用“%2$s”的权限。",
                        "AdmGrpFunpermSaveValidator_3", "bos-permission-opplugin"), curAdmGrpName, appName);
                return PermResult.fail(info);
            }

            // All three of app id, entity number and permission item id must match one entry. For
            // example, an entry for app A, object E1, item P1 does not cover a row asking for A,
            // E2, P1.
            AdmGrpFunperm findOne = funpermSet.stream().filter(x -> Objects.equals(appId, x.getAppId()) && Objects.equals(entNum, x.getEntNum()) && Objects.equals(permitemId, x.getPermItemId())).findFirst().orElse(null);
            if (null == findOne) {
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的功能范围中没有以下权限：\r\n%2$s-%3$s-%4$s。",
                        "AdmGrpFunpermSaveValidator_2", "bos-permission-opplugin"), curAdmGrpName, appName, curEntityName, curPermItemName);
                return PermResult.fail(info);
            }
        }
        return PermResult.ok();
    }

    /**
     * 递归校验各下级管理员组的功能权限是否都在 willRange 中，不在时把提示加入 grpErrorInfoSet
     */
    public static void checkNextGrpRange(String curAdmGrpLongNumber, Long curAdmGrpId, Set<AdmGrpFunperm> willRange, Set<String> grpErrorInfoSet) {
        // With no long number or an empty range there is nothing to compare, so no message is
        // produced.
        if (StringUtils.isEmpty(curAdmGrpLongNumber) || null == willRange || willRange.isEmpty()) {
            return;
        }
        // Sub-group ids come back as strings and are converted to Long below. A non-numeric id
        // would make Long.valueOf throw NumberFormatException.
        Set<String> allSub = AdminGroupService.getAdmGrpAllSub(curAdmGrpLongNumber, curAdmGrpId, false);
        if (null == allSub || allSub.isEmpty()) {
            return;
        }
        // A null argument is swapped for a local set, and messages written to that local set never
        // reach the caller.
        grpErrorInfoSet =  null == grpErrorInfoSet ? new LinkedHashSet<>(0) : grpErrorInfoSet;
        Set<Long> collect = allSub.stream().map(Long::valueOf).collect(Collectors.toSet());
        Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(collect);
        for (Map.Entry<Long, AdmGroup> admGroupInfo : admGroupInfoMap.entrySet()) {
            Long grpId = admGroupInfo.getKey();
            // Each sub-group is checked against the same willRange from the top group, not against
            // its own parent's range.
            String info = doCheckNextGrpRange(willRange, grpId);
            if(!StringUtils.isEmpty(info)){
                grpErrorInfoSet.add(info);
            }

            AdmGroup admGroup = admGroupInfo.getValue();
            // Recurses from each sub-group with its own long number. If a group is reached again
            // through a nested call, its identical message is stored only once by the set.
            checkNextGrpRange(admGroup.getLongNum(), admGroup.getId(), willRange, grpErrorInfoSet);
        }
    }

    /**
     * Loads the sub-group's current functional permissions and returns one message listing those
     * left after removing willRange entries. It returns null when nothing is left over, when the
     * range is empty, or when the id is null or zero. For example, with willRange holding A-E1-P1
     * and A-E2-P1, a sub-group holding A-E3-P1 yields a message naming A-E3-P1.
     */
    private static String doCheckNextGrpRange(Set<AdmGrpFunperm> willRange, Long grpId) {
        if (null == willRange || willRange.isEmpty() || null == grpId || Objects.equals(0L, grpId)) {
            return null;
        }
        GetAdmGrpFunpermReq req = PermBuilder.of(GetAdmGrpFunpermReq::new)
                .with(GetAdmGrpFunpermReq::setAdminGroupIdSet, ListUtil.newHashSet(grpId))
                .build();
        Map<Long, Set<AdmGrpFunperm>> admGrpFunpermSetMap = AdmGrpFunpermService.getAdmGrpFunpermSetMap(req);
        // A group absent from the returned map counts as holding no permissions, which produces no
        // difference and so no message.
        Set<AdmGrpFunperm> admGrpFunperms = null == admGrpFunpermSetMap.get(grpId) ? new HashSet<>(0) : admGrpFunpermSetMap.get(grpId);
        admGrpFunperms.forEach(x -> {
            // The group id and number, app number and item number are cleared so the loaded
            // entries carry the same kinds of fields as the willRange entries before the
            // difference is taken.
            x.setAdminGroupId(null);
            x.setAdminGroupNum(null);
            x.setAppNum(null);
            x.setPermItemNum(null);
        });

        // Copies are passed, so neither the loaded set nor willRange is changed by the removal.
        List<AdmGrpFunperm> diff = ListUtil.removeAll(new ArrayList<>(admGrpFunperms), new ArrayList<>(willRange));
        if (null != diff && !diff.isEmpty()) {
            AdmGrpFunperm first = diff.get(0);
            // Each leftover entry is rendered as app name, entity name and item name joined by
            // hyphens, and the list is merged by ConstantsHelper.getDesc_MultiItems. The group
            // name is read from the first leftover entry.
            String descMultiItems = ConstantsHelper.getDesc_MultiItems(diff.stream().map(x -> new StringBuilder(x.getAppName()).append("-").append(x.getEntName()).append("-").append(x.getPermItemName())).collect(Collectors.toList()));
            String info = String.format(ResManager.getKDString("AdmGrpFunpermSaveValidator_7", "bos-permission-opplugin"), first.getAdminGroupName(), descMultiItems);
            return info;
        }
        return null;
    }

    /**
     * Clears the shared buffer before writing, so each row's message holds only its own text.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity extendedData, String info){
        errorInfo.setLength(0);
        errorInfo.append(info);
        addErrorMessage(extendedData, errorInfo.toString());
    }

}
