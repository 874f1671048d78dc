/*
 * Immutable query for which dimension objects an admin may manage. It holds the dimension type,
 * the admin's user id, and the candidate ids and numbers.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/**
 * 查询管理员可管理的维度对象（或用户，见 GetHasPermUserReq）：维度类型、管理员、待查的维度ID/编码
 */
public class GetHasPermPermCtrlObjReq {

    private final String dimType;
    /**
     * Primitive long, so it can never be null, unlike the sets beside it.
     */
    private final long userId;
    private final Set<Long> dimIds;
    private final Set<String> dimNums;

    public GetHasPermPermCtrlObjReq(String dimType, long userId, Set<Long> dimIds, Set<String> dimNums) {
        this.dimType = dimType;
        this.userId = userId;
        this.dimIds = dimIds;
        this.dimNums = dimNums;
    }

    public String getDimType() { return dimType; }
    public long getUserId() { return userId; }
    public Set<Long> getDimIds() { return dimIds; }
    public Set<String> getDimNums() { return dimNums; }
}
