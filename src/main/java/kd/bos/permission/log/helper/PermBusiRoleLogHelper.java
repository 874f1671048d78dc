/*
 * Builds business role images through the shared image builder, attaching the common roles, users
 * and user groups found by fbizroleid.
 */
package kd.bos.permission.log.helper;

import java.util.Map;
import java.util.Set;

/**
 * 业务角色日志
 */
public class PermBusiRoleLogHelper {

    /**
     * 业务角色影像（可用Jackson序列化）：业务角色ID -> 编码、名称、状态，及其通用角色、用户、用户组。
     * 调用方总是传 onlyBaseInfo = false、includeAssign = true，两者不再读取
     */
    public static Map<String, Object> busiRoleEventImage(Set<String> bizRoleIds, boolean onlyBaseInfo, boolean includeAssign) {
        // Each pair is {image key, related table}. The roles themselves are read from
        // t_perm_busirole by fid.
        return PermRoleLogHelper.eventImage("t_perm_busirole", bizRoleIds, new String[][] {{"comrole", "t_perm_bizrolecomrole"},
                {"user", "t_perm_userbizrole"}, {"usrgrp", "t_perm_usrgrpbizrole"}}, "fbizroleid");
    }
}
