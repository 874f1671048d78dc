/*
 * Before-save check input for a handover bill. It holds several from-users as a String array, one
 * to-user as a String, and the range of ids the from-users may come from.
 */
package kd.bos.permission.model.perm.req.user.handover;

import java.util.Set;

/**
 * 人员交接单保存前校验请求：交接人、接收人、交接人可选范围（调用方已算好）
 */
public class UserHandOverBeforeSaveCheckReq {

    private String[] fromUser;
    private String toUser;
    /**
     * Long ids, while fromUser holds Strings, so checks against this range must convert.
     */
    private Set<Long> fromUserIdF7Range;

    public String[] getFromUser() { return fromUser; }
    public void setFromUser(String[] fromUser) { this.fromUser = fromUser; }
    public String getToUser() { return toUser; }
    public void setToUser(String toUser) { this.toUser = toUser; }
    public Set<Long> getFromUserIdF7Range() { return fromUserIdF7Range; }
    public void setFromUserIdF7Range(Set<Long> fromUserIdF7Range) { this.fromUserIdF7Range = fromUserIdF7Range; }
    /** 可选范围总由调用方算好传入 */
    public void setHasCountFromUserF7Range(boolean hasCountFromUserF7Range) { }
}
