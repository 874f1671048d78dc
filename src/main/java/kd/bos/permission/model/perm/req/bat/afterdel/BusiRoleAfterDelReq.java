package kd.bos.permission.model.perm.req.bat.afterdel;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 业务角色删除后处理请求
 */
public class BusiRoleAfterDelReq extends PermOperationReq {
}
