/*
 * Operation plugin base. Inside the operation transaction, it gathers the partner users being
 * operated on and lets subclasses pick and save replacement admins. It also offers helpers that
 * disable or enable the users linked to partner users. beginOperationTransaction collects the row
 * keys, loads the selected partner users grouped by partner, asks partnerFilter for candidate
 * rows, and saves whatever needUpdatePartnerUsers returns. The base only loads, groups and saves;
 * the selection, the candidates and the rows to save come from subclasses.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 伙伴用户操作插件基类：操作的行中有伙伴管理员时，从该伙伴的其他伙伴用户中另选管理员；
 * 伙伴用户关联人员的删除（禁用）与启用
 */
public abstract class AbstractBizPartnerOperationPlugIn extends AbstractOperationServicePlugIn {

    private static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    private static final String ENTITY_USER = "bos_user";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The admin update runs after the parent hook, within this transaction callback.
        super.beginOperationTransaction(e);
        updatePartnerAdmin(e.getDataEntities());
    }

    /**
     * 操作的伙伴用户（ids）中需另选管理员的行
     */
    public QFilter selectFilter(List<Object> ids) {
        // By default the selection is exactly the operated rows; override this to narrow it.
        return new QFilter("id", "in", ids);
    }

    /**
     * 可接任管理员的伙伴用户；返回 null 时不另选管理员
     */
    public abstract QFilter partnerFilter(Set<String> partnerIds, List<Object> ids);

    /**
     * 按伙伴分组的候选行（dbPartnerUserMap）与选中行（selectPartnerUserMap）中，需保存的行
     */
    public abstract List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
        Map<String, List<DynamicObject>> selectPartnerUserMap);

    /**
     * 这些伙伴的伙伴用户
     */
    protected QFilter getPartnerFilter(Set<String> partnerIds) {
        // Helper for subclass partnerFilter implementations. bizpartner is the same field that
        // groupByPartner reads.
        return new QFilter("bizpartner", "in", partnerIds);
    }

    /**
     * 删除伙伴用户关联的人员：仍有其他伙伴用户类型的人员保留，用户类型只留其他类型；其余人员禁用。
     * 管理员不能处理，连同原因放入 notDeleteUserMap。
     */
    public void deleteUser(Map<Long, TreeSet<String>> userExistsOtherType, List<Long> userIds,
        Map<Long, String> notDeleteUserMap) {
        // userIds must not be null, since its size is read first. Each loaded user is then skipped
        // as an admin, disabled, or kept with its remaining types.
        List<DynamicObject> updateUsers = new ArrayList<>(userIds.size());
        for (DynamicObject user : loadUsers(userIds)) {
            Long userId = (Long)user.getPkValue();
            // Admins are never changed here. The message goes into notDeleteUserMap keyed by user
            // id, so the caller learns which ids were left alone.
            if (BizPartnerUserUtils.isAdmin(user)) {
                notDeleteUserMap.put(userId, ResManager.loadKDString("该人员为管理员，不能禁用。",
                    "AbstractBizPartnerOperationPlugIn_0", "bos-permission-opplugin", new Object[0]));
                continue;
            }
            TreeSet<String> otherTypes = userExistsOtherType.get(userId);
            // A user missing from userExistsOtherType, or mapped to an empty set, is disabled.
            // Otherwise the user stays enabled and only the remaining types are written back.
            if (otherTypes == null || otherTypes.isEmpty()) {
                user.set("enable", "0");
            } else {
                user.set("usertypes", BizPartnerUserUtils.parseUserTypeToString(otherTypes));
            }
            updateUsers.add(user);
        }
        SaveServiceHelper.save(updateUsers.toArray(new DynamicObject[0]));
    }

    /**
     * 启用人员；找不到的人员跳过（调用方总是传 notEnableUserMap = null，不再读取）
     */
    public void enableUser(List<Long> userIds, Map<Long, String> notEnableUserMap) {
        // Ids with no stored user are simply absent from the loaded array, which is how they are
        // skipped.
        DynamicObject[] users = loadUsers(userIds);
        for (DynamicObject user : users) {
            user.set("enable", "1");
        }
        SaveServiceHelper.save(users);
    }

    private static DynamicObject[] loadUsers(List<Long> userIds) {
        // An empty id list returns at once without running a query.
        if (userIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY_USER, "id,usertypes,enable",
            new QFilter("id", "in", userIds).toArray());
    }

    private void updatePartnerAdmin(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            ids.add(dataEntity.getPkValue());
        }
        // Groups the selected rows by partner id. An empty map means no selected row has a
        // partner, and the update stops there.
        Map<String, List<DynamicObject>> selectPartnerUserMap = groupByPartner(selectFilter(ids));
        if (selectPartnerUserMap.isEmpty()) {
            return;
        }
        // The subclass gets the partner ids from the selection and the operated ids. A null filter
        // ends the update with nothing saved.
        QFilter filter = partnerFilter(selectPartnerUserMap.keySet(), ids);
        if (filter == null) {
            return;
        }
        List<DynamicObject> updatePartnerUsers = needUpdatePartnerUsers(groupByPartner(filter), selectPartnerUserMap);
        // Saves only when the subclass returns rows. The returned list must not be null.
        if (!updatePartnerUsers.isEmpty()) {
            SaveServiceHelper.save(updatePartnerUsers.toArray(new DynamicObject[0]));
        }
    }

    private static Map<String, List<DynamicObject>> groupByPartner(QFilter filter) {
        Map<String, List<DynamicObject>> partnerUserMap = new LinkedHashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY_BIZPARTNERUSER, "id,isadmin,bizpartner",
            filter.toArray())) {
            // Rows without a partner are dropped. LinkedHashMap keeps partners in the order their
            // first row was loaded.
            String partnerId = row.getString("bizpartner_id");
            if (partnerId != null) {
                partnerUserMap.computeIfAbsent(partnerId, v -> new ArrayList<>()).add(row);
            }
        }
        return partnerUserMap;
    }
}
