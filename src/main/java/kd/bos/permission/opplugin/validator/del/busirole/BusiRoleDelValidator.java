/*
 * Blocks deletion of business roles that are still assigned to users or user groups. Each nonzero
 * primary key is mapped to its row. PermBusiRoleHelper supplies per-role counts for each kind of
 * assignment, and every role with a positive count gets an error on its own row. A role assigned
 * to both users and groups receives two messages.
 */
package kd.bos.permission.opplugin.validator.del.busirole;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;

public class BusiRoleDelValidator extends AbstractValidator {

    @Override
    public void validate() {
    	Map<Long, ExtendedDataEntity> busiRoleIdAndObjMap = new HashMap<>(8);
        for (ExtendedDataEntity dynamicObject : dataEntities) {
            Long billPkd = (Long) dynamicObject.getBillPkId();
            // Rows with a null or zero key are left out of the map, so they are never checked.
            if (null == billPkd || Objects.equals(0L, billPkd)) {
                continue;
            }
            busiRoleIdAndObjMap.put(billPkd, dynamicObject);
        }

        StringBuilder errorInfo = new StringBuilder();
        Set<Long> busiRoleIdSet = busiRoleIdAndObjMap.keySet();
        // 存在用户引用
        Map<Long, Integer> roleUserCountMap = PermBusiRoleHelper.getRoleUserCountMap(busiRoleIdSet);
        // Only roles that appear in the returned map are examined; a role missing from it raises
        // no error.
        for(Map.Entry<Long, Integer> map : roleUserCountMap.entrySet()) {
        	Long key =map.getKey();
        	Integer num = map.getValue();
        	if(num>0) {
                // The builder is cleared before each message, so one role's text never carries
                // over to the next.
                errorInfo.delete(0, errorInfo.length());
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该业务角色已分配用户。", "BusiRoleDelValidator_1", "bos-permission-opplugin"));
                // The key maps back to its row; for example, role 101 with count 3 gets the
                // message on row 101.
                this.addErrorMessage(busiRoleIdAndObjMap.get(key), errorInfo.toString());
        	}
        }
        // 存在用户组引用
        Map<Long, Integer> roleUsrGrpCountMap = PermBusiRoleHelper.getRoleUsrGrpCountMap(busiRoleIdSet);
        for(Map.Entry<Long, Integer> map : roleUsrGrpCountMap.entrySet()) {
        	Long key =map.getKey();
        	Integer num = map.getValue();
        	if(num>0) {
                errorInfo.delete(0, errorInfo.length());
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该业务角色已分配用户组。", "BusiRoleDelValidator_2", "bos-permission-opplugin"));
                this.addErrorMessage(busiRoleIdAndObjMap.get(key), errorInfo.toString());
        	}
        }
    }
}
