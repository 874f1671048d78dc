package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 通用角色与字段权限方案的关系
 */
public class ComRoleFieldPermScheme {

    private final Long schemeId;
    private final String number;
    private final String roleId;
    private final String roleName;

    public ComRoleFieldPermScheme(Long schemeId, String number, String roleId, String roleName) {
        this.schemeId = schemeId;
        this.number = number;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    /**
     * 方案编码
     */
    public String getNumber() {
        return number;
    }

    public String getRoleName() {
        return roleName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComRoleFieldPermScheme)) {
            return false;
        }
        ComRoleFieldPermScheme other = (ComRoleFieldPermScheme) o;
        return Objects.equals(schemeId, other.schemeId) && Objects.equals(roleId, other.roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemeId, roleId);
    }
}
