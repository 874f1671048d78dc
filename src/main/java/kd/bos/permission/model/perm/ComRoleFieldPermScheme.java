/*
 * Scheme-to-role link whose holder id is the role id string; equality comes from
 * FieldPermSchemeRel.
 */
package kd.bos.permission.model.perm;

/**
 * 通用角色与字段权限方案的关系
 */
public class ComRoleFieldPermScheme extends FieldPermSchemeRel {

    public ComRoleFieldPermScheme(Long schemeId, String number, String roleId, String roleName) {
        super(schemeId, number, roleId, roleName);
    }

    public String getRoleName() {
        return holderName;
    }
}
