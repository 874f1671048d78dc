/*
 * Extra-user assignment of an admin group that keeps only the user id; the user number, user name
 * and real name passed to the constructor or setters are dropped.
 */
package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

/**
 * 管理员分组的附加用户（管辖组织之外另行管理的用户）；按用户判等
 */
public class AdmGrpOrgAddUser extends AdmGrpBase {

    private Long userId;

    public AdmGrpOrgAddUser() {
    }

    /** userNum、userName、trueName 不保存 */
    public AdmGrpOrgAddUser(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, Long userId, String userNum, String userName, String trueName) {
        super(id, adminGroupId, adminGroupNum, adminGroupName);
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** 用户编码、用户名、姓名：无人读取，不保存（保留供读取选项 JSON） */
    public void setUserNum(String userNum) {
    }

    public void setUserName(String userName) {
    }

    public void setTrueName(String trueName) {
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so no separate null check is needed; only userId is
        // compared, and two rows with null userId are equal.
        return o instanceof AdmGrpOrgAddUser && Objects.equals(userId, ((AdmGrpOrgAddUser) o).userId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userId);
    }
}
