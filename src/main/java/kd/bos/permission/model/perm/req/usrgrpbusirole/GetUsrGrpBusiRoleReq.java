/*
 * Immutable query that holds only the assignment id set. The six-argument constructor keeps fidSet
 * and no other argument.
 */
package kd.bos.permission.model.perm.req.usrgrpbusirole;

import java.util.Set;

/**
 * 查询用户组业务角色分配请求：按分配ID（fidSet）查询；其余条件不用。
 */
public class GetUsrGrpBusiRoleReq {

    /**
     * String ids, the same type as UsrGrpBusiRole.getId.
     */
    private final Set<String> fidSet;

    public GetUsrGrpBusiRoleReq(int queryType, Set<String> fidSet, Set<Long> usrGrpIdSet, Set<Long> bizRoleIdSet,
            Set<String> usrGrpNumberSet, Set<Long> userIdSet) {
        this.fidSet = fidSet;
    }

    public Set<String> getFidSet() { return fidSet; }
}
