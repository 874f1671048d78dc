package kd.bos.permission.model.perm.userrole;

import java.util.Date;

/**
 * 用户在某维度下持有的通用角色（t_perm_userrole 的一行）
 */
public class UserRoleDim {

    private String id;
    private Long userId;
    private String roleId;
    private String dimType;
    private Long dimId;
    private Boolean includeSub;
    private Date startTime;
    private Date endTime;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public Boolean getIncludeSub() { return includeSub; }
    public void setIncludeSub(Boolean includeSub) { this.includeSub = includeSub; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
}
