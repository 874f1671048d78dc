package kd.bos.permission.model.perm.req.admin.get;

/**
 * 查询管理员分组的行政组织分配
 */
public class GetAdmGrpOrgReq extends GetAdmGrpReq {
}
