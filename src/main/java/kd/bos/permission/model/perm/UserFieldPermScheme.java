/*
 * Scheme-to-user link whose holder id is the Long user id; equality comes from FieldPermSchemeRel.
 */
package kd.bos.permission.model.perm;

/**
 * 用户与字段权限方案的关系
 */
public class UserFieldPermScheme extends FieldPermSchemeRel {

    public UserFieldPermScheme(Long schemeId, String number, Long userId, String userName) {
        super(schemeId, number, userId, userName);
    }

    public String getUserName() {
        return holderName;
    }
}
