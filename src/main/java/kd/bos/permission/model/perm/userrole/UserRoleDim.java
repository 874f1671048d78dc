/*
 * One user-role assignment within a dimension, held as mutable bean fields.
 */
package kd.bos.permission.model.perm.userrole;

/**
 * 用户在某维度下持有的通用角色（t_perm_userrole 的一行）
 */
public class UserRoleDim {

    private Long userId;
    /**
     * Role ids are Strings while user and dimension ids are Long, the same types as the sets in
     * GetUserRoleDimReq.
     */
    private String roleId;
    private String dimType;
    private Long dimId;

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
}
