/*
 * Immutable query for user-role-dimension rows. Of its nine constructor arguments it stores only
 * the user ids, role ids, dimension types and dimension ids.
 */
package kd.bos.permission.model.perm.req.userrole;

import java.util.Date;
import java.util.Set;

/**
 * 查询用户-角色-维度分配；为null或空的条件不限制（按用户编码、角色编码、维度大类与有效日期的条件不用）。
 */
public class GetUserRoleDimReq {

    private final Set<Long> userIds;
    private final Set<String> roleIds;
    private final Set<String> dimTypes;
    private final Set<Long> dimIds;

    /**
     * Argument order is fixed and several sets share a type (userIds and dimIds are Set<Long>,
     * roleNums and roleIds are Set<String>), so swapping two of them still compiles.
     */
    public GetUserRoleDimReq(int keyType, Set<String> userNums, Set<Long> userIds, Set<String> roleNums, Set<String> roleIds,
            Set<String> dimTypeBigs, Set<String> dimTypes, Set<Long> dimIds, Date validDate) {
        this.userIds = userIds;
        this.roleIds = roleIds;
        this.dimTypes = dimTypes;
        this.dimIds = dimIds;
    }

    public Set<Long> getUserIds() { return userIds; }
    public Set<String> getRoleIds() { return roleIds; }
    public Set<String> getDimTypes() { return dimTypes; }
    public Set<Long> getDimIds() { return dimIds; }
}
