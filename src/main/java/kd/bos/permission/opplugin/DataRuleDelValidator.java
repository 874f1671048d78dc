package kd.bos.permission.opplugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 数据规则“删除”校验器：被角色引用的数据规则不能删除
 */
public class DataRuleDelValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        Map<Long, ExtendedDataEntity> idAndObjMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Long billPkId = (Long) dataEntity.getBillPkId();
            if (null == billPkId || billPkId == 0L) {
                continue;
            }
            idAndObjMap.put(billPkId, dataEntity);
        }
        if (idAndObjMap.isEmpty()) {
            return;
        }

        // 数据规则ID -> 引用它的角色名称
        Map<Long, Set<String>> ruleRoleNameMap = new LinkedHashMap<>(8);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select x.fdataruleid, x.froleid, r.fname from (select froleid, fdataruleid from t_perm_roledatarule ");
        sql.append(" union select froleid, fdataruleid from t_perm_roledatarule_prop) x ");
        sql.append(" left join t_perm_role r on r.fid = x.froleid where ");
        sql.appendIn("x.fdataruleid", idAndObjMap.keySet().toArray());
        sql.append(" order by x.fdataruleid, r.fname");
        DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                String roleName = rs.getString("fname");
                ruleRoleNameMap.computeIfAbsent(rs.getLong("fdataruleid"), key -> new LinkedHashSet<>(4))
                        .add(null == roleName ? rs.getString("froleid") : roleName);
            }
            return null;
        });

        for (Map.Entry<Long, Set<String>> entry : ruleRoleNameMap.entrySet()) {
            ExtendedDataEntity dataEntity = idAndObjMap.get(entry.getKey());
            //提示：编码：[规则编码]的数据规则被角色（角色1、角色2）引用，不能删除。
            String errorInfo = String.format(ResManager.loadKDString("编码：%1$s的数据规则被角色（%2$s）引用，不能删除。", "DataRuleDelValidator_0", SYSTEM_TYPE),
                    dataEntity.getDataEntity().getString("number"), String.join("、", entry.getValue()));
            addErrorMessage(dataEntity, errorInfo);
        }
    }
}
