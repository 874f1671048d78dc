package kd.bos.permission.model.perm.admingroup;

/**
 * 管理员分组分配数据的公共部分：分配行id、所属管理员分组及其控制策略
 */
public abstract class AdmGrpBase {

    private Long id;
    private Long adminGroupId;
    private String adminGroupNum;
    private String adminGroupName;
    private Long adminScheme;

    protected AdmGrpBase() {
    }

    protected AdmGrpBase(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName) {
        this.id = id;
        this.adminGroupId = adminGroupId;
        this.adminGroupNum = adminGroupNum;
        this.adminGroupName = adminGroupName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNum() {
        return adminGroupNum;
    }

    public void setAdminGroupNum(String adminGroupNum) {
        this.adminGroupNum = adminGroupNum;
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
