/*
 * Rejects deletion of field permission schemes that are disabled, or that common roles or users
 * still reference, by adding an error to the offending data entity. validate collects the scheme
 * ids from the data entities and runs one SQL lookup for disabled schemes. It then asks
 * PermRoleHelper and UserHelper for the role and user references, keyed by scheme id. The three
 * checks are independent, so one scheme can collect several messages. Each message is attached to
 * the entity found for that id in idAndObjMap.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.UserFieldPermScheme;

/**
 * 字段权限方案  “删除”按钮操作插件，自定义校验器
 * 禁用状态的方案不能删除；方案被通用角色或用户引用时不能删除
 */
public class FieldPermSchemeDelValidator extends AbstractValidator {
    /**
     * Resource project key passed to every loadKDString call.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        // Maps scheme id to its data entity so that errors land on the right row; a repeated id
        // keeps the last entity.
        Map<Long, ExtendedDataEntity> idAndObjMap = new HashMap<>(8);
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            Long billPkd = (Long) dynamicObject.getBillPkId();
            // Null or zero ids are skipped and are never checked.
            if (null == billPkd || billPkd == 0L) {
                continue;
            }
            idAndObjMap.put(billPkd, dynamicObject);
        }
        if (CollectionUtils.isEmpty(idAndObjMap)) {
            return;
        }

        Set<Long> busiIdSet = new HashSet<>(idAndObjMap.keySet());
        if (CollectionUtils.isEmpty(busiIdSet)) {
            return;
        }

        // Ids are joined into the IN list, e.g. {101, 102} becomes "101,102"; set order decides
        // the sequence.
        List<String> busiIds = busiIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String busiIdStr = String.join(",", busiIds);
        StringBuilder queryEnable = new StringBuilder();
        // Rows whose fenable is '0' are the ones reported with the message that a disabled scheme
        // may not be deleted.
        queryEnable.append("select fid from t_perm_fieldscheme where fenable = '0' ");
        queryEnable.append(" and fid in (").append(busiIdStr).append(")");
        List<Long> queryEnableResult = DB.query(DBRoute.permission, queryEnable.toString(), new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> ids = new ArrayList<>(8);
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    ids.add(fid);
                }
                return ids;
            }
        });
        // One error per returned id, each attached through idAndObjMap.
        for (Long enableId : queryEnableResult) {
            //“删除”失败提示语如下“删除失败，“禁用”状态的“字段权限方案”不允许删除。
            String errorInfo = ResManager.loadKDString("删除失败，“禁用”状态的“字段权限方案”不允许删除。", "FieldPermSchemeDelValidator_0", SYSTEM_TYPE);
            addErrorMessage(idAndObjMap.get(enableId), errorInfo);
        }

        //通过字段方案ID，获取通用角色<—>权限方案关系集合
        Map<Long, Set<ComRoleFieldPermScheme>> fpsComRoleIdSetMap = PermRoleHelper.getFpsComRoleMap(busiIdSet);
        if (null != fpsComRoleIdSetMap && !fpsComRoleIdSetMap.isEmpty()) {
            for (Map.Entry<Long, Set<ComRoleFieldPermScheme>> fpsComRoleIdSet : fpsComRoleIdSetMap.entrySet()) {
                Long fpdId = fpsComRoleIdSet.getKey();
                Set<ComRoleFieldPermScheme> value = fpsComRoleIdSet.getValue();
                // Entries with no id, a zero id or an empty relation set are ignored.
                if (null == fpdId
                        || Objects.equals(0L, fpdId)
                        || null == value
                        || value.isEmpty()) {
                    continue;
                }
                List<ComRoleFieldPermScheme> crfpsList = new ArrayList<>(value);
                // The scheme number shown in the message is read from the first relation in the
                // set's iteration order.
                ComRoleFieldPermScheme crfps = crfpsList.get(0);
                String number = crfps.getNumber();
                StringBuilder sb = new StringBuilder();
                // Joins role names with "、": roles A, B and C give "A、B、C"; null relations
                // contribute nothing.
                for (int i = 0; i < crfpsList.size(); i++) {
                    ComRoleFieldPermScheme comRoleFieldPermScheme = crfpsList.get(i);
                    if (null != comRoleFieldPermScheme) {
                        if (0 == i) {
                            sb.append(comRoleFieldPermScheme.getRoleName());
                        } else {
                            // 以“、”分隔
                            sb.append("、").append(comRoleFieldPermScheme.getRoleName());
                        }
                    }
                }
                //提示：编码：[方案编码]的字段方案被通用角色（角色1、角色2）引用，不能删除。如不需要使用，可以将其禁用。
                String errorInfo = String.format(ResManager.loadKDString("编码：%1$s的字段方案被通用角色（%2$s）引用，不能删除。如不需要使用，可以将其禁用。", "FieldPermSchemeDelValidator_1", SYSTEM_TYPE), number, sb.toString());
                addErrorMessage(idAndObjMap.get(fpdId), errorInfo);
            }
        }

        //通过字段方案ID，获取用户<—>权限方案关系集合
        Map<Long, Set<UserFieldPermScheme>> fpsUserMap = UserHelper.getFpsUserMap(busiIdSet);
        if (null != fpsUserMap && !fpsUserMap.isEmpty()) {
            for (Map.Entry<Long, Set<UserFieldPermScheme>> fpsUserSet : fpsUserMap.entrySet()) {
                Long fpdId = fpsUserSet.getKey();
                Set<UserFieldPermScheme> value = fpsUserSet.getValue();
                if (null == fpdId
                        || Objects.equals(0L, fpdId)
                        || null == value
                        || value.isEmpty()) {
                    // Skips entries without a usable id or without users.
                    continue;
                }
                List<UserFieldPermScheme> ufpsList = new ArrayList<>(value);
                UserFieldPermScheme ufps = ufpsList.get(0);
                // The number again comes from the first relation in iteration order.
                String number = ufps.getNumber();
                StringBuilder sb = new StringBuilder();
                // User names are joined with "、", e.g. users X and Y give "X、Y".
                for (int i = 0; i < ufpsList.size(); i++) {
                    UserFieldPermScheme userFieldPermScheme = ufpsList.get(i);
                    if (null != userFieldPermScheme) {
                        if (0 == i) {
                            sb.append(userFieldPermScheme.getUserName());
                        } else {
                            // 以“、”分隔
                            sb.append("、").append(userFieldPermScheme.getUserName());
                        }
                    }
                }
                //提示：编码：[方案编码]的字段方案被用户（用户1、用户2）引用，不能删除。如不需要使用，可以将其禁用。
                String errorInfo = String.format(ResManager.loadKDString("编码：%1$s的字段方案被用户（%2$s）引用，不能删除。如不需要使用，可以将其禁用。", "FieldPermSchemeDelValidator_2", SYSTEM_TYPE), number, sb.toString());
                // A scheme referenced by both roles and users receives both messages.
                addErrorMessage(idAndObjMap.get(fpdId), errorInfo);
            }
        }
    }

}
