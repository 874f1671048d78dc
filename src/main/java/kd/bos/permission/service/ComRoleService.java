/*
 * Removes the rows tied to deleted roles. The static afterDel works through each table, deleting
 * rows whose key column is in the request's main ID set. It then writes one delete log and clears
 * all permission caches. BusiRoleService reuses the same routine with its own tables and key
 * column.
 */
package kd.bos.permission.service;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.ComRoleAfterDelReq;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 通用角色服务
 */
public class ComRoleService {

    /** 挂在通用角色上的数据：用户、用户组分配，功能权限、数据规则、字段权限方案，公开范围与所属管理员分组 */
    private static final String[] ROLE_RELATED_TABLES = {"t_perm_userrole", "t_perm_usrgrprole", "t_perm_roleperm",
            "t_perm_roledatarule", "t_perm_roledatarule_prop", "t_perm_roledatarules", "t_perm_rolefieldscheme",
            "t_perm_admingrouprole", "t_perm_roleadmgrp"};

    /**
     * 角色删除后：删除挂在这些角色上的数据，按请求与操作前影像写删除日志，清除权限缓存
     */
    public void afterDel(ComRoleAfterDelReq req) {
        afterDel(req, ROLE_RELATED_TABLES, "froleid");
    }

    /**
     * 删除后：删除各表中 keyColumn 在请求主键内的行，按请求与操作前影像写删除日志，清除权限缓存
     */
    static void afterDel(PermOperationReq req, String[] tables, String keyColumn) {
        Set<String> ids = req.getMainIdSet();
        // No deleted IDs means no row deletes, no log entry and no cache clearing.
        if (null == ids || ids.isEmpty()) {
            return;
        }
        for (String table : tables) {
            SqlBuilder sql = new SqlBuilder();
            // Table and column names are joined into the SQL text, while appendIn adds the IDs to
            // the IN list.
            sql.append("delete from " + table + " where ");
            sql.appendIn(keyColumn, ids.toArray());
            DB.execute(DBRoute.permission, sql);
        }
        PermLogHelper.addDelPermLog(req.getPermLogReq(), ids, req.getPreDataMapStr());
        // The cache is cleared only after all deletes and the log, so later reads rebuild it from
        // the reduced data.
        PermissionServiceHelper.clearAllCache();
    }
}
