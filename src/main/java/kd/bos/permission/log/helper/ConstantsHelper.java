/*
 * Builds localized description texts for permission log rows, using resources from the
 * bos-permission-log project.
 */
package kd.bos.permission.log.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.log.model.PermLogBusiType;

public class ConstantsHelper {

    private static final String PROJECT = "bos-permission-log";

    /**
     * 操作规则日志的影响用户说明
     */
    public static String getOprAffectUserDesc(String appId, PermLogBusiType busiType) {
        // Positional placeholders put the business type description first and the app ID second.
        // For example, type text T and app A fill %1$s with T and %2$s with A.
        return String.format(ResManager.loadKDString("%1$s：影响应用（%2$s）中适用该操作规则的用户", "ConstantsHelper_0", PROJECT),
                busiType.getBusiTypeDesc(), appId);
    }

    /**
     * 通用角色分配用户日志的业务来源：在角色分配用户界面（perm_role_assignuser）发起为“通用角色-分配用户”，
     * 其它界面（按组织分配用户）为“通用角色-按组织分配用户”
     */
    public static String getCommonRoleAssignorguserBusifrom(String formNum) {
        // Any other form number, including null, gets the by-organization text.
        if ("perm_role_assignuser".equals(formNum)) {
            return ResManager.loadKDString("通用角色-分配用户", "ConstantsHelper_1", PROJECT);
        }
        return ResManager.loadKDString("通用角色-按组织分配用户", "ConstantsHelper_2", PROJECT);
    }
}
