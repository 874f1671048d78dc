/*
 * Adds no fields and inherits org equality; because AdmGrpOrg compares with getClass, a business
 * unit never equals an AdmGrpOrg with the same org id.
 */
package kd.bos.permission.model.perm.admingroup;

/**
 * 管理员分组的业务单元分配：与行政组织分配同构；按组织判等
 */
public class AdmGrpBizUnit extends AdmGrpOrg {

    public AdmGrpBizUnit() {
    }

    public AdmGrpBizUnit(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, Long orgId, String orgNum, String orgName, String orgLongNum, boolean includeSubOrg) {
        super(id, adminGroupId, adminGroupNum, adminGroupName, orgId, orgNum, orgName, orgLongNum, includeSubOrg);
    }
}
