package kd.bos.permission.model.perm.req.user.handover;

import java.util.Date;
import java.util.Set;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 人员交接记录查询条件（为空的条件不过滤）：单据ID、交接人、接收人、操作人、交接时间区间
 */
public class GetUserHandOverReq extends PermOperationReq {

    private Set<Long> fromUserIdSet;
    private Set<Long> toUserIdSet;
    private Set<Long> creatorIdSet;
    private Date startTime;
    private Date endTime;

    public GetUserHandOverReq() {
    }

    public GetUserHandOverReq(Set<String> mainIdSet, Set<Long> fromUserIdSet, Set<Long> toUserIdSet, Set<Long> creatorIdSet,
            Date startTime, Date endTime) {
        setMainIdSet(mainIdSet);
        this.fromUserIdSet = fromUserIdSet;
        this.toUserIdSet = toUserIdSet;
        this.creatorIdSet = creatorIdSet;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Set<Long> getFromUserIdSet() { return fromUserIdSet; }
    public void setFromUserIdSet(Set<Long> fromUserIdSet) { this.fromUserIdSet = fromUserIdSet; }
    public Set<Long> getToUserIdSet() { return toUserIdSet; }
    public Set<Long> getCreatorIdSet() { return creatorIdSet; }
    public Date getStartTime() { return startTime; }
    public Date getEndTime() { return endTime; }
}
