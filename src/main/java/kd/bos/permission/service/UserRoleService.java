/*
 * Reads user–role–dimension assignments and checks import rows against them before save.
 * getUserRoleDimMap turns PermUserRole rows into UserRoleDim objects keyed by getUserRoleDimKey.
 * beforeSaveCheck uses the same key to find rows that already exist. beforeSaveCheck runs no
 * queries of its own: it reads prepared maps from the request's parameter map and collects every
 * error of a row instead of stopping at the first.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.userrole.UserRoleDim;

/**
 * 用户-通用角色-维度 分配服务
 */
public class UserRoleService {

    private static final String PROJECT = "bos-permission-business";

    /**
     * 查询用户的角色维度分配（为null或空的条件不限），按“用户ID_角色ID_维度类型_维度ID”作键
     */
    public static Map<String, UserRoleDim> getUserRoleDimMap(GetUserRoleDimReq req) {
        Map<String, UserRoleDim> map = new LinkedHashMap<>(16);
        // Rows with the same user, role, dimension type and dimension ID share one key, so the
        // last such row replaces the earlier ones.
        for (PermUserRole row : OrgUserHelper.getPURList(req.getRoleIds(), null, req.getUserIds(), req.getDimIds(), req.getDimTypes(), false)) {
            UserRoleDim dim = new UserRoleDim();
            dim.setUserId(row.getFuserid());
            dim.setRoleId(row.getFroleid());
            dim.setDimType(row.getFdimtype());
            dim.setDimId(row.getForgid());
            map.put(getUserRoleDimKey(dim.getUserId(), dim.getRoleId(), dim.getDimType(), dim.getDimId()), dim);
        }
        return map;
    }

    private static String getUserRoleDimKey(Long userId, String roleId, String dimType, Long dimId) {
        // For example, user 10, role r1, type bos_org and dimension 100 give "10_r1_bos_org_100";
        // a null part prints as "null".
        return userId + "_" + roleId + "_" + dimType + "_" + dimId;
    }

    /**
     * 保存前校验：逐条找出不能保存的原因（编码 -> 原因）。用户、角色、维度对象须存在，且是当前管理员可分配的；
     * 角色须已启用；分配不能已存在；校验有效时间时失效时间不能早于生效时间。
     * 参数见 checkNeedParamMap（用户、角色、维度及管理员权限的查询结果，由调用方按编码备好）。
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        PermCheckResp resp = new PermCheckResp();
        // A missing parameter map, or a missing entry, falls back to an empty map, so the lookups
        // find nothing and each row reports the object as missing.
        Map<String, Object> param = null == req.getCheckNeedParamMap() ? new HashMap<>(0) : req.getCheckNeedParamMap();
        Map<String, Set<User>> userNumMap = (Map<String, Set<User>>) param.getOrDefault("userNumMap", new HashMap<>(0));
        Map<String, Boolean> userNumExistMap = (Map<String, Boolean>) param.getOrDefault("userNumExistMap", new HashMap<>(0));
        Map<String, Set<ComRole>> roleNumberComRoleMap = (Map<String, Set<ComRole>>) param.getOrDefault("roleNumberComRoleMap", new HashMap<>(0));
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = (Map<String, Map<String, Set<Dim>>>) param.getOrDefault("dimTypeDimNumDimMap", new HashMap<>(0));
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = (Map<String, Map<String, Boolean>>) param.getOrDefault("dimTypeDimNumExistMap", new HashMap<>(0));
        Map<String, GetHasPermPermCtrlObjResp> adminHasPermDimMap = (Map<String, GetHasPermPermCtrlObjResp>) param.getOrDefault("dimTypeAdminHasPermPermCtrlObjMap", new HashMap<>(0));
        Map<String, GetHasPermUserResp> adminHasPermUserMap = (Map<String, GetHasPermUserResp>) param.getOrDefault("dimTypeAdminHasPermUserMap", new HashMap<>(0));
        Map<String, UserRoleDim> userRoleDimMap = (Map<String, UserRoleDim>) param.getOrDefault("userRoleDimMap", new HashMap<>(0));
        // Time validation is on only when the flag is Boolean.TRUE; an absent flag or any other
        // value turns it off.
        boolean enableValidateTime = Boolean.TRUE.equals(param.get("enableValidateTime"));
        List<UserComRoleImportBean> beans = null == req.getNeedCheckBeanList() ? new ArrayList<>(0) : req.getNeedCheckBeanList();
        for (UserComRoleImportBean bean : beans) {
            List<String> errors = new ArrayList<>(2);
            String dimType = bean.getDimType();
            // 用户
            Set<User> users = userNumMap.get(bean.getUserNumber());
            // When several users share a number, the first one in the set's iteration order is
            // used.
            User user = null == users || users.isEmpty() ? null : users.iterator().next();
            // A user counts as found only when present and the exist map holds TRUE for the
            // number; the permission check runs only after that.
            if (null == user || !Boolean.TRUE.equals(userNumExistMap.get(bean.getUserNumber()))) {
                errors.add(ResManager.loadKDString("用户“%s”不存在。", "UserRoleService_0", PROJECT, bean.getUserNumber()));
            } else if (null == adminHasPermUserMap.get(dimType) || !adminHasPermUserMap.get(dimType).hasPerm(user.getFid(), user.getFnumber())) {
                errors.add(ResManager.loadKDString("无权为用户“%s”分配角色。", "UserRoleService_1", PROJECT, bean.getUserNumber()));
            }
            // 角色
            Set<ComRole> roles = roleNumberComRoleMap.get(bean.getRoleNum());
            ComRole role = null == roles || roles.isEmpty() ? null : roles.iterator().next();
            if (null == role) {
                errors.add(ResManager.loadKDString("角色“%s”不存在。", "UserRoleService_2", PROJECT, bean.getRoleNum()));
            } else if (Boolean.FALSE.equals(role.isEnable())) {
                errors.add(ResManager.loadKDString("角色“%s”已禁用，不能分配。", "UserRoleService_3", PROJECT, bean.getRoleNum()));
            }
            // 维度对象
            Set<Dim> dims = dimTypeDimNumDimMap.getOrDefault(dimType, new HashMap<>(0)).get(bean.getDimNum());
            Dim dim = null == dims || dims.isEmpty() ? null : dims.iterator().next();
            // Dimensions are looked up by type, then by number; a missing type behaves like a
            // missing number.
            if (null == dim || !Boolean.TRUE.equals(dimTypeDimNumExistMap.getOrDefault(dimType, new HashMap<>(0)).get(bean.getDimNum()))) {
                errors.add(ResManager.loadKDString("维度“%1$s”下不存在编码为“%2$s”的数据。", "UserRoleService_4", PROJECT, dimType, bean.getDimNum()));
            } else if (null == adminHasPermDimMap.get(dimType) || !adminHasPermDimMap.get(dimType).hasPerm(dim.getDimId(), dim.getDimNumber())) {
                errors.add(ResManager.loadKDString("无权在维度“%s”下分配角色。", "UserRoleService_5", PROJECT, bean.getDimNum()));
            }
            // 已有的分配
            if (null != user && null != role && null != dim
                    && userRoleDimMap.containsKey(getUserRoleDimKey(user.getFid(), role.getId(), dimType, dim.getDimId()))) {
                errors.add(ResManager.loadKDString("用户“%1$s”已在维度“%2$s”下分配了角色“%3$s”。", "UserRoleService_6", PROJECT,
                        bean.getUserNumber(), bean.getDimNum(), bean.getRoleNum()));
            }
            // 有效时间
            Date start = bean.getStartTime();
            Date end = bean.getEndTime();
            // Skipped when either date is empty; equal dates pass, because before is strict.
            if (enableValidateTime && null != start && null != end && end.before(start)) {
                errors.add(ResManager.loadKDString("失效时间不能早于生效时间。", "UserRoleService_7", PROJECT));
            }
            if (!errors.isEmpty()) {
                // Errors are stored under the row's own number; rows without errors get no entry.
                resp.getNumFailedErrorMap().put(bean.getNumber(), errors);
            }
        }
        // Passes only when no row failed, so an empty bean list passes.
        resp.setPass(resp.getNumFailedErrorMap().isEmpty());
        return resp;
    }
}
