/*
 * Cleans up after business roles are deleted. It passes its related tables and the fbizroleid key
 * to ComRoleService.afterDel, which also writes the delete log and clears the permission cache.
 */
package kd.bos.permission.service;

import kd.bos.permission.model.perm.req.bat.afterdel.BusiRoleAfterDelReq;

/**
 * 业务角色服务
 */
public class BusiRoleService {

    /** 挂在业务角色上的数据：其通用角色、用户、用户组 */
    private static final String[] BIZROLE_RELATED_TABLES = {"t_perm_bizrolecomrole", "t_perm_userbizrole", "t_perm_usrgrpbizrole"};

    /**
     * 业务角色删除后：删除其通用角色与成员，按请求与操作前影像写删除日志，清除权限缓存
     */
    public void afterDel(BusiRoleAfterDelReq req) {
        ComRoleService.afterDel(req, BIZROLE_RELATED_TABLES, "fbizroleid");
    }
}
