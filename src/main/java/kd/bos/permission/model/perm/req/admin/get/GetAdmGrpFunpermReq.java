package kd.bos.permission.model.perm.req.admin.get;

/**
 * 查询管理员分组的功能权限分配
 */
public class GetAdmGrpFunpermReq extends GetAdmGrpReq {
}
