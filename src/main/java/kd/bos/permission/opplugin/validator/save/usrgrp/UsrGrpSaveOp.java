/*
 * Runs after a user group save transaction, and only for saves started from the view, to rebuild
 * the group's inheritance links. When editing, it first cancels the group's existing inherited
 * parents and children. It then replaces them with the parent and child id lists passed as JSON in
 * the operation options, and points the listed children at this group. All of this runs in one
 * required transaction, and service calls append their error text to one shared buffer that
 * becomes the localized failure message.
 */
package kd.bos.permission.opplugin.validator.save.usrgrp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.service.UserGroupService;

/**
 * 用户组保存。<br>
 */
public class UsrGrpSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(UsrGrpSaveOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperateOption option = this.getOption();

        // Saves whose option is not exactly "true" skip all the inheritance work below.
        if (!"true".equals(option.getVariableValue("bos_perm_formop_invokeFromView"))) {
            return;
        }

        // A missing option or "0" falls back to the first saved entity's primary key. A
        // non-numeric value throws here, outside the try, so it never becomes an operation
        // message.
        Long usrGrpId = Long.valueOf(option.getVariableValue("usrGrpId", "0"));//未传入时取实体主键
        if (usrGrpId == 0) {
            usrGrpId = (Long) e.getDataEntities()[0].getPkValue();
        }

        StringBuilder wrongMessage = new StringBuilder();
        //编辑状态下，先清理其所有继承的上下级
        try (TXHandle txHandle = TX.required()) {
            try {
                boolean isEditStatus = Boolean.parseBoolean(option.getVariableValue("isEditOpStatus"));
                if (isEditStatus) {//编辑状态
                    // Both directions are cancelled with a null list. Because of &&, a failed
                    // child-side cancel skips the parent-side one, and either failure ends the
                    // save with the buffered message.
                    if (!(UserGroupService.userGroupBeInherited(usrGrpId, null, AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage)
                            && UserGroupService.userGroupInherit(usrGrpId, null, AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage))) {
                        String errorMsg = getErrorMsg(wrongMessage);
                        log.warn(errorMsg);
                        this.getOperationResult().setSuccess(false);
                        this.getOperationResult().setMessage(errorMsg);
                        txHandle.markRollback();
                        return;
                    }
                }
                // Missing counts or unparsable JSON lists throw here and land in the catch below.
                int parentCount = Integer.parseInt(option.getVariableValue("parentCount"));
                int childrenCount = Integer.parseInt(option.getVariableValue("childrenCount"));
                List<Long> parentUserGroupIds = new ObjectMapper().readValue(option.getVariableValue("parentUserGroupIds"), new TypeReference<List<Long>>() {
                });
                List<Long> childUserGroupIds = new ObjectMapper().readValue(option.getVariableValue("childUserGroupIds"), new TypeReference<List<Long>>() {
                });
                // The single | makes both replace calls run even when the first fails, so
                // wrongMessage can collect errors from both. Each side is attempted only when its
                // count is non-zero.
                if ((parentCount != 0 && !UserGroupService.userGroupInherit(usrGrpId, parentUserGroupIds, AssignModEnum.ASSIGNMODE_REPLACE, wrongMessage))
                        | (childrenCount != 0 && !UserGroupService.userGroupBeInherited(usrGrpId, childUserGroupIds, AssignModEnum.ASSIGNMODE_REPLACE, wrongMessage))) {
                    String errorMsg = getErrorMsg(wrongMessage);
                    log.warn(errorMsg);
                    this.getOperationResult().setSuccess(false);
                    this.getOperationResult().setMessage(errorMsg);
                    txHandle.markRollback();
                    return;
                }

                // 如果指定了直接下级用户组，则更新这些直接下级用户组的上级用户组为当前用户组
                if (0 != childrenCount) {
                    UserGroupService.userGroupsResetParentGroup(childUserGroupIds, usrGrpId);
                }
            } catch (Exception exc) {
                String errorMsg = getErrorMsg(wrongMessage);
                log.warn(errorMsg, exc);
                this.getOperationResult().setSuccess(false);
                this.getOperationResult().setMessage(errorMsg);
                // Marking rollback undoes everything done in this transaction, including the
                // cancels made in edit mode.
                txHandle.markRollback();
            }
        }
    }

    private String getErrorMsg(StringBuilder wrongMessage) {
        // The buffered service text fills the %1$s slot, so an empty buffer leaves only the
        // prefix.
        String errorMsg = ResManager.loadKDString("“用户组”保存失败：%1$s",
                "UsrGrpSaveOp_0",
                "bos-permission-opplugin",
                wrongMessage.toString());
        return errorMsg;
    }

}
