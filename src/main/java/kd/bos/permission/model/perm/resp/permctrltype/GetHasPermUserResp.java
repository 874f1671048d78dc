package kd.bos.permission.model.perm.resp.permctrltype;

/**
 * 管理员可管理的用户：全部，或所查用户中有权的ID/编码（记在维度对象ID/编码的位置）
 */
public class GetHasPermUserResp extends GetHasPermPermCtrlObjResp {
}
