package kd.bos.permission.model.perm.req.user.handover;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 人员交接单保存后处理请求
 */
public class UserHandOverAfterSaveReq extends PermOperationReq {
}
