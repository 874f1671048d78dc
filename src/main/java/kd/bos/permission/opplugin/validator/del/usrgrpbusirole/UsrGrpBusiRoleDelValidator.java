/*
 * Validator registered by the delete plugin; validate adds no error messages, so every selected
 * row passes.
 */
package kd.bos.permission.opplugin.validator.del.usrgrpbusirole;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 用户组业务角色分配 删除校验器
 *
 */
public class UsrGrpBusiRoleDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 不做删除限制
    }
}
