package kd.bos.permission.model.perm.req.user.handover;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 人员交接单删除后处理请求
 */
public class UserHandOverAfterDelReq extends PermOperationReq {
}
