/*
 * Handover query built on PermOperationReq. Bill ids go into the inherited mainIdSet, and
 * from-user ids go into this class's only field.
 */
package kd.bos.permission.model.perm.req.user.handover;

import java.util.Date;
import java.util.Set;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 人员交接记录查询条件（为空的条件不过滤）：单据ID、交接人；接收人、操作人与交接时间区间不用
 */
public class GetUserHandOverReq extends PermOperationReq {

    private Set<Long> fromUserIdSet;

    /**
     * The no-argument form leaves both filters unset.
     */
    public GetUserHandOverReq() {
    }

    public GetUserHandOverReq(Set<String> mainIdSet, Set<Long> fromUserIdSet, Set<Long> toUserIdSet, Set<Long> creatorIdSet,
            Date startTime, Date endTime) {
        // Goes through the inherited setter because mainIdSet lives in PermOperationReq.
        setMainIdSet(mainIdSet);
        this.fromUserIdSet = fromUserIdSet;
    }

    public Set<Long> getFromUserIdSet() { return fromUserIdSet; }
    public void setFromUserIdSet(Set<Long> fromUserIdSet) { this.fromUserIdSet = fromUserIdSet; }
}
