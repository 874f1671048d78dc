package kd.bos.permission.model.perm.req.userrole;

import java.util.Date;
import java.util.Set;

/**
 * 查询用户-角色-维度分配；为null的条件不限制。
 * keyType：1 按“用户ID_角色ID_维度类型_维度ID”作键，其它按分配ID作键
 */
public class GetUserRoleDimReq {

    private final int keyType;
    private final Set<String> userNums;
    private final Set<Long> userIds;
    private final Set<String> roleNums;
    private final Set<String> roleIds;
    private final Set<String> dimTypeBigs;
    private final Set<String> dimTypes;
    private final Set<Long> dimIds;
    private final Date validDate;

    public GetUserRoleDimReq(int keyType, Set<String> userNums, Set<Long> userIds, Set<String> roleNums, Set<String> roleIds,
            Set<String> dimTypeBigs, Set<String> dimTypes, Set<Long> dimIds, Date validDate) {
        this.keyType = keyType;
        this.userNums = userNums;
        this.userIds = userIds;
        this.roleNums = roleNums;
        this.roleIds = roleIds;
        this.dimTypeBigs = dimTypeBigs;
        this.dimTypes = dimTypes;
        this.dimIds = dimIds;
        this.validDate = validDate;
    }

    public int getKeyType() { return keyType; }
    public Set<String> getUserNums() { return userNums; }
    public Set<Long> getUserIds() { return userIds; }
    public Set<String> getRoleNums() { return roleNums; }
    public Set<String> getRoleIds() { return roleIds; }
    public Set<String> getDimTypeBigs() { return dimTypeBigs; }
    public Set<String> getDimTypes() { return dimTypes; }
    public Set<Long> getDimIds() { return dimIds; }
    public Date getValidDate() { return validDate; }
}
