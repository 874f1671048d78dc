/*
 * Mutable record of one edited assignment row. Every field starts as null, including dataStatus,
 * so a row has no edit status until setDataStatus is called. Values are plain references and are
 * not checked against each other, so a row may carry a role id, a user id or both.
 */
package kd.bos.permission.model.perm;

import java.util.Date;

/**
 * 界面已加载且修改过的一行分配：维度、角色或用户、是否含下级、起止时间及其编辑状态
 */
public class DimUserEdit {

    /**
     * 行的编辑状态
     */
    public enum DataStatus {
        INSERT, UPDATE, DELETE
    }

    private DataStatus dataStatus;
    private Long dimId;
    private String roleId;
    private Long userId;
    /**
     * Boxed, so it has three states: true, false, and null when never set.
     */
    private Boolean includeSub;
    private String dimType;
    /**
     * startTime and endTime keep the given Date references; changing that Date object later
     * changes this row too.
     */
    private Date startTime;
    private Date endTime;

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(DataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
