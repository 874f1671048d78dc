/*
 * Passes user ids and numbers into the parent's dimension id and number slots, so getDimIds and
 * getDimNums return users.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/**
 * 查询管理员可管理的用户：管理员、待查的用户ID/编码（记在维度对象ID/编码的位置）
 */
public class GetHasPermUserReq extends GetHasPermPermCtrlObjReq {

    /**
     * @param dimType 维度类型：不影响结果
     */
    public GetHasPermUserReq(String dimType, long userId, Set<Long> userIds, Set<String> userNums) {
        super(dimType, userId, userIds, userNums);
    }
}
