/*
 * Holds, in final fields set once by the constructor, whether every organization is permitted and
 * otherwise the permitted organization IDs; the list reference is stored and handed back
 * unchanged.
 */
package kd.bos.permission.api;

import java.util.List;

/**
 * 有权组织结果：是否拥有全部组织，否则为有权的组织ID
 */
public class HasPermOrgResult {

    private final boolean allOrgPerm;

    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
