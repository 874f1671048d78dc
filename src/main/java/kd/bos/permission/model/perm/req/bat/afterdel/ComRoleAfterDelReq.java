package kd.bos.permission.model.perm.req.bat.afterdel;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 通用角色删除后处理请求
 */
public class ComRoleAfterDelReq extends PermOperationReq {
}
