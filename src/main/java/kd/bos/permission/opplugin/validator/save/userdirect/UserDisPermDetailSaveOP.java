/*
 * Save operation plugin with no overrides, so only the base class's behaviour applies.
 */
package kd.bos.permission.opplugin.validator.save.userdirect;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class UserDisPermDetailSaveOP extends AbstractOperationServicePlugIn {

}
