package kd.bos.permission.model.perm.req.usrgrprule;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 查询用户组规则请求：按规则ID（mainIdSet）
 */
public class GetUsrGrpRuleReq extends PermOperationReq {
}
