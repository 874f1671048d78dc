/*
 * Validates a batch of admin group saves: for each entity it first checks the caller's rights and
 * the group itself, swaps in the object that will be saved, and then checks the pending assignment
 * changes for that group. The pending changes arrive as JSON in option variables, with one add map
 * and one delete map per dimension (function permissions, business units, business organizations,
 * additional users, apps), each keyed by bill number. Base data for all pending additions is
 * fetched once before the loop. After the loop every map, now keyed by group number, is written
 * back to the option variables.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpAppDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpBizUnitDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpFunpermDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpOrgAddUserDelValidator;
import kd.bos.permission.opplugin.validator.del.admingroup.AdmGrpOrgDelValidator;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description:保存时校验
 **/
public class AdmGrpSaveValidator extends AbstractValidator {

    /**
     * Shared logger for both catch blocks in validate; the exception is passed as the last
     * argument so its stack trace is logged.
     */
    private static final Log log = LogFactory.getLog(AdmGrpSaveValidator.class);

    /**
     * Returns the operation's variables, or an empty map when the option has none, so every later
     * get returns null and each pending-change map parses as empty. The fallback map is not
     * attached to the option; the write-back in validate goes through setVariableValue instead.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * Runs the whole save check. Anything thrown, including a JSON parsing failure and the
     * exception rethrown from the per-entity loop, reaches the outer catch and becomes a
     * KDBizException, so the save stops instead of going on with partial errors.
     */
    @Override
    public void validate() {
        // Parsing, the shared lookups and the loop sit in one try, so a malformed variable or a
        // failing service call turns into a single save failure message.
        try {
            // 当前登录用户
            long currUserId = RequestContext.get().getCurrUserId();
            // 前端传递的变量，用于传递管理员分组的分配变更
            Map<String, String> variables = getOptionVariables();

            // 获取拟删除的管理员分组功能权限数据
            String willDelFunpermMapStr = variables.get("willDelFunpermMap");
            // Each pending-change variable is parsed with Jackson into a map from bill number to a
            // set of entries; a missing or empty string gives an empty mutable map, so the check
            // methods and the write-back never see null. Example: a variable absent from the
            // option yields an empty map, and the matching check method returns at once for every
            // entity.
            Map<String/*管理员分组编号*/, Set<AdmGrpFunperm>> willDelFunpermMap = StringUtils.isEmpty(willDelFunpermMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willDelFunpermMapStr, new TypeReference<HashMap<String, Set<AdmGrpFunperm>>>() {
                    });
            // 获取拟新增的管理员分组功能权限数据
            String willAddFunpermMapStr = variables.get("willAddFunpermMap");
            // The add maps are read by getRelatedBd as well as by the add checks, so their keys
            // must be the bill numbers of the entities in this batch.
            Map<String/*管理员分组编号*/, Set<AdmGrpFunperm>> willAddFunpermMap = StringUtils.isEmpty(willAddFunpermMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willAddFunpermMapStr, new TypeReference<HashMap<String, Set<AdmGrpFunperm>>>() {
                    });

            // 获取拟删除的管理员分组业务单元数据
            String willDelBizUnitMapStr = variables.get("willDelBizUnitMap");
            // Business unit entries carry org ids, just as organization entries do; getRelatedBd
            // merges both into one org id set.
            Map<String/*管理员分组编号*/, Set<AdmGrpBizUnit>> willDelBizUnitMap = StringUtils.isEmpty(willDelBizUnitMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willDelBizUnitMapStr, new TypeReference<HashMap<String, Set<AdmGrpBizUnit>>>() {
                    });
            // 获取拟新增的管理员分组业务单元数据
            String willAddBizUnitMapStr = variables.get("willAddBizUnitMap");
            Map<String/*管理员分组编号*/, Set<AdmGrpBizUnit>> willAddBizUnitMap = StringUtils.isEmpty(willAddBizUnitMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willAddBizUnitMapStr, new TypeReference<HashMap<String, Set<AdmGrpBizUnit>>>() {
                    });

            // 获取拟删除的管理员分组业务组织数据
            String willDelOrgMapStr = variables.get("willDelOrgMap");
            Map<String/*管理员分组编号*/, Set<AdmGrpOrg>> willDelOrgMap = StringUtils.isEmpty(willDelOrgMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willDelOrgMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrg>>>() {
                    });
            // 获取拟新增的管理员分组业务组织数据
            String willAddOrgMapStr = variables.get("willAddOrgMap");
            Map<String/*管理员分组编号*/, Set<AdmGrpOrg>> willAddOrgMap = StringUtils.isEmpty(willAddOrgMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willAddOrgMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrg>>>() {
                    });

            // 获取拟删除的管理员分组附加组织用户数据
            String willDelOrgAddUserMapStr = variables.get("willDelOrgAddUserMap");
            // Additional-user deletions are checked on their own; this delete map is not passed to
            // the additional-user add check, so it never reduces a range.
            Map<String/*管理员分组编号*/, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap = StringUtils.isEmpty(willDelOrgAddUserMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willDelOrgAddUserMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrgAddUser>>>() {
                    });
            // 获取拟新增的管理员分组附加组织用户数据
            String willAddOrgAddUserMapStr = variables.get("willAddOrgAddUserMap");
            Map<String/*管理员分组编号*/, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap = StringUtils.isEmpty(willAddOrgAddUserMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willAddOrgAddUserMapStr, new TypeReference<HashMap<String, Set<AdmGrpOrgAddUser>>>() {
                    });

            // 获取拟删除的管理员分组应用数据
            String willDelAppMapStr = variables.get("willDelAppMap");
            // App deletions are also handed to the app add check, which subtracts them from the
            // range it tests against child groups.
            Map<String/*管理员分组编号*/, Set<AdmGrpApp>> willDelAppMap = StringUtils.isEmpty(willDelAppMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willDelAppMapStr, new TypeReference<HashMap<String, Set<AdmGrpApp>>>() {
                    });
            // 获取拟新增的管理员分组应用数据
            String willAddAppMapStr = variables.get("willAddAppMap");
            Map<String/*管理员分组编号*/, Set<AdmGrpApp>> willAddAppMap = StringUtils.isEmpty(willAddAppMapStr) ? new HashMap<>(0) :
                    new ObjectMapper().readValue(willAddAppMapStr, new TypeReference<HashMap<String, Set<AdmGrpApp>>>() {
                    });


            // 控制策略可分配的最大虚拟管理员级别
            int adminLevelLimit = PermCommonUtil.getAdminLevelLimit();
            // 控制策略表perm_adminscheme 启用的方案
            Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
            // 当前用户可操作的管理员分组
            Set<String> canOperAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, true, "0");
            // 判断当前用户是否具有超级管理员权限
            boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
            // 当前用户可保存权限的管理员分组
            Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false, "0");
            // 当前用户的管理员类型
            AdminType adminType = PermissionServiceHelper.getAdminType(currUserId);


            //获取功能权限、业务单元、业务组织的 实体标识、功能标识、组织信息、用户信息 的 bd数据
            GetBaseDataDynMapResp relatedBd = this.getRelatedBd(dataEntities, willAddFunpermMap, willAddBizUnitMap, willAddOrgMap, willAddOrgAddUserMap, willAddAppMap);
            // relatedBd is built once for all entities. These four maps are shared read-only
            // inputs to the add checks: entity and permission item data for function permissions,
            // org data for both business units and organizations, and user data for additional
            // users.
            Map<Object, DynamicObject> entDynMap = relatedBd.getEntDynMap();
            Map<Object, DynamicObject> permitemDynMap = relatedBd.getPermItemDynMap();
            Map<Object, DynamicObject> orgDynMap = relatedBd.getOrgDynMap();
            Map<Object, DynamicObject> userDynMap = relatedBd.getUserDynMap();


            // 逐个校验待保存的管理员分组
            for (ExtendedDataEntity extendedData : dataEntities) {
                // Per-entity try: a failure adds the message to this entity and then rethrows, so
                // the first exception aborts the whole batch, not only this entity.
                try {
                    DynamicObject dyn = extendedData.getDataEntity();

                    // An entity without a data object is rejected and skipped before anything
                    // reads it.
                    if (null == dyn) {
                        // 数据包内容为空。
                        this.addErrorMessage(extendedData, ResManager.loadKDString("数据包内容为空。", "AdmGrpSaveValidator_5", "bos-permission-opplugin"));
                        continue;
                    }
                    // 管理员分组是否已存在
                    boolean fromDataBase = dyn.getDataEntityState().getFromDatabase();

                    // The core check uses the group set obtained with the true flag, while the
                    // assignment checks below use the set obtained with false; both come from the
                    // same service call and differ only in that argument. On success the result
                    // carries the object to be saved.
                    PermResult checkRes = check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                            .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)// 管理员分组是否已存在
                            .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, dyn) // 当前待保存的管理员组动态实体
                            .with(SaveCheckAdmGrpReq::setAdminLevelLimit, adminLevelLimit)// 控制策略可分配的最大虚拟管理员级别
                            .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                            .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                            .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canOperAdmGroupIdSet) //当前用户可操作的管理员分组
                            .build());


                    // Any non-zero code counts as failure, and the assignment checks are skipped
                    // for this entity because they need the object returned on success.
                    if (checkRes.getCode() != 0) {
                        addErrorMessage(extendedData, checkRes.getMsg());
                        continue;
                    }
                    // 校验通过 重设定待保存 动态实体
                    DynamicObject curAdmGrpDyn = (DynamicObject) checkRes.getData();

                    // For an existing group the returned object is the cached group with the
                    // submitted changes applied; for a new group it is the submitted object filled
                    // in from its parent. Every check method below reads id, number, name,
                    // longnumber and adminscheme_id from this replacement, not from the submitted
                    // object.
                    extendedData.setDataEntity(curAdmGrpDyn);


                    // 单据编号为空时不校验分配数据
                    String billNo = extendedData.getBillNo();
                    // Without a bill number there is no key for the pending-change maps, so the
                    // group itself is still validated but its assignments are not; getRelatedBd
                    // skips such entities the same way.
                    if (StringUtils.isEmpty(billNo)) {
                        continue;
                    }

                    // For each dimension the delete check runs before the add check. The add
                    // checks for function permissions, business units, organizations and apps also
                    // receive the matching delete map, to work out the range that remains after
                    // the save.
                    checkDelAdmGrpFunperm(willDelFunpermMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId, curUserIsAdmin);
                    checkAddAdmGrpFunperm(willAddFunpermMap, canSavePermAdmGroupIdSet, adminType, entDynMap, permitemDynMap, extendedData, fromDataBase, billNo, curEnableSchemeId, curUserIsAdmin, willDelFunpermMap);

                    checkDelAdmGrpBizUnit(willDelBizUnitMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId, curUserIsAdmin);
                    checkAddAdmGrpBizUnit(willAddBizUnitMap, canSavePermAdmGroupIdSet, orgDynMap, extendedData, fromDataBase, billNo, curEnableSchemeId, curUserIsAdmin, willDelBizUnitMap);

                    checkDelAdmGrpOrg(willDelOrgMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId, curUserIsAdmin);
                    checkAddAdmGrpOrg(willAddOrgMap, canSavePermAdmGroupIdSet, orgDynMap, extendedData, fromDataBase, billNo, curEnableSchemeId, curUserIsAdmin, willDelOrgMap);

                    checkDelAdmGrpOrgAddUser(willDelOrgAddUserMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId, curUserIsAdmin);
                    // Additional users get only the user base data map and no delete map.
                    checkAddAdmGrpOrgAddUser(willAddOrgAddUserMap, canSavePermAdmGroupIdSet, userDynMap, extendedData, fromDataBase, billNo, curEnableSchemeId, curUserIsAdmin);


                    checkDelAdmGrpApp(willDelAppMap, canSavePermAdmGroupIdSet, extendedData, billNo, curEnableSchemeId, curUserIsAdmin);
                    checkAddAdmGrpApp(willAddAppMap, canSavePermAdmGroupIdSet, extendedData, fromDataBase, billNo, curEnableSchemeId, curUserIsAdmin, willDelAppMap);

                } catch (Exception e) {
                    // getStackTrace()[1] is the frame of the method running this statement, so the
                    // log names validate.
                    log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                    // The message is attached to the entity before rethrowing; the outer catch
                    // then receives the rethrown exception, logs it and wraps its message once
                    // more.
                    addErrorMessage(extendedData, e.getMessage());
                    throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), e.getMessage()));
                }
            }

            // 回写变量
            getOption().setVariableValue("willDelFunpermMap", SerializationUtils.toJsonString(willDelFunpermMap));
            // Written back after the loop because the check methods re-key the maps in place from
            // bill number to group number; writing them earlier would keep the old keys.
            getOption().setVariableValue("willAddFunpermMap", SerializationUtils.toJsonString(willAddFunpermMap));

            getOption().setVariableValue("willDelBizUnitMap", SerializationUtils.toJsonString(willDelBizUnitMap));
            getOption().setVariableValue("willAddBizUnitMap", SerializationUtils.toJsonString(willAddBizUnitMap));

            getOption().setVariableValue("willDelOrgMap", SerializationUtils.toJsonString(willDelOrgMap));
            getOption().setVariableValue("willAddOrgMap", SerializationUtils.toJsonString(willAddOrgMap));

            getOption().setVariableValue("willDelOrgAddUserMap", SerializationUtils.toJsonString(willDelOrgAddUserMap));
            getOption().setVariableValue("willAddOrgAddUserMap", SerializationUtils.toJsonString(willAddOrgAddUserMap));

            getOption().setVariableValue("willDelAppMap", SerializationUtils.toJsonString(willDelAppMap));
            getOption().setVariableValue("willAddAppMap", SerializationUtils.toJsonString(willAddAppMap));

            // Set last, so it is only written when every entity has gone through the loop without
            // an exception.
            getOption().setVariableValue("ALREADY_CHECKBUSIPARAM", "1");

        } catch (Exception e) {
            // Outer handler: logs and puts the message into the localized save failure text; the
            // original exception is not attached as a cause.
            log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), e.getMessage()));
        }
    }

    /**
     * Checks each pending app deletion for one group. For every app id it builds a probe entry
     * with the group's id, number and name from the replaced entity plus its scheme, and passes it
     * to the app delete validator with the caller's saveable groups, admin flag and enabled
     * scheme. Failures are added to the entity and the loop goes on, so every failing app is
     * reported.
     */
    private void checkDelAdmGrpApp(Map<String/*管理员分组编号*/, Set<AdmGrpApp>> willDelAppMap, Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {

        // Looked up by bill number, the key the incoming map was built with.
        Set<AdmGrpApp> willDelSet = willDelAppMap.get(billNo);

        // With no pending deletions nothing is checked, and the map keeps its original key for
        // this group.
        if (null == willDelSet || willDelSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        for (AdmGrpApp one : willDelSet) {
            // Only the group fields and the app id are filled; the remaining constructor arguments
            // are null, so the delete validator sees nothing of the submitted entry except its app
            // id.
            AdmGrpApp curAdmGrpApp = new AdmGrpApp(null,
                    curAdmGrpDyn.getLong("id"),
                    curAdmGrpNum,
                    curAdmGrpDyn.getString("name"),
                    one.getAppId(),
                    null,
                    null);
            // The scheme comes from adminscheme_id on the replaced entity, not from the submitted
            // entry.
            curAdmGrpApp.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpAppDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpApp, curAdmGrpApp)// 当前待删除的管理员分组应用数据
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            // Errors are collected, not returned, so one failing app does not stop the others from
            // being checked.
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Re-keys the set under the group's number. Example: a map {A01 -> set} with group
            // number A02 becomes {A02 -> set}; when both are A01, the put below stores the same
            // set again under the same key.
            willDelAppMap.remove(billNo);
        }
        willDelAppMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Checks each pending app addition for one group, then checks that child groups stay inside
     * the app range the group will hold. Assignable apps are fetched for the parent id, so each
     * new app is validated against what the parent can hand down, together with whether the group
     * already exists and the caller's rights.
     */
    private void checkAddAdmGrpApp(Map<String/*管理员分组编号*/, Set<AdmGrpApp>> willAddAppMap, Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, boolean fromDataBase, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin, Map<String, Set<AdmGrpApp>> willDelAppMap) {

        Set<AdmGrpApp> willAddSet = willAddAppMap.get(billNo);

        if (null == willAddSet || willAddSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        // The parent id is read from the entity's own fields without a database read; it is 0 when
        // no parent is set.
        Long parentId = getParentId(curAdmGrpDyn);
        // 获取 可供分配的应用列表
        Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpAppService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
        // This may be null when the service returns no entry for that parent; it is passed to the
        // per-app validator as is.
        final AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);


        for (AdmGrpApp one : willAddSet) {
            // Called once per app with the same shared request values; only setCurAppId changes
            // between calls.
            PermResult check = AdmGrpAppSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)// 管理员分组是否已存在
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)// 上级分组可分配的应用
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)// 当前待保存的管理员组动态实体
                    .with(SaveCheckAdmGrpReq::setCurAppId, one.getAppId())// 应用id
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)// 当前用户是否超级管理员
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 1.1、获取当前管理员分组已有所有的应用授权
        //      把拟新增的数据与已分配的分组数据进行对比，检测细粒度分配和广度大小比较。
        Set<AdmGrpApp> willRange = new HashSet<AdmGrpApp>(willAddSet);
        // The effective range is (pending additions plus already assigned) minus pending
        // deletions. Example: additions {X}, assigned {Y, Z}, deletions {Z} give {X, Y}. Union and
        // removal use the HashSet equality of the entry type.
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        // A null id skips the assigned lookup, so the range is built only from additions minus
        // deletions.
        if (null != curAdmGrpId) {
            Set<AdmGrpApp> assigned = AdmGrpAppService.getAssigned(curAdmGrpId);
            willRange.addAll(assigned);
        }
        // 1.2、移除所有要删除的数据，其结果就是最终生效的数据
        Set<AdmGrpApp> willDelAppSet = null == willDelAppMap.get(billNo) ? new HashSet<>(0) : willDelAppMap.get(billNo);
        // Deletions are read under the bill number; an absent entry gives an empty set, so nothing
        // is removed.
        willRange.removeAll(willDelAppSet);

        // 2、获取子管理员组，判斷子管理员组中已分配的应用范围应被全部包括在 （'父管理员组'）当前分配的应用范围中。
        Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
        // The child check gets the group's longnumber and id together with the effective range,
        // and it appends messages to grpErrorInfoSet; the LinkedHashSet drops duplicate messages
        // and keeps their order.
        AdmGrpAppSaveValidator.checkNextGrpRange(curAdmGrpDyn.getString("longnumber"), curAdmGrpId, willRange, grpErrorInfoSet);
        if (null != grpErrorInfoSet && !grpErrorInfoSet.isEmpty()) {
            // Each collected message is added to this entity separately.
            grpErrorInfoSet.forEach(x -> addErrorMessage(extendedData, x));
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Same re-keying as in the delete checks, applied to the add map; the write-back in
            // validate then emits the new key.
            willAddAppMap.remove(billNo);
        }
        willAddAppMap.put(curAdmGrpNum, willAddSet);
    }


    /**
     * Checks each pending additional-user deletion for one group. The probe entry holds the group
     * fields, the user id and the group's scheme, and every failure is collected on the entity.
     * Afterwards the set is stored under the group's number.
     */
    private void checkDelAdmGrpOrgAddUser(Map<String/*管理员分组编号*/, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap, Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpOrgAddUser> willDelSet = willDelOrgAddUserMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        for (AdmGrpOrgAddUser one : willDelSet) {
            // Only the user id is copied from the submitted entry; the other entry fields stay
            // null.
            AdmGrpOrgAddUser curAdmGrpOrgAddUser = new AdmGrpOrgAddUser(null,
                    curAdmGrpDyn.getLong("id"),
                    curAdmGrpNum,
                    curAdmGrpDyn.getString("name"),
                    one.getUserId(),
                    null,
                    null,
                    null);
            curAdmGrpOrgAddUser.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpOrgAddUserDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpOrgAddUser, curAdmGrpOrgAddUser)// 当前待删除的管理员分组附加组织用户数据
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelOrgAddUserMap.remove(billNo);
        }
        willDelOrgAddUserMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Checks pending additional-user additions. Unlike the other add checks, it fetches no
     * assignable list from the parent and runs no child range check; each user is validated
     * against the group's current user assignments and the shared user base data instead.
     */
    private void checkAddAdmGrpOrgAddUser(Map<String/*管理员分组编号*/, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap, Set<String> canSavePermAdmGroupIdSet, Map<Object, DynamicObject> userDynMap, ExtendedDataEntity extendedData, boolean fromDataBase, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {

        Set<AdmGrpOrgAddUser> willAddSet = willAddOrgAddUserMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");


        // 获取当前管理员组已授权用户数据
        Map<String, Set<Long>> orgAddUserAssignedMap = AdmGrpOrgAddUserService.getAdmGrpUserIdSetMap(Sets.newHashSet(curAdmGrpNum));

        // The assigned-user map is fetched once for this group, keyed by group number, and reused
        // for every user in the loop.
        for (AdmGrpOrgAddUser one : willAddSet) {
            // Here setCurUserId carries the user being assigned, not the logged-in user.
            PermResult check = AdmGrpOrgAddUserSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)// 管理员分组是否已存在
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)// 当前待保存的管理员组动态实体
                    .with(SaveCheckAdmGrpReq::setUserDynMap, userDynMap)//   人员数据 map
                    .with(SaveCheckAdmGrpReq::setCurUserId, one.getUserId())// 待分配的用户id
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .with(SaveCheckAdmGrpReq::setOrgAddUserAssignedMap, orgAddUserAssignedMap)// 当前分组已授权数据
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Re-keys the add set under the group's number, as the other checks do.
            willAddOrgAddUserMap.remove(billNo);
        }
        willAddOrgAddUserMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * Checks pending business organization deletions for one group. The probe carries the group
     * fields, the org id, false in the last constructor slot and the group's scheme. Every failure
     * is collected, then the set is re-keyed under the group's number.
     */
    private void checkDelAdmGrpOrg(Map<String/*管理员分组编号*/, Set<AdmGrpOrg>> willDelOrgMap, Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpOrg> willDelSet = willDelOrgMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        for (AdmGrpOrg one : willDelSet) {
            AdmGrpOrg curAdmGrpOrg = new AdmGrpOrg(null,
                    curAdmGrpDyn.getLong("id"),
                    curAdmGrpNum,
                    curAdmGrpDyn.getString("name"),
                    one.getOrgId(),
                    null,
                    null,
                    null,
                    false);

            curAdmGrpOrg.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpOrgDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpOrg, curAdmGrpOrg)// 当前待删除的管理员分组业务组织数据
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelOrgMap.remove(billNo);
        }
        willDelOrgMap.put(curAdmGrpNum, willDelSet);

    }

    /**
     * Checks pending business organization additions. Each org id is validated against what the
     * parent can assign and against the shared org base data; then the organizations the group
     * will hold after the save are tested against its child groups.
     */
    private void checkAddAdmGrpOrg(Map<String/*管理员分组编号*/, Set<AdmGrpOrg>> willAddOrgMap, Set<String> canSavePermAdmGroupIdSet, Map<Object, DynamicObject> orgDynMap, ExtendedDataEntity extendedData, boolean fromDataBase, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin, Map<String, Set<AdmGrpOrg>> willDelOrgMap) {
        Set<AdmGrpOrg> willAddSet = willAddOrgMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        // Assignable organizations are fetched for the parent, not for the group being saved.
        Long parentId = getParentId(curAdmGrpDyn);
        // 获取 可供分配的业务组织列表
        Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpOrgService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
        final AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

        for (AdmGrpOrg one : willAddSet) {
            // Only setCurOrgId differs between calls; the org data map is the batch-wide one from
            // getRelatedBd.
            PermResult check = AdmGrpOrgSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)// 管理员分组是否已存在
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)// 上级分组可分配的业务组织
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)// 当前待保存的管理员组动态实体
                    .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)//   组织维度bd数据 map
                    .with(SaveCheckAdmGrpReq::setCurOrgId, one.getOrgId())// 待分配的组织id
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 1.1、获取当前管理员分组已有所有的业务组织权限。
        //      把拟新增的数据与已分配的分组数据进行对比，检测细粒度分配和广度大小比较。
        Set<AdmGrpOrg> willRange = new HashSet<AdmGrpOrg>(willAddSet);
        // Same range arithmetic as for apps: additions plus assigned minus deletions. Example:
        // additions {O1}, assigned {O2} and no deletions give {O1, O2}.
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        if (null != curAdmGrpId) {
            Set<AdmGrpOrg> assigned = AdmGrpOrgService.getAssigned(curAdmGrpId);
            willRange.addAll(assigned);
        }
        // 1.2、移除所有要删除的数据，其结果就是最终生效的数据
        Set<AdmGrpOrg> willDelOrgSet = null == willDelOrgMap.get(billNo) ? new HashSet<>(0) : willDelOrgMap.get(billNo);
        // Deletions are looked up by bill number, the same key used for the additions.
        willRange.removeAll(willDelOrgSet);

        // 2、获取子管理员组，判斷子管理员组中已分配的业务组织的范围应被全部包括在 （'父管理员组'）当前分配的业务组织范围中。
        Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
        // Child groups, found through this group's longnumber and id, are checked against the
        // effective org range; their messages are collected, not returned.
        AdmGrpOrgSaveValidator.checkNextGrpRange(curAdmGrpDyn.getString("longnumber"), curAdmGrpId, willRange, grpErrorInfoSet);
        if (null != grpErrorInfoSet && !grpErrorInfoSet.isEmpty()) {
            grpErrorInfoSet.forEach(x -> addErrorMessage(extendedData, x));
        }


        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Re-keys the add set so the written-back map uses the group number.
            willAddOrgMap.remove(billNo);
        }
        willAddOrgMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * Checks pending business unit deletions the same way as organization deletions, but through
     * the business unit delete validator.
     */
    private void checkDelAdmGrpBizUnit(Map<String/*管理员分组编号*/, Set<AdmGrpBizUnit>> willDelBizUnitMap, Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {


        Set<AdmGrpBizUnit> willDelSet = willDelBizUnitMap.get(billNo);
        if (null == willDelSet || willDelSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        for (AdmGrpBizUnit one : willDelSet) {
            AdmGrpBizUnit curAdmGrpBizUnit = new AdmGrpBizUnit(null,
                    curAdmGrpDyn.getLong("id"),
                    curAdmGrpNum,
                    curAdmGrpDyn.getString("name"),
                    one.getOrgId(),
                    null,
                    null,
                    null,
                    false);

            // The scheme id is taken from the replaced entity.
            curAdmGrpBizUnit.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpBizUnitDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpBizUnit, curAdmGrpBizUnit)// 当前待删除的管理员分组业务单元数据
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Re-keys the delete set under the group's number.
            willDelBizUnitMap.remove(billNo);
        }
        willDelBizUnitMap.put(curAdmGrpNum, willDelSet);

    }

    /**
     * Checks pending business unit additions against the parent's assignable business units and
     * the shared org data, then tests the resulting business unit range against the child groups.
     */
    private void checkAddAdmGrpBizUnit(Map<String/*管理员分组编号*/, Set<AdmGrpBizUnit>> willAddBizUnitMap, Set<String> canSavePermAdmGroupIdSet, Map<Object, DynamicObject> orgDynMap, ExtendedDataEntity extendedData, boolean fromDataBase, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin, Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap) {

        Set<AdmGrpBizUnit> willAddSet = willAddBizUnitMap.get(billNo);
        if (null == willAddSet || willAddSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        Long parentId = getParentId(curAdmGrpDyn);
        // 获取 可供分配的业务单元列表
        Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpBizUnitService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));
        // The map holds one entry per requested parent id; only this group's parent was requested.
        final AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

        for (AdmGrpBizUnit one : willAddSet) {
            PermResult check = AdmGrpBizUnitSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)// 管理员分组是否已存在
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)// 上级分组可分配的业务单元
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)// 当前待保存的管理员组动态实体
                    .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)//   组织维度bd数据 map
                    .with(SaveCheckAdmGrpReq::setCurOrgId, one.getOrgId())// 待分配的组织id
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 1.1、获取当前管理员分组已有所有的业务单元权限。
        //      把拟新增的数据与已分配的分组数据进行对比，检测细粒度分配和广度大小比较。
        Set<AdmGrpBizUnit> willRange = new HashSet<AdmGrpBizUnit>(willAddSet);
        // The effective range is additions plus current business units minus pending deletions; a
        // null id leaves out the current ones.
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        if (null != curAdmGrpId) {
            Set<AdmGrpBizUnit> assigned = AdmGrpBizUnitService.getAssigned(curAdmGrpId);
            willRange.addAll(assigned);
        }
        // 1.2、移除所有要删除的数据，其结果就是最终生效的数据
        Set<AdmGrpBizUnit> willDelBizUnitSet = null == willDelBizUnitMap.get(billNo) ? new HashSet<>(0) : willDelBizUnitMap.get(billNo);
        willRange.removeAll(willDelBizUnitSet);

        // 2、获取子管理员组，判斷子管理员组中已分配的业务单元的范围应被全部包括在 （'父管理员组'）当前分配的业务单元范围中。
        Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
        // The child groups' business unit ranges are tested against this effective set, and any
        // messages go to the entity.
        AdmGrpBizUnitSaveValidator.checkNextGrpRange(curAdmGrpDyn.getString("longnumber"), curAdmGrpId, willRange, grpErrorInfoSet);
        if (null != grpErrorInfoSet && !grpErrorInfoSet.isEmpty()) {
            grpErrorInfoSet.forEach(x -> addErrorMessage(extendedData, x));
        }


        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Re-keys the add set under the group's number.
            willAddBizUnitMap.remove(billNo);
        }
        willAddBizUnitMap.put(curAdmGrpNum, willAddSet);
    }

    /**
     * Checks pending function permission deletions. Here a function permission is identified by
     * app id, entity number and permission item id, which are the only fields copied into the
     * probe besides the group fields.
     */
    private void checkDelAdmGrpFunperm(Map<String/*管理员分组编号*/, Set<AdmGrpFunperm>> willDelFunpermMap, Set<String> canSavePermAdmGroupIdSet, ExtendedDataEntity extendedData, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin) {
        Set<AdmGrpFunperm> willDelSet = willDelFunpermMap.get(billNo);

        if (null == willDelSet || willDelSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        for (AdmGrpFunperm one : willDelSet) {
            AdmGrpFunperm curAdmGrpFunperm = new AdmGrpFunperm(null,
                    curAdmGrpDyn.getLong("id"),
                    curAdmGrpNum,
                    curAdmGrpDyn.getString("name"),
                    one.getAppId(),
                    null,
                    null,
                    one.getEntNum(),
                    null,
                    one.getPermItemId(),
                    null,
                    null);
            // The scheme id is taken from the replaced entity, as in the other delete checks.
            curAdmGrpFunperm.setAdminScheme(curAdmGrpDyn.getLong("adminscheme_id"));
            PermResult check = AdmGrpFunpermDelValidator.check(PermBuilder.of(DelCheckAdmGrpReq::new)
                    .with(DelCheckAdmGrpReq::setCurAdmGrpFunperm, curAdmGrpFunperm)// 当前待删除的管理员分组功能权限数据
                    .with(DelCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(DelCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(DelCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            willDelFunpermMap.remove(billNo);
        }
        willDelFunpermMap.put(curAdmGrpNum, willDelSet);
    }

    /**
     * Checks pending function permission additions. The assignable permissions are computed from
     * the group entity, its parent id, the caller's admin type and a true flag; each entry is then
     * validated on app id, entity number and permission item id using the shared entity and
     * permission item data. Finally the effective permission set is checked against the child
     * groups.
     */
    private void checkAddAdmGrpFunperm(Map<String/*管理员分组编号*/, Set<AdmGrpFunperm>> willAddFunpermMap, Set<String> canSavePermAdmGroupIdSet, AdminType adminType, Map<Object, DynamicObject> entDynMap, Map<Object, DynamicObject> permitemDynMap, ExtendedDataEntity extendedData, boolean fromDataBase, String billNo, Long curEnableSchemeId, boolean curUserIsAdmin, Map<String, Set<AdmGrpFunperm>> willDelFunpermMap) {
        Set<AdmGrpFunperm> willAddSet = willAddFunpermMap.get(billNo);

        if (null == willAddSet || willAddSet.isEmpty()) return;

        DynamicObject curAdmGrpDyn = extendedData.getDataEntity();
        String curAdmGrpNum = curAdmGrpDyn.getString("number");

        // Unlike the other add checks, the assignable lookup here returns a single response for
        // this group, not a map keyed by parent.
        Long parentId = getParentId(curAdmGrpDyn);
        // 获取 可供分配的功能权限列表
        AdmGrpHasPermResp admGrpHasPermResp = AdmGrpFunpermService.getAssignableAdmGrpHasPerm(curAdmGrpDyn, parentId, adminType, true);

        for (AdmGrpFunperm one : willAddSet) {
            // Three values change per call: app id, entity number and permission item id.
            PermResult check = AdmGrpFunpermSaveValidator.check(PermBuilder.of(SaveCheckAdmGrpReq::new)
                    .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, fromDataBase)// 管理员分组是否已存在
                    .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)// 当前用户可保存权限的管理员分组
                    .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)// 可分配的功能权限
                    .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, curAdmGrpDyn)// 当前待保存的管理员组动态实体
                    .with(SaveCheckAdmGrpReq::setEntDynMap, entDynMap)//   实体标识数据 map
                    .with(SaveCheckAdmGrpReq::setPermitemDynMap, permitemDynMap)//   功能标识数据 map
                    .with(SaveCheckAdmGrpReq::setCurAppId, one.getAppId())// 应用ID
                    .with(SaveCheckAdmGrpReq::setCurEntNum, one.getEntNum())// 实体标识
                    .with(SaveCheckAdmGrpReq::setCurPermItemId, one.getPermItemId())// 功能标识
                    .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin) // 当前用户是否超级管理员
                    .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId) // 控制策略表perm_adminscheme 启用的方案Id
                    .build());
            if (!check.isOk()) {
                // 收集失败
                addErrorMessage(extendedData, check.getMsg());
            }
        }


        // 1.1、获取当前管理员分组已有所有的功能权限。
        //      把拟新增的数据与已分配的分组数据进行对比，检测细粒度分配和广度大小比较。
        Set<AdmGrpFunperm> willRange = new HashSet<AdmGrpFunperm>(willAddSet);
        // Range example: additions {(app1, ent1, item1)}, assigned {(app1, ent1, item2)} and
        // deletions {(app1, ent1, item2)} give {(app1, ent1, item1)}, provided the assigned and
        // deleted entries are equal.
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");

        // A null id skips the assigned lookup, so a new group's range is its additions minus
        // deletions.
        if (null != curAdmGrpId) {
            Set<AdmGrpFunperm> assigned = AdmGrpFunpermService.getAssigned(curAdmGrpId);
            willRange.addAll(assigned);
        }
        // 1.2、移除所有要删除的数据，其结果就是最终生效的数据
        Set<AdmGrpFunperm> willDelFunpermSet = null == willDelFunpermMap.get(billNo) ? new HashSet<>(0) : willDelFunpermMap.get(billNo);
        willRange.removeAll(willDelFunpermSet);

        // 2、获取子管理员组，判斷子管理员组中已分配的功能权限范围应被全部包括在 （'父管理员组'）当前分配的功能权限范围中。
        Set<String> grpErrorInfoSet = new LinkedHashSet<>(8);
        // Child groups are checked against the effective permission set; their messages are
        // collected into the LinkedHashSet.
        AdmGrpFunpermSaveValidator.checkNextGrpRange(curAdmGrpDyn.getString("longnumber"), curAdmGrpId, willRange, grpErrorInfoSet);
        if (null != grpErrorInfoSet && !grpErrorInfoSet.isEmpty()) {
            grpErrorInfoSet.forEach(x -> addErrorMessage(extendedData, x));
        }

        // 按当前分组编号重设定
        if (!Objects.equals(billNo, curAdmGrpNum)) {
            // Re-keys the add set so the written-back map uses the group number.
            willAddFunpermMap.remove(billNo);
        }
        willAddFunpermMap.put(curAdmGrpNum, willAddSet);

    }

    /**
     * 获取 bd数据 map
     */
    private GetBaseDataDynMapResp getRelatedBd(ExtendedDataEntity[] dataEntities, Map<String/*管理员分组编号*/, Set<AdmGrpFunperm>> willAddFunpermMap, Map<String/*管理员分组编号*/, Set<AdmGrpBizUnit>> willAddBizUnitMap, Map<String/*管理员分组编号*/, Set<AdmGrpOrg>> willAddOrgMap, Map<String/*管理员分组编号*/, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap, Map<String/*管理员分组编号*/, Set<AdmGrpApp>> willAddAppMap) {

        // Collects over the whole batch every id the add checks will need base data for, so one
        // getBaseDataDynMap call serves all entities; the HashSets drop ids repeated across
        // groups.
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<String> appIdSet = new HashSet<>(8);
        Set<String> funperm_entNumSet = new HashSet<>(8);
        Set<String> funperm_permItemIdSet = new HashSet<>(8);
        Set<Long> bizunitAndOrg_orgIdSet = new HashSet<>(8);
        Set<Long> userIdSet = new HashSet<>(8);

        // Only the add maps are scanned; the delete checks in this class take no base data maps.
        for (ExtendedDataEntity extendedData : dataEntities) {

            DynamicObject dyn = extendedData.getDataEntity();

            // Entities without data or bill number are skipped, the same as in the loop in
            // validate.
            if (null == dyn) continue;
            // 单据编号为空时不收集分配数据
            String billNo = extendedData.getBillNo();
            if (StringUtils.isEmpty(billNo)) continue;

            // The primary key is collected when present and is cast to Long.
            Object billPkId = extendedData.getBillPkId();
            if (null != billPkId) {
                admGrpIdSet.add((Long) billPkId);
            }

            // Function permissions contribute their app id, entity number and permission item id.
            Set<AdmGrpFunperm> admGrpFunpermSet = willAddFunpermMap.get(billNo);
            if (null != admGrpFunpermSet && !admGrpFunpermSet.isEmpty()) {
                for (AdmGrpFunperm admGrpFunperm : admGrpFunpermSet) {
                    appIdSet.add(admGrpFunperm.getAppId());
                    funperm_entNumSet.add(admGrpFunperm.getEntNum());
                    funperm_permItemIdSet.add(admGrpFunperm.getPermItemId());
                }
            }

            // Business units and organizations both feed one org id set, so validate passes the
            // same orgDynMap to both add checks.
            Set<AdmGrpBizUnit> bizUnitSet = willAddBizUnitMap.get(billNo);
            if (null != bizUnitSet && !bizUnitSet.isEmpty()) {
                for (AdmGrpBizUnit admGrpBizUnit : bizUnitSet) {
                    bizunitAndOrg_orgIdSet.add(admGrpBizUnit.getOrgId());
                }
            }

            Set<AdmGrpOrg> orgSet = willAddOrgMap.get(billNo);
            if (null != orgSet && !orgSet.isEmpty()) {
                for (AdmGrpOrg admGrpOrg : orgSet) {
                    bizunitAndOrg_orgIdSet.add(admGrpOrg.getOrgId());
                }
            }

            // Additional users contribute only their user ids.
            Set<AdmGrpOrgAddUser> orgAddUserSet = willAddOrgAddUserMap.get(billNo);
            if (null != orgAddUserSet && !orgAddUserSet.isEmpty()) {
                for (AdmGrpOrgAddUser admGrpOrgAddUser : orgAddUserSet) {
                    userIdSet.add(admGrpOrgAddUser.getUserId());
                }
            }

            // App additions go into the same app id set as function permissions.
            Set<AdmGrpApp> appSet = willAddAppMap.get(billNo);
            if (null != appSet && !appSet.isEmpty()) {
                for (AdmGrpApp admGrpApp : appSet) {
                    appIdSet.add(admGrpApp.getAppId());
                }
            }

        }

        // The request carries the six sets; validate reads the entity, permission item, org and
        // user maps from the response.
        GetBaseDataDynMapReq baseDataDynMapReq = PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)// 管理分组id 数据标识
                .with(GetBaseDataDynMapReq::setAppIdSet, appIdSet)// 应用ID 标识
                .with(GetBaseDataDynMapReq::setEntNumSet, funperm_entNumSet)// 功能权限的实体标识
                .with(GetBaseDataDynMapReq::setPermItemIdSet, funperm_permItemIdSet)// 功能权限的功能标识
                .with(GetBaseDataDynMapReq::setOrgIdSet, bizunitAndOrg_orgIdSet)// 组织Id 标识
                .with(GetBaseDataDynMapReq::setUserIdSet, userIdSet)// 人员Id 标识
                .build();
        // Returns the service response unchanged.
        GetBaseDataDynMapResp baseDataDynMapResp = PermCommonUtil.getBaseDataDynMap(baseDataDynMapReq);
        return baseDataDynMapResp;
    }


    /**
     * 校验
     *
     * @param req 请求数据
     * @return 保存的管理员组实体数据
     */
    private PermResult check(SaveCheckAdmGrpReq req) {
        // 当前用户是否超级管理员
        boolean curUserIsAdmin = req.isCurUserIsAdmin();
        // Non-admins are rejected before anything is loaded.
        if (!curUserIsAdmin) {
            return PermResult.fail(ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin"));
        }
        // 当前待保存的管理员组动态实体
        DynamicObject dyn = req.getCurAdmGrpDyn();
        // A null entity is rejected here as well as in validate, so this check stands on its own.
        if (null == dyn) {
            return PermResult.fail(ResManager.loadKDString("数据包内容为空。", "AdmGrpSaveValidator_5", "bos-permission-opplugin"));
        }

        // 【1】先基于前端传递的数据判断是新增 还是 编辑

        // 管理员分组是否已存在
        boolean fromDataBase = req.isAdmGrpFromDB();

        // 2.2、查询对应的管理员分组对象（新增时为上级分组）
        Long adminGroupId = fromDataBase ? dyn.getLong("id") : getParentId(dyn);
        // For an existing group its own id is loaded; for a new group the parent is loaded and
        // serves as the template later. In the edit branch this loaded object, not the submitted
        // one, is what gets returned.
        DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup");
        // Fails whenever nothing is loaded for that id, whether for the group itself or for a new
        // group's parent.
        if (adminGroup == null) {
            return PermResult.fail(ResManager.loadKDString("该管理员组不存在。", "AdmGrpSaveValidator_2", "bos-permission-opplugin"));
        }

        // 2.3、获取当前管理员组所属控制方案，判断是否属于当前启用的方案
        long curGroupAdminSchemeId = adminGroup.getLong("adminscheme.id");

        Long curEnableSchemeId = req.getCurEnableSchemeId();
        // Compares the enabled scheme with the scheme of the loaded group, which for a new group
        // is the parent's scheme; any mismatch rejects the save.
        if (curEnableSchemeId != curGroupAdminSchemeId) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3", "bos-permission-opplugin"), adminGroup.getString("name")));
        }


        // 用于判断当前用户是否在控制范围内
        Set<String> canOperAdmGroupIdSet = req.getCanOperAdmGroupIdSet();
        // 3、校验管理范围
        if (CollectionUtils.isEmpty(canOperAdmGroupIdSet)) {
            // An empty or absent set rejects every group with the same message as an id that is
            // not in the set.
            return PermResult.fail(String.format(ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。", "UserAdmGrpSaveValidator_0", "bos-permission-opplugin"), adminGroup.getString("name")));
        }
        // Membership is tested on the string form of the loaded id, e.g. id 1001 is looked up as
        // "1001"; for a new group the caller must be allowed to operate the parent.
        if (!canOperAdmGroupIdSet.contains(String.valueOf(adminGroupId))) {
            return PermResult.fail(String.format(ResManager.loadKDString("当前分组“%1$s”不在您的控制范围内，您无权进行新增删除等操作。", "UserAdmGrpSaveValidator_0", "bos-permission-opplugin"), adminGroup.getString("name")));
        }

        String name = dyn.getString("name");
        String number = dyn.getString("number");
        // Name and number are required only for new groups; an edit may leave either one empty,
        // and the stored value is then kept.
        if (!fromDataBase && (StringUtils.isEmpty(name) || StringUtils.isEmpty(number))) {
            return PermResult.fail(String.format(ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。", "AdmGrpSaveValidator_4", "bos-permission-opplugin"), number, name));
        }

        // 【2】编辑
        if (fromDataBase) {

            // 2.4、设置需要保存的字段

            // 名称
            if (StringUtils.isNotEmpty(name)) {
                // The name is replaced only when the submitted locale values differ from the
                // stored ones, so an unchanged name leaves the cached object untouched.
                OrmLocaleValue oldNameLV = (OrmLocaleValue) adminGroup.get("name");
                OrmLocaleValue reqNameOLV = (OrmLocaleValue) dyn.get("name");

                if (!equalsOrmLocaleValue(oldNameLV, reqNameOLV)) {
                    adminGroup.set("name", reqNameOLV);
                }
            }
            // 描述
            String description = dyn.getString("description");
            // The description follows the same rule; an empty submitted description never clears
            // the stored one.
            if (StringUtils.isNotEmpty(description)) {
                OrmLocaleValue oldDesc = (OrmLocaleValue) adminGroup.get("description");
                OrmLocaleValue reqDescOLV = (OrmLocaleValue) dyn.get("description");
                if (!equalsOrmLocaleValue(oldDesc, reqDescOLV)) {
                    adminGroup.set("description", reqDescOLV);
                }
            }

            // 设置领域
            boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
            // The domain flag is only ever switched on here, and only when the loaded group's
            // parent is not a domain; the domain id comes from the submitted entity through
            // getDomainId, which gives 0 if it carries none.
            if (!parentIsDomain) {
                boolean isDomain = dyn.getBoolean("isdomain");
                if (isDomain) { // 只对管理员组
                    adminGroup.set("isdomain", true);
                    Long domainId = getDomainId(dyn);
                    adminGroup.set("domain", domainId);
                }
            }

            // Edits return the loaded group with the changes applied; none of the new-group
            // defaults below touch it.
            return PermResult.ok(adminGroup);
        }
        // 【3】新增

        // 3.1、校验是否超过最大层级
        // 控制策略可分配的最大虚拟管理员级别
        int adminLevelLimit = req.getAdminLevelLimit();
        // The limit is compared with the level carried by the submitted entity, before level is
        // recomputed from the parent below. Example: a limit of 3 with submitted level 4 fails,
        // and level 3 passes.
        int level = dyn.getInt("level");
        if (level > adminLevelLimit) {
            return PermResult.fail(String.format(ResManager.loadKDString("只允许创建%s级管理员。", "AdmGrpSaveValidator_0", "bos-permission-opplugin"), adminLevelLimit));
        }

        // 3.2、用上级管理员组，做为新增分组的基本信息参考
        DynamicObject parentAdminGroup = adminGroup;
        // The parent supplies longnumber, level, scheme and admin type for the new group.
        String parentLongNumber = parentAdminGroup.getString("longnumber");
        Long parentLevel = parentAdminGroup.getLong("level");
        Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
        Long adminTypeId = parentAdminGroup.getLong("admintype.id");
        if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
            // longnumber is the parent's longnumber plus the new number. Example: parent 01.02 and
            // number 05 give 01.02.05. Both values are non-empty here, since the earlier check
            // rejected new groups missing either.
            dyn.set("longnumber", parentLongNumber + "." + number);
        }

        // 设置领域
        boolean parentIsDomain = parentAdminGroup.getBoolean("isdomain");
        // The loaded object is the new group's parent here. When it is not a domain, the new group
        // becomes a domain only if it asks to be one; when it is, the new group is made a domain
        // with the parent's domain id.
        if (!parentIsDomain) {
            boolean isDomain = dyn.getBoolean("isdomain");
            if (isDomain) { // 只对管理员组
                dyn.set("isdomain", true);
                Long domainId = getDomainId(dyn);
                dyn.set("domain", domainId);
            }
        } else {
            // 如果父级是 领域，继承其领域属性
            Long parentDomainId = parentAdminGroup.getLong("domain.id");
            dyn.set("isdomain", true);
            dyn.set("domain", parentDomainId);

        }

        // 设置基础信息
        dyn.set("isleaf", true);
        // The level is one more than the parent's, e.g. parent level 2 gives 3. isleaf, status and
        // enable get fixed values, and masterid copies the entity's id.
        dyn.set("level", parentLevel + 1);
        dyn.set("status", "C");
        dyn.set("adminscheme", adminSchemeId);
        dyn.set("admintype", adminTypeId);


        // 使用中属性默认为启用
        dyn.set("enable", "1");
        // 将id赋值到masterid
        dyn.set("masterid", dyn.getLong("id"));

        // New groups return the submitted object itself, now filled in; validate then swaps it
        // into the data entity.
        return PermResult.ok(dyn);
    }

    /**
     * 判断 OrmLocaleValue 是否相等
     */
    private static boolean equalsOrmLocaleValue(OrmLocaleValue oldLV, OrmLocaleValue newLV) {
        // Two nulls match, and exactly one null never matches.
        if (null == oldLV && null == newLV) {
            return true;
        } else if (null == oldLV && null != newLV) {
            return false;
        } else if (null != oldLV && null == newLV) {
            return false;
        }
        // 如果都不为null
        Set<Map.Entry<String/*locale*/, String/*Value*/>> oldSet = oldLV.entrySet();
        Set<Map.Entry<String/*locale*/, String/*Value*/>> newSet = newLV.entrySet();

        // The same null rules apply to the entry sets.
        if (null == oldSet && null == newSet) {
            return true;
        } else if (null == oldSet && null != newSet) {
            return false;
        } else if (null != oldSet && null == newSet) {
            return false;
        }
        // 如果都不为null
        if (oldSet.containsAll(newSet) && newSet.containsAll(oldSet)) {
            // Mutual containment means both hold the same locale/value pairs in any order.
            // Example: {zh_CN=A} against {zh_CN=A, en_US=B} fails because the old set lacks
            // en_US=B.
            return true;
        }
        return false;
    }

    /**
     * 从DynObj 获取 上级id值，不再从 数据库拿去
     */
    public static Long getParentId(DynamicObject curAdmGrpDyn) {

        // A null entity gives 0, the same value as an entity with no parent.
        if (null == curAdmGrpDyn) return 0L;

        // parent_id
        Object IdObj = curAdmGrpDyn.get("parent_id");
        // parent_id is used when it is a positive Long; a value that is not a Long, or is not
        // positive, falls through to parent.
        if (null != IdObj && (IdObj instanceof Long) && (Long) IdObj > 0L) {
            return (Long) IdObj;
        }
        // 上级分组
        Object dynObj = curAdmGrpDyn.get("parent");
        // parent may hold a bare positive Long or a loaded object whose id is used; e.g. parent_id
        // 0 with parent an object of id 7 gives 7.
        if (null != dynObj) {
            if ((dynObj instanceof Long) && (Long) dynObj > 0L) {
                return (Long) dynObj;
            }
            if (dynObj instanceof DynamicObject) {
                return ((DynamicObject) dynObj).getLong("id");
            }
        }
        // 0 means no parent was found; callers pass it on to the assignable lookups and to the
        // group load in check.
        return 0L;
    }

    /**
     * 从DynObj 获取 控制策略Id值，不再从 数据库拿去
     */
    public static Long getAdminschemeId(DynamicObject curAdmGrpDyn) {

        // Resolves the scheme id the same way getParentId resolves the parent: first
        // adminscheme_id, then adminscheme as a positive Long or an object's id, otherwise 0.
        if (null == curAdmGrpDyn) return 0L;
        // adminscheme_id
        Object IdObj = curAdmGrpDyn.get("adminscheme_id");
        if (null != IdObj && (IdObj instanceof Long) && (Long) IdObj > 0L) {
            return (Long) IdObj;
        }
        // 控制策略
        Object dynObj = curAdmGrpDyn.get("adminscheme");
        // A non-positive Long in adminscheme falls through to the 0 result.
        if (null != dynObj) {
            if ((dynObj instanceof Long) && (Long) dynObj > 0L) {
                return (Long) dynObj;
            }
            if (dynObj instanceof DynamicObject) {
                return ((DynamicObject) dynObj).getLong("id");
            }

        }
        return 0L;
    }

    /**
     * 从DynObj 获取 domain_id 值，不再从 数据库拿去
     */
    private static Long getDomainId(DynamicObject curAdmGrpDyn) {

        // Same lookup order over domain_id and domain; check calls it when turning a group into a
        // domain, so a group with neither field gets domain 0.
        if (null == curAdmGrpDyn) return 0L;

        // domain_id
        Object IdObj = curAdmGrpDyn.get("domain_id");
        if (null != IdObj && (IdObj instanceof Long) && (Long) IdObj > 0L) {
            return (Long) IdObj;
        }
        // 领域
        Object dynObj = curAdmGrpDyn.get("domain");
        if (null != dynObj) {
            if ((dynObj instanceof Long) && (Long) dynObj > 0L) {
                return (Long) dynObj;
            }
            if (dynObj instanceof DynamicObject) {
                return ((DynamicObject) dynObj).getLong("id");
            }
        }
        return 0L;
    }
}
