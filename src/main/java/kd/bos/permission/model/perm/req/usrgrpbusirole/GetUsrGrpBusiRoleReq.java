package kd.bos.permission.model.perm.req.usrgrpbusirole;

import java.util.Set;

/**
 * 查询用户组业务角色分配请求。queryType 为 2 时按分配ID（fidSet）查询；其余条件为空时不限制。
 */
public class GetUsrGrpBusiRoleReq {

    /** 按分配ID查询 */
    public static final int QUERY_BY_ID = 2;

    private final int queryType;
    private final Set<String> fidSet;
    private final Set<Long> usrGrpIdSet;
    private final Set<Long> bizRoleIdSet;
    private final Set<String> usrGrpNumberSet;
    private final Set<Long> userIdSet;

    public GetUsrGrpBusiRoleReq(int queryType, Set<String> fidSet, Set<Long> usrGrpIdSet, Set<Long> bizRoleIdSet,
            Set<String> usrGrpNumberSet, Set<Long> userIdSet) {
        this.queryType = queryType;
        this.fidSet = fidSet;
        this.usrGrpIdSet = usrGrpIdSet;
        this.bizRoleIdSet = bizRoleIdSet;
        this.usrGrpNumberSet = usrGrpNumberSet;
        this.userIdSet = userIdSet;
    }

    public int getQueryType() { return queryType; }
    public Set<String> getFidSet() { return fidSet; }
    public Set<Long> getUsrGrpIdSet() { return usrGrpIdSet; }
    public Set<Long> getBizRoleIdSet() { return bizRoleIdSet; }
    public Set<String> getUsrGrpNumberSet() { return usrGrpNumberSet; }
    public Set<Long> getUserIdSet() { return userIdSet; }
}
