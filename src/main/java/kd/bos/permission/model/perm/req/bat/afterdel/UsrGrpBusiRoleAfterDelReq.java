/*
 * Extends PermOperationReq with one map of UsrGrpBusiRole rows. Its String keys have the same type
 * as UsrGrpBusiRole.getId.
 */
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;

/**
 * 用户组业务角色分配删除后请求：删除前的分配（分配ID → 分配）
 */
public class UsrGrpBusiRoleAfterDelReq extends PermOperationReq {

    /**
     * Stored as set, with no copy, and null until set.
     */
    private Map<String, UsrGrpBusiRole> delUsrGrpBusiRoleMap;

    public Map<String, UsrGrpBusiRole> getDelUsrGrpBusiRoleMap() { return delUsrGrpBusiRoleMap; }
    public void setDelUsrGrpBusiRoleMap(Map<String, UsrGrpBusiRole> delUsrGrpBusiRoleMap) { this.delUsrGrpBusiRoleMap = delUsrGrpBusiRoleMap; }
}
