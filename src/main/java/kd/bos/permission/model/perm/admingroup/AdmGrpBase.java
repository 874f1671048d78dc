/*
 * Shared group part of each assignment type: group id, group name and control scheme. The full
 * constructor sets only group id and name and drops id and group number, so adminScheme stays null
 * unless setAdminScheme is called. No equality is defined here, and the subclasses leave the group
 * fields out of theirs.
 */
package kd.bos.permission.model.perm.admingroup;

/**
 * 管理员分组分配数据的公共部分：所属管理员分组（id、名称）及其控制策略
 */
public abstract class AdmGrpBase {

    private Long adminGroupId;
    private String adminGroupName;
    private Long adminScheme;

    protected AdmGrpBase() {
    }

    /** id、adminGroupNum 不保存 */
    protected AdmGrpBase(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName) {
        this.adminGroupId = adminGroupId;
        this.adminGroupName = adminGroupName;
    }

    /** 分配行id：无人读取，不保存（保留供读取选项 JSON） */
    public void setId(Long id) {
    }

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    /** 分组编码：无人读取，不保存 */
    public void setAdminGroupNum(String adminGroupNum) {
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }

    public Long getAdminScheme() {
        return adminScheme;
    }

    public void setAdminScheme(Long adminScheme) {
        this.adminScheme = adminScheme;
    }
}
