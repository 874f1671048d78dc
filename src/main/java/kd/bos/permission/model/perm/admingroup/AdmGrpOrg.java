/*
 * Org assignment of an admin group that keeps only org id and name; the constructor and setters
 * drop org number, long number and the include-sub-org flag.
 */
package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

/**
 * 管理员分组的行政组织分配；按组织判等
 */
public class AdmGrpOrg extends AdmGrpBase {

    private Long orgId;
    private String orgName;

    public AdmGrpOrg() {
    }

    /** orgNum、orgLongNum、includeSubOrg 不保存 */
    public AdmGrpOrg(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, Long orgId, String orgNum, String orgName, String orgLongNum, boolean includeSubOrg) {
        super(id, adminGroupId, adminGroupNum, adminGroupName);
        this.orgId = orgId;
        this.orgName = orgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** 组织编码：无人读取，不保存 */
    public void setOrgNum(String orgNum) {
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /** 组织长编码：无人读取，不保存（保留供读取选项 JSON） */
    public void setOrgLongNum(String orgLongNum) {
    }

    /** 是否含下级组织：无人读取，不保存（保留供读取选项 JSON） */
    public void setIncludeSubOrg(boolean includeSubOrg) {
    }

    @Override
    public boolean equals(Object o) {
        // Only orgId counts, so the same org assigned with and without sub-orgs, or to different
        // groups, gives equal objects. getClass keeps AdmGrpBizUnit and AdmGrpOrg from matching
        // each other, and two null orgIds are equal.
        return null != o && getClass() == o.getClass() && Objects.equals(orgId, ((AdmGrpOrg) o).orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(orgId);
    }
}
