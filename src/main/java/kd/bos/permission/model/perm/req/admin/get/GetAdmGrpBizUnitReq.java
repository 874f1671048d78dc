package kd.bos.permission.model.perm.req.admin.get;

/**
 * 查询管理员分组的业务单元分配
 */
public class GetAdmGrpBizUnitReq extends GetAdmGrpReq {
}
