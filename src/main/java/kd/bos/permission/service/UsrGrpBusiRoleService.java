/*
 * Looks up user group business-role assignments by assignment ID, and runs the follow-up work
 * after such assignments are deleted. The lookup joins each assignment to its user group and keeps
 * the rows in query order. That lookup can supply the snapshot that the deletion step receives in
 * its request. The deletion step writes an optional permission log built from that snapshot, then
 * clears the permission cache.
 */
package kd.bos.permission.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UsrGrpBusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用户组业务角色分配服务
 */
public class UsrGrpBusiRoleService {

    /**
     * 按分配ID查询：分配ID → 用户组业务角色分配
     */
    public static Map<String, UsrGrpBusiRole> getUsrGrpBusiRoleMap(GetUsrGrpBusiRoleReq req) {
        SqlBuilder sql = new SqlBuilder();
        // The left join keeps an assignment whose user group row is missing; that group's number
        // and name are then read as null.
        sql.append("select r.fid, r.fusrgrpid, g.fnumber, g.fname, r.fbizroleid from t_perm_usrgrpbizrole r "
                + "left join t_sec_usrgrp g on g.fid = r.fusrgrpid where 1 = 1 ");
        // Each string ID is converted with Long.valueOf, so a non-numeric ID throws
        // NumberFormatException before any query runs.
        sql.appendIn("and r.fid", req.getFidSet().stream().map(Long::valueOf).toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            // A LinkedHashMap keyed by assignment ID keeps the rows in the order the database
            // returned them.
            Map<String, UsrGrpBusiRole> map = new LinkedHashMap<>();
            while (rs.next()) {
                UsrGrpBusiRole role = new UsrGrpBusiRole();
                role.setId(rs.getString(1));
                role.setUsrGrpId(rs.getLong(2));
                role.setUsrGrpNumber(rs.getString(3));
                role.setUsrGrpName(rs.getString(4));
                role.setBizRoleId(rs.getLong(5));
                map.put(role.getId(), role);
            }
            return map;
        });
    }

    /**
     * 分配删除后：按删除前的快照写权限日志（日志请求开启时），清除权限缓存
     */
    public void afterDel(UsrGrpBusiRoleAfterDelReq req) {
        Map<String, UsrGrpBusiRole> delMap = req.getDelUsrGrpBusiRoleMap();
        if (null == delMap || delMap.isEmpty()) {
            return;
        }
        PermLogReq permLogReq = req.getPermLogReq();
        // The log is written only when the request carries a log request whose flag is exactly
        // Boolean.TRUE; a null flag counts as off.
        if (null != permLogReq && Boolean.TRUE.equals(permLogReq.getSignPermLog())) {
            Collection<UsrGrpBusiRole> roles = delMap.values();
            // The values are de-duplicated before joining. For example, two deleted assignments
            // for group 10 and one for group 20 give "10,20". Number and name are joined the same
            // way, each on its own.
            permLogReq.setOpItemId(roles.stream().map(x -> String.valueOf(x.getUsrGrpId())).distinct().collect(Collectors.joining(",")));
            permLogReq.setOpItemNumber(roles.stream().map(UsrGrpBusiRole::getUsrGrpNumber).distinct().collect(Collectors.joining(",")));
            permLogReq.setOpItemName(roles.stream().map(UsrGrpBusiRole::getUsrGrpName).distinct().collect(Collectors.joining(",")));
            permLogReq.setPreData(SerializationUtils.toJsonString(roles));
            PermLogHelper.addPermLog(permLogReq);
        }
        // The cache is cleared whether or not a log was written.
        PermissionServiceHelper.clearAllCache();
    }
}
