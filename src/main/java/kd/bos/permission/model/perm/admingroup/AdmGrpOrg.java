package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

/**
 * 管理员分组的行政组织分配；按组织判等
 */
public class AdmGrpOrg extends AdmGrpBase {

    private Long orgId;
    private String orgNum;
    private String orgName;
    private String orgLongNum;
    private boolean includeSubOrg;

    public AdmGrpOrg() {
    }

    public AdmGrpOrg(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, Long orgId, String orgNum, String orgName, String orgLongNum, boolean includeSubOrg) {
        super(id, adminGroupId, adminGroupNum, adminGroupName);
        this.orgId = orgId;
        this.orgNum = orgNum;
        this.orgName = orgName;
        this.orgLongNum = orgLongNum;
        this.includeSubOrg = includeSubOrg;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgLongNum() {
        return orgLongNum;
    }

    public void setOrgLongNum(String orgLongNum) {
        this.orgLongNum = orgLongNum;
    }

    public boolean isIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    @Override
    public boolean equals(Object o) {
        return null != o && getClass() == o.getClass() && Objects.equals(orgId, ((AdmGrpOrg) o).orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(orgId);
    }
}
