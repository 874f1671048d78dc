/*
 * Checks user-role-dimension rows before they are saved by running them through the same pre-save
 * check the user-role import uses. validate does nothing unless the operation variable turns it on
 * and the save is not a batch import. It then rejects rows missing a user, role, dimension type or
 * dimension ID. Each remaining row becomes a UserComRoleImportBean keyed by user, role, type and
 * dimension ID. Batch lookups of users, roles, dimensions and the current user's permissions are
 * collected into one parameter map and passed with the beans to UserRoleService.beforeSaveCheck.
 * Each failure it returns is matched back to its row by that key and added as an error message.
 */
package kd.bos.permission.opplugin.validator.save.userrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.permission.service.UserRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 账号-角色-保存 校验器
 */
public class UserRoleSaveValidator extends AbstractValidator {
    /**
     * @Description 取操作参数变量Map
     */
    private Map<String, String> getOptionVariables() {
        // The option may carry no variables; an empty map in that case lets validate call get
        // without checking for null.
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<String, String>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        // 获取操作参数
        Map<String, String> variables = this.getOptionVariables();
        // 是否需要执行该操作级别的校验器
        String need_execute_perm_validator = variables.get("NEED_EXECUTE_PERM_VALIDATOR");
        // Only the exact string "1" enables the checks. A missing key or any other value ends
        // validation with no errors added.
        if (!"1".equals(need_execute_perm_validator)) {
            return;
        }
        // 是否是导入保存
        String batchimport = variables.get("batchimport");
        // The comparison is exact, so "True" or "1" in batchimport do not skip the checks; only
        // "true" does.
        if (Objects.equals("true", batchimport)) {
            return;
        }
        // 数据实体为空或无法获取实体
        if (null == this.dataEntities || 0 == this.dataEntities.length) {
            return;
        }
        // 用户ID集合
        Set<String> userIdSet = new HashSet<>(8);
        // 角色ID集合
        Set<String> roleIdSet = new HashSet<>(8);
        // 维度类型-维度ID集合
        Map<String, Set<String>> dimTypeSmallDimIdSetMap = new HashMap<>(8);
        // 有效数据实体
        List<ExtendedDataEntity> list = new ArrayList<>(10);
        // 必录项校验
        for (ExtendedDataEntity extendedData : this.dataEntities) {
            // Checks stop at the first missing field, so a row gets at most one required-field
            // error. A row that fails is left out of list and of every ID set, and later steps
            // never see it.
            Object userIdObj = extendedData.getValue("user_id");
            if (null == userIdObj) {
                String info = ResManager.getKDString("UserRoleSaveValidator_0", "bos-permission-opplugin");
                addErrorMessage(extendedData, info);
                continue;
            }
            Object roleIdObj = extendedData.getValue("role_id");
            if (null == roleIdObj) {
                String info = ResManager.getKDString("UserRoleSaveValidator_1", "bos-permission-opplugin");
                addErrorMessage(extendedData, info);
                continue;
            }
            Object dimTypeObj = extendedData.getValue("itemclasstypefield");
            if (null == dimTypeObj) {
                String info = ResManager.getKDString("UserRoleSaveValidator_2", "bos-permission-opplugin");
                addErrorMessage(extendedData, info);
                continue;
            }
            Object dimIdObj = extendedData.getValue("itemclass_id");
            if (null == dimIdObj) {
                String info = ResManager.getKDString("UserRoleSaveValidator_3", "bos-permission-opplugin");
                addErrorMessage(extendedData, info);
                continue;
            }
            // The casts require user_id and itemclass_id to hold Long values and role_id and
            // itemclasstypefield to hold Strings; any other type throws ClassCastException.
            // Example: user 100, role "R1", type "T", dimension 5 gives userIdSet {"100"} and
            // dimTypeSmallDimIdSetMap {"T": {"5"}}.
            userIdSet.add(String.valueOf((Long) userIdObj));
            roleIdSet.add((String) roleIdObj);
            dimTypeSmallDimIdSetMap.computeIfAbsent((String) dimTypeObj, k -> new HashSet<>(8)).add(String.valueOf((Long) dimIdObj));
            list.add(extendedData);
        }
        // 根据维度类型将维度ID批量转编号
        Map<String, Map<String, String>> dimTypeDimIdNumMap = new HashMap<>(8);
        // Builds a dimension-ID-to-number map for each type, used below to fill each bean's
        // dimNum. IDs for which no Dim is found get no entry.
        for (Map.Entry<String, Set<String>> dimTypeSmallDimIdSet : dimTypeSmallDimIdSetMap.entrySet()) {
            String dimTypeSmall = dimTypeSmallDimIdSet.getKey();
            Set<String> dimIdSet = dimTypeSmallDimIdSet.getValue();
            if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimIdSet)) {
                continue;
            }
            Map<String, Set<Dim>> dimIdDimSetMap = IsoDimHelper.getDimSetMap(dimIdSet, "id", dimTypeSmall);
            if (null == dimIdDimSetMap || dimIdDimSetMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Set<Dim>> dimIdDimSet : dimIdDimSetMap.entrySet()) {
                String dimId = dimIdDimSet.getKey();
                Set<Dim> value = dimIdDimSet.getValue();
                if (StringUtils.isNotEmpty(dimId) && null != value && !value.isEmpty()) {
                    for (Dim dim : value) {
                        // The key is the Dim's own ID as a string, matching the
                        // String.valueOf(dimId) lookup made when building the beans.
                        dimTypeDimIdNumMap.computeIfAbsent(dimTypeSmall, k -> new HashMap<>(8)).put(String.valueOf(dim.getDimId()), dim.getDimNumber());
                    }
                }
            }
        }
        // 是否需要验证有效时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // 获取实体权限控制类型信息（维度类型-权控类型）
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
        // The request has every argument null, and the result is keyed by dimension type. The same
        // request object is reused later for bigPermCtrlTypeMap.
        Map<String, PermCtrlType> entPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(permCtrlTypeReq);
        // 根据用户ID批量获取用户信息
        Map<String, Set<User>> userMap = UserHelper.getUserMap(userIdSet, "id");
        // 获取ID角色Map
        Map<String, Set<ComRole>> roleIdComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleIdSet, "id");
        // 用户编码
        Set<String> userNumSet = new HashSet<>(8);
        // 角色编码集合
        Set<String> roleNumSet = new HashSet<>(8);
        // 角色、用户 ID的校验
        // 循环所有数据实体校验的同时把导入Bean准备好
        List<UserComRoleImportBean> importBeanList = new ArrayList<>(this.dataEntities.length);
        // 导入Bean业务主键-数据实体
        Map<String, ExtendedDataEntity> uniqueExtendedDataEntityMap = new HashMap<>(8);
        UserComRoleImportBean importBean = null;
        for (ExtendedDataEntity extendedData : list) {
            // 账号ID
            String userId = String.valueOf((Long) extendedData.getValue("user_id"));
            // A row whose user or role ID resolves to nothing gets an error and no import bean, so
            // beforeSaveCheck never checks it.
            Set<User> users = userMap.get(userId);
            if (null == users) {
                String info = ResManager.getKDString("UserRoleSaveValidator_4", "bos-permission-opplugin");
                addErrorMessage(extendedData, info);
                continue;
            }
            // 角色ID
            String roleId = (String) extendedData.getValue("role_id");
            Set<ComRole> comRoles = roleIdComRoleMap.get(roleId);
            if (null == comRoles) {
                String info = ResManager.getKDString("UserRoleSaveValidator_5", "bos-permission-opplugin");
                addErrorMessage(extendedData, info);
                continue;
            }
            // 生效时间
            Date startTime = null == extendedData.getValue("starttime") ? null : (Date) extendedData.getValue("starttime");
            // 失效时间
            Date endTime = null == extendedData.getValue("endtime") ? null : (Date) extendedData.getValue("endtime");
            importBean = new UserComRoleImportBean();
            importBean.setStartTime(startTime);
            importBean.setEndTime(endTime);
            // 用户编码
            User user = users.stream().findFirst().get();
            String userNum = user.getFnumber();
            userNumSet.add(userNum);
            ComRole comRole = comRoles.stream().findFirst().get();
            // 角色编码
            String comRoleNum = comRole.getNumber();
            roleNumSet.add(comRoleNum);
            // 业务编码
            importBean.setRoleNum(comRoleNum);
            importBean.setUserNumber(userNum);
            String dimTypeSmall = (String) extendedData.getValue("itemclasstypefield");
            importBean.setDimType(dimTypeSmall);
            // When the type has no control type, dimTypeBig stays unset on the bean.
            PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimTypeSmall);
            if (null != permCtrlType) {
                importBean.setDimTypeBig(permCtrlType.getNumber());
            }
            Long dimId = (Long) extendedData.getValue("itemclass_id");
            // An unknown type or dimension ID leaves dimNum as "" instead of null.
            Map<String, String> dimIdNumMap = null == dimTypeDimIdNumMap.get(dimTypeSmall) ? new HashMap<>(0) : dimTypeDimIdNumMap.get(dimTypeSmall);
            String dimNum = null == dimIdNumMap.get(String.valueOf(dimId)) ? "" : dimIdNumMap.get(String.valueOf(dimId));
            importBean.setDimNum(dimNum);
            // A null includesuborg counts as false.
            Boolean includesuborg = null == extendedData.getValue("includesuborg") ? Boolean.FALSE : (Boolean) extendedData.getValue("includesuborg");
            importBean.setIncludeSub(includesuborg);
            // 业务唯一健，主要是为了绑定数据实体
            String busiUniqueKey = userId + "_" + roleId + "_" + dimTypeSmall + "_" + dimId;
            importBean.setNumber(busiUniqueKey);
            importBeanList.add(importBean);
            uniqueExtendedDataEntityMap.put(busiUniqueKey, extendedData);
        }
        // 导入前的数据校验
        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        // Defaults are empty maps, so the parameter map always holds these keys even when no row
        // reached the dimension lookups.
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(0);
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(0);
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(0);
        Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<>(0);
        // 多个维度类型对应的维度ID的合集
        Set<Long> dimIdSet = null;
        // The map is never null here. It is empty when every row failed the required-field checks,
        // and in that case dimIdSet stays null when it is passed to GetUserRoleDimReq.
        if (null != dimTypeSmallDimIdSetMap && !dimTypeSmallDimIdSetMap.isEmpty()) {
            // 当前用户ID
            long currUserId = RequestContext.get().getCurrUserId();
            dimTypeDimNumDimMap = new HashMap<>(dimTypeSmallDimIdSetMap.size());
            dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(dimTypeSmallDimIdSetMap.size());
            dimTypeDimNumExistMap = new HashMap<>(dimTypeSmallDimIdSetMap.size());
            dimTypeAdminHasPermUserMap = new HashMap<>(dimTypeSmallDimIdSetMap.size());
            dimIdSet = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> dimTypeSmallDimIdSet : dimTypeSmallDimIdSetMap.entrySet()) {
                String dimTypeSmall = dimTypeSmallDimIdSet.getKey();
                Set<String> dimIdStrSet = dimTypeSmallDimIdSet.getValue();
                if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimIdStrSet)) {
                    continue;
                }
                Set<String> dimNumSet = new HashSet<>(8);
                // The dimensions are fetched again, this time grouped by number for the check.
                // Unlike the earlier loop, the result is used without a null check.
                Map<String, Set<Dim>> dimIdDimSetMap = IsoDimHelper.getDimSetMap(dimIdStrSet, "id", dimTypeSmall);
                for (Map.Entry<String, Set<Dim>> dimIdDimSet : dimIdDimSetMap.entrySet()) {
                    String dimId = dimIdDimSet.getKey();
                    Set<Dim> value = dimIdDimSet.getValue();
                    if (StringUtils.isNotEmpty(dimId) && null != value && !value.isEmpty()) {
                        for (Dim dim : value) {
                            dimTypeDimNumDimMap.computeIfAbsent(dimTypeSmall, k -> new HashMap<>(8)).computeIfAbsent(dim.getDimNumber(), k -> new HashSet<>(8)).add(dim);
                            dimNumSet.add(dim.getDimNumber());
                        }
                    }
                }
                // 当前维度类型下对应的维度ID
                Set<Long> oneDimIdSet = dimIdDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
                // Gets which of this type's dimension objects, by ID and number, the current user
                // may manage.
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService
                        .getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet, dimNumSet));
                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);
                // 查询当前类型的维度是否在当前业务模型存在
                Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);
                // userNumSet holds the users of all rows, not only rows of this type, so each
                // type's response covers every user.
                GetHasPermUserResp adminHasPermUser = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq(dimTypeSmall, currUserId, null, userNumSet));
                dimTypeAdminHasPermUserMap.put(dimTypeSmall, adminHasPermUser);
                dimIdSet.addAll(oneDimIdSet);
            }
        }
        // 维度类型-维度编码-维度数据
        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        // 当前用户对当前维度下的权限控制对象的权限
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
        // 维度编码在当前维度类型下是否存在
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
        // 当前用户对用户的权限
        importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);
        // 用户角色维度信息
        Map<String, UserRoleDim> userRoleDimMap = UserRoleService
                .getUserRoleDimMap(new GetUserRoleDimReq(1, null, userIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()), null,
                        roleIdSet, null, dimTypeDimNumDimMap.keySet(), dimIdSet, null));
        importCheckParamMap.put("userRoleDimMap", userRoleDimMap);
        // 角色编码-角色Set
        Map<String, Set<ComRole>> roleNumberComRoleMap = new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(roleNumSet)) {
            // Roles are looked up again by number, because the beans carry role numbers, not IDs.
            roleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumSet, "number");
        }
        importCheckParamMap.put("roleNumberComRoleMap", roleNumberComRoleMap);
        Map<String, Set<User>> userNumMap = new HashMap<>(1);
        Map<String, Boolean> userNumExistMap = new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(userNumSet)) {
            // Users are likewise looked up by number, and their existence is checked against the
            // bos_user entity.
            userNumMap = UserHelper.getUserMap(userNumSet, "number");
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);
        }
        // 用户编码-用户Set
        importCheckParamMap.put("userNumMap", userNumMap);
        importCheckParamMap.put("userNumExistMap", userNumExistMap);
        // 枚举
        importCheckParamMap.put("yesNoMap", EnumsYesNo.getMap());
        // 权控类型
        importCheckParamMap.put("bigPermCtrlTypeMap", IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq));
        // 是否需要验证有效时间
        importCheckParamMap.put("enableValidateTime", enableValidateTime);
        // 前置导入保存校验
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        // The check runs as a new import with no key fields.
        req.setEnumsImportType(EnumsImportType.NEW);
        req.setKeyFieldList(new ArrayList<>(0));
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);
        // The service is obtained by name, and the cast fails with ClassCastException if it
        // returns a different type.
        UserRoleService service = (UserRoleService) PermServiceFactory.getService("UserRoleService");
        PermCheckResp resp = service.beforeSaveCheck(req);
        // The map is keyed by each bean's number, which is the busiUniqueKey built above.
        Map<String, List<String>> numFailedErrorMap = resp.getNumFailedErrorMap();
        // 校验未通过的错误信息转换到数据实体中
        if (null != numFailedErrorMap && !numFailedErrorMap.isEmpty()) {
            for (Map.Entry<String, List<String>> numFailedError : numFailedErrorMap.entrySet()) {
                String key = numFailedError.getKey();
                List<String> value = numFailedError.getValue();
                // Keys with no matching row are ignored. Each message in the list is added as a
                // separate error on the row.
                ExtendedDataEntity extendedDataEntity = uniqueExtendedDataEntityMap.get(key);
                if (StringUtils.isNotEmpty(key) && null != value && !value.isEmpty() && null != extendedDataEntity) {
                    for (String errorMsg : value) {
                        addErrorMessage(extendedDataEntity, errorMsg);
                    }
                }
            }
        }
    }
}
