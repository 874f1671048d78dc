/*
 * Registers UserRoleSaveValidator when the platform collects validators for this save operation,
 * after the parent class has added its own validators.
 */
package kd.bos.permission.opplugin.validator.save.userrole;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 账号-角色-保存 OP
 */
public class UserRoleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new UserRoleSaveValidator());
    }
}
