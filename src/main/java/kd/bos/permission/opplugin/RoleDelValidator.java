/*
 * Validates the deletion of general roles. Each selected role is checked against role data fetched
 * through the permission helpers, and it gets an error message for every rule it breaks. The
 * primary keys of the selected entities are gathered into a map and turned into a set of role ids.
 * That set is passed to each helper query in turn. The checks cover system roles, the enable flag,
 * references from business roles, assigned users, a configured public scope and assigned user
 * groups. Every check runs, so one role can receive several errors.
 */
package kd.bos.permission.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.model.perm.ComRole;

/**
 * 通用角色删除校验
 */
public class RoleDelValidator extends AbstractValidator {
    /**
     * Resource project name passed with each message key so that ResManager looks up this plugin's
     * localized text.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        // Keyed by primary key so that each helper result, which comes back keyed by role id, can
        // be routed to the entity that should carry the error; entities with an empty id are left
        // out and get no checks.
        Map<String, ExtendedDataEntity> roleIdAndObjMap = new HashMap<>();
        for (ExtendedDataEntity entity : this.dataEntities) {
            // The cast requires the bill primary key to be a String; any other type throws
            // ClassCastException here.
            String billPkId = (String) entity.getBillPkId();
            if (!StringUtils.isEmpty(billPkId)) {
                roleIdAndObjMap.put(billPkId, entity);
            }
        }
        String roleIds = getRoleIds(roleIdAndObjMap);

        StringBuilder errorInfo = new StringBuilder();
        // Strips the quotes added by getRoleIds and splits on commas, so "'r1','r2'" becomes the
        // set {r1, r2} used by every helper query below.
        String[] split = roleIds.replaceAll("'", "").split(",");
        Set<String> roleIdSet = Arrays.stream(split).collect(Collectors.toSet());

        // 获取角色基本信息
        Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
        for (Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
            ComRole value = comRoleBase.getValue();

            // 判断是否为系统角色
            Boolean system = value.isSystem();
            // errorInfo is shared by all checks and cleared before each message, so text from an
            // earlier error never leaks into the next one.
            if (system) {
                errorInfo.delete(0, errorInfo.length());
                errorInfo.append(ResManager.getKDString("RoleDelValidator_6", SYSTEM_TYPE));
                addErrorMessage(roleIdAndObjMap.get(comRoleBase.getKey()), errorInfo.toString());
            }

            // 判断是否启用
            Boolean enable = value.isEnable();
            // A null enable flag counts as enabled; only an explicit false adds the error.
            if (null != enable && !enable) {
                errorInfo.delete(0, errorInfo.length());
                errorInfo.append(ResManager.getKDString("RoleDelValidator_7", SYSTEM_TYPE));
                addErrorMessage(roleIdAndObjMap.get(comRoleBase.getKey()), errorInfo.toString());
            }
        }

        // 校验业务角色与通用角色的关联关系
        Map<String, Set<String>> comRoleIdBizRoleNumMap = PermBusiRoleHelper.getComRoleIdBizRoleNumMap(roleIdSet);
        for (Entry<String, Set<String>> entry : comRoleIdBizRoleNumMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            errorInfo.delete(0, errorInfo.length());
            // Set.toString gives "[A, B]"; removing the brackets leaves "A, B" to fill the %s
            // placeholder with the referencing business role codes.
            errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色被业务角色（编码：%s）所引用。",
                    "RoleDelValidator_0", SYSTEM_TYPE, value.toString().replaceAll("\\[", "").replaceAll("\\]", "")));
            addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }

        // 校验用户和通用角色的分配关系
        Map<String, Integer> roleUserCountMap = PermRoleHelper.getRoleUserCountMap(roleIdSet);
        for (Entry<String, Integer> entry : roleUserCountMap.entrySet()) {
            String key = entry.getKey();
            Integer num = entry.getValue();
            // Only a positive user count blocks deletion; a role whose entry is zero passes this
            // check.
            if (num > 0) {
                errorInfo.delete(0, errorInfo.length());
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配用户。",
                        "RoleDelValidator_1", SYSTEM_TYPE));
                addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
            }
        }

        // 查询通用角色的公开范围
        Map<String, Object> admGrpMap = PermRoleHelper.queryAdmGrpMap(roleIdSet);

        // 通用角色和公开范围的关系
        @SuppressWarnings("unchecked") Map<String, Set<String>> roleIdAdminGrpMap = (Map<String, Set<String>>) admGrpMap.get("roleIdAdminGrpMap");
        for (Entry<String, Set<String>> roleIdAdminGrp : roleIdAdminGrpMap.entrySet()) {
            String key = roleIdAdminGrp.getKey();
            Set<String> value = roleIdAdminGrp.getValue();
            // A role with no public-scope set, or an empty one, passes this check.
            if (null == value || value.isEmpty()) {
                continue;
            }

            errorInfo.delete(0, errorInfo.length());
            errorInfo.append(ResManager.loadKDString("该通用角色已经配置“公开范围”。",
                    "RoleDelValidator_3", SYSTEM_TYPE));
            addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }

        // 校验用户组和通用角色的分配关系
        Map<String, Integer> roleUsrGrpCountMap = PermRoleHelper.getRoleUsrGrpCountMap(roleIdSet);
        for (Entry<String, Integer> entry : roleUsrGrpCountMap.entrySet()) {
            String key = entry.getKey();
            Integer num = entry.getValue();
            // As with users, only a positive user-group count adds the error.
            if (num > 0) {
                errorInfo.delete(0, errorInfo.length());
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配用户组。",
                        "RoleDelValidator_4", SYSTEM_TYPE));
                addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
            }
        }

    }

    /**
     * Joins the keys as single-quoted, comma-separated values, and the counter leaves out the
     * comma after the last key. Keys r1 and r2 give "'r1','r2'", and a single key gives "'r1'".
     */
    private String getRoleIds(Map<String, ExtendedDataEntity> roleIdAndObjMap) {
        StringBuilder roleIds = new StringBuilder();
        Set<String> roleIdSet = roleIdAndObjMap.keySet();
        int i = 0;
        for (String dataRuleId : roleIdSet) {
            roleIds.append('\'');
            roleIds.append(dataRuleId);
            roleIds.append('\'');
            if (i != roleIdSet.size() - 1) {
                roleIds.append(',');
            }
            i++;
        }
        return roleIds.toString();
    }

}
