/*
 * Blocks deletion of data rules that roles still reference. For each entity with a non-zero
 * primary key, it asks DataRuleOpUtil for the referencing role IDs. It then resolves their names
 * through PermRoleHelper and adds one error per rule that lists those roles.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.model.perm.ComRole;

/**
 * 数据规则“删除”校验器：被角色引用（启用或禁用均算）的数据规则不能删除
 */
public class DataRuleDelValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Long billPkId = (Long) dataEntity.getBillPkId();
            // Entities without a saved key are skipped, as there is no ID to look references up
            // by.
            if (null == billPkId || billPkId == 0L) {
                continue;
            }
            // 按当前的角色数据规则模式查找引用该规则的角色
            List<String> roleIds = DataRuleOpUtil.getInfluencedRoles(billPkId, false);
            if (roleIds.isEmpty()) {
                continue;
            }
            // The LinkedHashSet drops repeated role IDs for the lookup, while the name list below
            // still follows the original list entry by entry.
            Map<String, ComRole> roleMap = PermRoleHelper.getComRoleBaseMap(new LinkedHashSet<>(roleIds), null);
            List<String> roleNames = new ArrayList<>(roleIds.size());
            for (String roleId : roleIds) {
                ComRole role = roleMap.get(roleId);
                // A role missing from the map is shown by its ID, so the message still names every
                // referencing role.
                roleNames.add(null == role ? roleId : role.getName());
            }
            //提示：编码：[规则编码]的数据规则被角色（角色1、角色2）引用，不能删除。
            String errorInfo = String.format(ResManager.loadKDString("编码：%1$s的数据规则被角色（%2$s）引用，不能删除。", "DataRuleDelValidator_0", SYSTEM_TYPE),
                    dataEntity.getDataEntity().getString("number"), String.join("、", roleNames));
            addErrorMessage(dataEntity, errorInfo);
        }
    }
}
