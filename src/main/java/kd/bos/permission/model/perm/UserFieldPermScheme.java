package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 用户与字段权限方案的关系
 */
public class UserFieldPermScheme {

    private final Long schemeId;
    private final String number;
    private final Long userId;
    private final String userName;

    public UserFieldPermScheme(Long schemeId, String number, Long userId, String userName) {
        this.schemeId = schemeId;
        this.number = number;
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * 方案编码
     */
    public String getNumber() {
        return number;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserFieldPermScheme)) {
            return false;
        }
        UserFieldPermScheme other = (UserFieldPermScheme) o;
        return Objects.equals(schemeId, other.schemeId) && Objects.equals(userId, other.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemeId, userId);
    }
}
