/*
 * Base for scheme-holder links holding scheme id, scheme number, holder id and holder name.
 * Equality and hash use only scheme id and holder id, and the getClass check keeps role links and
 * user links apart.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 字段权限方案被引用的关系（通用角色或用户）的公共部分；同类关系按方案与引用者id判等
 */
public abstract class FieldPermSchemeRel {

    private final Long schemeId;
    private final String number;
    private final Object holderId;
    /** 引用者名称 */
    protected final String holderName;

    protected FieldPermSchemeRel(Long schemeId, String number, Object holderId, String holderName) {
        this.schemeId = schemeId;
        this.number = number;
        this.holderId = holderId;
        this.holderName = holderName;
    }

    /**
     * 方案编码
     */
    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        // UserFieldPermScheme(1L, "a", 5L, "x") equals UserFieldPermScheme(1L, "b", 5L, "y"), but
        // a ComRoleFieldPermScheme never equals a UserFieldPermScheme even with matching ids.
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        FieldPermSchemeRel other = (FieldPermSchemeRel) o;
        return Objects.equals(schemeId, other.schemeId) && Objects.equals(holderId, other.holderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemeId, holderId);
    }
}
