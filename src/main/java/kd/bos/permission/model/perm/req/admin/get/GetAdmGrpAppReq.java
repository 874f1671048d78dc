package kd.bos.permission.model.perm.req.admin.get;

/**
 * 查询管理员分组的应用分配
 */
public class GetAdmGrpAppReq extends GetAdmGrpReq {
}
