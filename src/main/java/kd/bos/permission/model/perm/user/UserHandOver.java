/*
 * One handover record as a mutable bean. It holds the bill id, the handing-over user and the
 * receiving user (each as an id plus a name), and the creation time.
 */
package kd.bos.permission.model.perm.user;

import java.util.Date;

/**
 * 人员交接记录：交接单据、交接人与接收人、交接时间
 */
public class UserHandOver {

    private Long billId;
    private Long fromUserId;
    private String fromUserName;
    private Long toUserId;
    private String toUserName;
    /**
     * java.util.Date is mutable and stored as passed, so a caller that changes its Date after the
     * set also changes this record.
     */
    private Date createTime;

    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public Long getFromUserId() { return fromUserId; }
    public void setFromUserId(Long fromUserId) { this.fromUserId = fromUserId; }
    public String getFromUserName() { return fromUserName; }
    public void setFromUserName(String fromUserName) { this.fromUserName = fromUserName; }
    public Long getToUserId() { return toUserId; }
    public void setToUserId(Long toUserId) { this.toUserId = toUserId; }
    public String getToUserName() { return toUserName; }
    public void setToUserName(String toUserName) { this.toUserName = toUserName; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
