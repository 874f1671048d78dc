/*
 * One user group business role assignment as a mutable bean. It carries the group's number and
 * name beside the group id and the role id.
 */
package kd.bos.permission.model.perm.usrgrpbusirole;

/**
 * 用户组业务角色分配（t_perm_usrgrpbizrole 一行，含用户组编码、名称）
 */
public class UsrGrpBusiRole {

    /**
     * String assignment id, the same type as the keys of UsrGrpBusiRoleAfterDelReq's map and the
     * entries of GetUsrGrpBusiRoleReq's fidSet.
     */
    private String id;
    private Long usrGrpId;
    private String usrGrpNumber;
    private String usrGrpName;
    private Long bizRoleId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Long getUsrGrpId() { return usrGrpId; }
    public void setUsrGrpId(Long usrGrpId) { this.usrGrpId = usrGrpId; }
    public String getUsrGrpNumber() { return usrGrpNumber; }
    public void setUsrGrpNumber(String usrGrpNumber) { this.usrGrpNumber = usrGrpNumber; }
    public String getUsrGrpName() { return usrGrpName; }
    public void setUsrGrpName(String usrGrpName) { this.usrGrpName = usrGrpName; }
    public Long getBizRoleId() { return bizRoleId; }
    public void setBizRoleId(Long bizRoleId) { this.bizRoleId = bizRoleId; }
}
