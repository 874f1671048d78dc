package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/**
 * 查询管理员可管理的用户：管理员、待查的用户ID/编码
 */
public class GetHasPermUserReq {

    private final long userId;
    private final Set<Long> userIds;
    private final Set<String> userNums;

    /**
     * @param dimType 维度类型：不影响结果，不保存
     */
    public GetHasPermUserReq(String dimType, long userId, Set<Long> userIds, Set<String> userNums) {
        this.userId = userId;
        this.userIds = userIds;
        this.userNums = userNums;
    }

    public long getUserId() { return userId; }
    public Set<Long> getUserIds() { return userIds; }
    public Set<String> getUserNums() { return userNums; }
}
