/*
 * Immutable carrier for assigning users to user groups. The constructor fixes the group-to-users
 * map, the assign mode, the source type and a reason, and the getters only read them back.
 */
package kd.bos.permission.model.perm.req;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/**
 * 用户组分配用户请求：用户组ID → 用户ID，按分配方式处理
 */
public class UserGroupAssignUserReq {

    /**
     * Keys are user group ids, and each maps to the user ids to assign. The map is stored as
     * passed, not copied, so later changes by the caller show through.
     */
    private final Map<Long, Set<Long>> grpUserMap;
    private final AssignModEnum assignMode;
    private final GrpUsrFromTypeEnum fromType;
    private final String reason;

    public UserGroupAssignUserReq(Map<Long, Set<Long>> grpUserMap, AssignModEnum assignMode, GrpUsrFromTypeEnum fromType,
            String reason) {
        this.grpUserMap = grpUserMap;
        this.assignMode = assignMode;
        this.fromType = fromType;
        this.reason = reason;
    }

    public Map<Long, Set<Long>> getGrpUserMap() { return grpUserMap; }
    public AssignModEnum getAssignMode() { return assignMode; }
    public GrpUsrFromTypeEnum getFromType() { return fromType; }
    public String getReason() { return reason; }
}
