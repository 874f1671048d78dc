/*
 * Result of a query for objects an admin may manage: either all objects, or the matched ids and
 * numbers, which hasPerm tests together.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.HashSet;
import java.util.Set;

/**
 * 管理员可管理的维度对象（或用户，见 GetHasPermUserResp）：全部，或所查对象中有权的ID/编码
 */
public class GetHasPermPermCtrlObjResp {

    private boolean allPerm;
    private Set<Long> dimIds = new HashSet<>(8);
    private Set<String> dimNums = new HashSet<>(8);

    /**
     * True when allPerm is set, or when either the id or the number is in its set. For example,
     * with dimIds {5} and dimNums {"A"}, hasPerm(6, "A") is true through the number.
     */
    public boolean hasPerm(Long dimId, String dimNum) {
        return allPerm || dimIds.contains(dimId) || dimNums.contains(dimNum);
    }

    public void setAllPerm(boolean allPerm) { this.allPerm = allPerm; }
    public Set<Long> getDimIds() { return dimIds; }
    public Set<String> getDimNums() { return dimNums; }
}
