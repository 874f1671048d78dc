/*
 * Maps each business type code to a default description and a resource key, filled once by the
 * static block, and resolves a code to a PermLogBusiType on request. The static block must stay
 * below the BUSI_TYPES initializer, because static initializers run in textual order and busiType
 * would otherwise put into a null map.
 */
package kd.bos.permission.log.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.log.model.PermLogBusiType;

/**
 * 权限日志服务
 */
public class PermLogService {

    private static final String PROJECT = "bos-permission-log";

    private static final Map<String, String[]> BUSI_TYPES = new LinkedHashMap<>();

    static {
        busiType("dr_add_save", "数据规则-新增");
        busiType("dr_modify_save", "数据规则-修改");
        busiType("dr_del", "数据规则-删除");
        busiType("dr_enable", "数据规则-启用");
        busiType("dr_disable", "数据规则-禁用");
        busiType("fps_add_save", "字段权限方案-新增");
        busiType("fps_modify_save", "字段权限方案-修改");
        busiType("fps_del", "字段权限方案-删除");
        busiType("fps_enable", "字段权限方案-启用");
        busiType("fps_disable", "字段权限方案-禁用");
        busiType("opr_del", "操作规则-删除");
        busiType("opr_director", "操作规则-主管设置");
        busiType("opr_exrole", "操作规则-例外角色设置");
        busiType("opr_exusr", "操作规则-例外用户设置");
        busiType("opr_exusrgrp", "操作规则-例外用户组设置");
        busiType("common_role_assignuser", "通用角色-分配用户");
        busiType("common_role_assignorguser", "通用角色-按组织分配用户");
        busiType("common_role_assignuserorg", "通用角色-按用户分配组织");
        busiType("usergroup_assigncommrole", "用户组-分配通用角色");
        busiType("userhandover_add", "人员交接-新增");
        busiType("userhandover_del", "人员交接-删除");
        busiType("common_role_del", "通用角色-删除");
        busiType("busirole_role_del", "业务角色-删除");
        busiType("perm_usrgrp_assignuser", "用户组-分配用户");
        busiType("busi_role_assignuserlist_del", "业务角色-删除用户组分配");
    }

    private static void busiType(String code, String desc) {
        // The key suffix is the map size before insertion, so keys follow call order: dr_add_save
        // gets PermLogService_0, dr_del PermLogService_2, busi_role_assignuserlist_del
        // PermLogService_24. Inserting or reordering calls shifts every later key; a repeated code
        // replaces its entry and takes the current size as suffix.
        BUSI_TYPES.put(code, new String[] {desc, "PermLogService_" + BUSI_TYPES.size()});
    }

    /**
     * 业务类型；未知编码返回null
     */
    public static PermLogBusiType getPermLogBusiType(String code) {
        // A null code is looked up like any other key; since nothing is registered under null, it
        // also returns null.
        String[] desc = BUSI_TYPES.get(code);
        if (null == desc) {
            return null;
        }
        return new PermLogBusiType(code, ResManager.loadKDString(desc[0], desc[1], PROJECT));
    }
}
