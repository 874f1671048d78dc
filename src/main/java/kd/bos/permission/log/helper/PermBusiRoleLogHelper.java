package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务角色日志
 */
public class PermBusiRoleLogHelper {

    /**
     * 业务角色影像（可用Jackson序列化）：业务角色ID -> 编码、名称、状态；onlyBaseInfo 为 false 时含其通用角色，
     * includeAssign 为 true 时含其用户、用户组
     */
    public static Map<String, Object> busiRoleEventImage(Set<String> bizRoleIds, boolean onlyBaseInfo, boolean includeAssign) {
        Map<String, Object> image = new LinkedHashMap<>(16);
        if (null == bizRoleIds || bizRoleIds.isEmpty()) {
            return image;
        }
        PermRoleLogHelper.tableRows("t_perm_busirole", "fid", bizRoleIds)
                .forEach((id, rows) -> image.put(id, new LinkedHashMap<>(rows.get(0))));
        List<String[]> tables = new ArrayList<>(3);
        if (!onlyBaseInfo) {
            tables.add(new String[] {"comrole", "t_perm_bizrolecomrole"});
        }
        if (includeAssign) {
            tables.add(new String[] {"user", "t_perm_userbizrole"});
            tables.add(new String[] {"usrgrp", "t_perm_usrgrpbizrole"});
        }
        PermRoleLogHelper.addRelatedRows(image, tables, "fbizroleid");
        return image;
    }
}
