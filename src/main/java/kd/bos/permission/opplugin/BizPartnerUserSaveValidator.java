/*
 * Checks each partner user before save: a blank name is reported on its own, and only when the
 * name is filled does it require at least one of phone or email, so one entity gets at most one
 * error.
 */
package kd.bos.permission.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 伙伴用户保存校验：姓名必填；手机号与邮箱至少填一项（保存时据此查找或新建人员）
 */
public class BizPartnerUserSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject partnerUser = dataEntity.getDataEntity();
            if (StringUtils.isBlank(partnerUser.getString("username"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写姓名。", "BizPartnerUserSaveValidator_0",
                    "bos-permission-opplugin", new Object[0]));
            } else if (StringUtils.isBlank(partnerUser.getString("phone"))
                && StringUtils.isBlank(partnerUser.getString("email"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写手机号或邮箱。", "BizPartnerUserSaveValidator_1",
                    "bos-permission-opplugin", new Object[0]));
            }
        }
    }
}
