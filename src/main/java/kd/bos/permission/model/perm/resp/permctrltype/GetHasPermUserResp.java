package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.HashSet;
import java.util.Set;

/**
 * 管理员可管理的用户：全部，或所查用户中有权的ID/编码
 */
public class GetHasPermUserResp {

    private boolean allPerm;
    private Set<Long> userIds = new HashSet<>(8);
    private Set<String> userNums = new HashSet<>(8);

    public boolean hasPerm(Long userId, String userNum) {
        return allPerm || userIds.contains(userId) || userNums.contains(userNum);
    }

    public void setAllPerm(boolean allPerm) { this.allPerm = allPerm; }
    public Set<Long> getUserIds() { return userIds; }
    public Set<String> getUserNums() { return userNums; }
}
