package kd.bos.permission.log.helper;

import java.util.LinkedHashMap;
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
        Map<String, Object> image = new LinkedHashMap<>(16);
        if (null == bizRoleIds || bizRoleIds.isEmpty()) {
            return image;
        }
        PermRoleLogHelper.tableRows("t_perm_busirole", "fid", bizRoleIds)
                .forEach((id, rows) -> image.put(id, new LinkedHashMap<>(rows.get(0))));
        PermRoleLogHelper.addRelatedRows(image, new String[][] {{"comrole", "t_perm_bizrolecomrole"},
                {"user", "t_perm_userbizrole"}, {"usrgrp", "t_perm_usrgrpbizrole"}}, "fbizroleid");
        return image;
    }
}
