/*
 * Operation plugin kept as an empty shell: the transaction hook does nothing, and each static save
 * helper ignores its arguments and returns true without writing anything.
 */
package kd.bos.permission.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

@Deprecated
public class UserBizRoleSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
    }

    /**
     * Returns true for any input, including null lists, so callers that check the result always
     * see success.
     */
    public static boolean saveUserFuncPerm(DynamicObject bizRole, Long bizRoleId, List<Long> userList, List<Long> userListForDel) {
        return true;
    }

    public static boolean saveUserDisFuncPerm(DynamicObject bizRole, Long bizRoleId, List<Long> userList, List<Long> userListForDel) {
        return true;
    }

    public static boolean saveRoleUserRelation(DynamicObject bizRole, Long bizRoleId, List<Long> userList, List<Long> userListForDel) {
        return true;
    }
}
