package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

/**
 * 管理员分组的附加用户（管辖组织之外另行管理的用户）；按用户判等
 */
public class AdmGrpOrgAddUser extends AdmGrpBase {

    private Long userId;
    private String userNum;
    private String userName;
    private String trueName;

    public AdmGrpOrgAddUser() {
    }

    public AdmGrpOrgAddUser(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, Long userId, String userNum, String userName, String trueName) {
        super(id, adminGroupId, adminGroupNum, adminGroupName);
        this.userId = userId;
        this.userNum = userNum;
        this.userName = userName;
        this.trueName = trueName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserNum() {
        return userNum;
    }

    public void setUserNum(String userNum) {
        this.userNum = userNum;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdmGrpOrgAddUser && Objects.equals(userId, ((AdmGrpOrgAddUser) o).userId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userId);
    }
}
