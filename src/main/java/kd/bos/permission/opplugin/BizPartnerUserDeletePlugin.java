/*
 * Deletes business-partner user records and decides, per linked user, whether the row may go
 * ahead. Before the transaction it collects the linked user ids and gathers the user types those
 * users still hold through other partner-user rows that are not being deleted. It passes these to
 * deleteUser, which fills notDeleteUserMap. Rows whose user ends up in that map are dropped from
 * the valid set, and their reasons are kept in userRefMessageMap. If every row was dropped, the
 * operation is cancelled at once; otherwise the reason is reported after the transaction. The
 * selectFilter, partnerFilter and needUpdatePartnerUsers overrides choose a new partner admin from
 * the rows that remain.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 伙伴用户删除
 * 
 */
public class BizPartnerUserDeletePlugin extends AbstractBizPartnerOperationPlugIn {

    /**
     * id
     */
    private static final String PROP_ID = "id";
    private static final String PROP_USER = "user";
    private static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    /**
     * Holds the partner-user rows that were rejected, each with its reason. It is set in
     * beforeExecuteOperationTransaction and read in afterExecuteOperationTransaction, so the
     * instance must carry it from one phase to the next.
     */
    private Map<DynamicObject, String> userRefMessageMap;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizPartnerUserDisableAdminValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are read later through getDynamicObject and getString on the data entities,
        // so they must be loaded here.
        e.getFieldKeys().add(PROP_USER);
        e.getFieldKeys().add("isadmin");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("bizpartner");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 删除有效性校验
        DynamicObject[] entities = e.getDataEntities();
        if ((entities == null) || (entities.length == 0)) {
            return;
        }
        List<Long> userIds = new ArrayList<>(entities.length);
        List<Long> deleteBizpartnerUserId = new ArrayList<>(entities.length);
        // Rows without a linked user add nothing to either list. The two lists grow together, one
        // entry per row that has a user.
        for (DynamicObject tempObj : entities) {
            DynamicObject userObj = tempObj.getDynamicObject(PROP_USER);
            if (userObj != null) {
                userIds.add((Long)userObj.getPkValue());
                deleteBizpartnerUserId.add((Long)tempObj.getPkValue());
            }
        }
        // Only the memberships that will remain are counted. Example: user 10 is on row A, which
        // is being deleted, and on row B with usertype "2,V"; the result is {10=[2, V]}.
        Map<Long, TreeSet<String>> userExistsOtherType = getExistsUserTypeMap(userIds, deleteBizpartnerUserId);
        HashMap<Long, String> notDeleteUserMap = new HashMap<>(entities.length);
        // notDeleteUserMap starts empty. Afterwards it is read as user id to reason, and any user
        // it contains blocks its partner-user rows.
        deleteUser(userExistsOtherType, userIds, notDeleteUserMap);
        HashMap<DynamicObject, String> errorMessageMap = new HashMap<>(entities.length);
        Set<Long> notDeleteUserSet = notDeleteUserMap.keySet();
        if (!CollectionUtils.isEmpty(notDeleteUserMap)) {
            // 循环验证不能删除的人员
            Iterator<ExtendedDataEntity> iterator = e.getValidExtDataEntities().iterator();
            while (iterator.hasNext()) {
                ExtendedDataEntity dataEntity = iterator.next();
                // This matches by the linked user's id, so every row that shares a blocked user is
                // removed, not just one of them.
                DynamicObject userObj = dataEntity.getDataEntity().getDynamicObject(PROP_USER);
                Long userId = userObj == null ? null : userObj.getLong(PROP_ID);
                if (notDeleteUserSet.contains(userId)) {
                    errorMessageMap.put(dataEntity.getDataEntity(), notDeleteUserMap.get(userId));
                    // 在有效校验数据中删除不能删除的数据
                    iterator.remove();
                }
            }
        }
        // 全部校验不通过
        userRefMessageMap = errorMessageMap;
        // The operation is cancelled only when no valid row is left. With a partial failure the
        // remaining rows continue, and the reasons are reported in
        // afterExecuteOperationTransaction.
        if (e.getValidExtDataEntities().size() == 0 && userRefMessageMap.size() > 0) {
            e.setCancel(true);
            setErrorMessage(userRefMessageMap);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // This is null when beforeExecuteOperationTransaction returned early because there were no
        // entities.
        if (userRefMessageMap == null || userRefMessageMap.size() == 0) {
            return;
        }
        // 存在部分校验不通过
        setErrorMessage(userRefMessageMap);
    }

    /**
     * Only the first map entry becomes the message, because this uses if and not while. The
     * message reads "name : reason" followed by the localized tip, with "。" removed from the
     * reason. If the user name is blank, the row's primary key is used instead. The error is
     * attached to that partner-user id, which stays 0 only if the map is empty.
     */
    private void setErrorMessage(Map<DynamicObject, String> errorMessageMap) {
        Iterator<Map.Entry<DynamicObject, String>> iterator = errorMessageMap.entrySet().iterator();
        StringBuilder message = new StringBuilder();
        long dataId = 0L;
        if (iterator.hasNext()) {
            Map.Entry<DynamicObject, String> item = iterator.next();
            DynamicObject bizpartnerUser = item.getKey();
            String err = item.getValue();
            String name = bizpartnerUser.getDynamicObject(PROP_USER).getString("name");
            dataId = (Long)bizpartnerUser.getPkValue();
            name = StringUtils.isBlank(name) ? bizpartnerUser.getPkValue().toString() : name;
            message.append(name);
            message.append(" : ");
            message.append(err.replace("。", ""));
            String tip = ResManager.loadKDString("关联的人员基础资料。", "BizPartnerUserDeletePlugin_0",
                "bos-permission-opplugin");
            message.append(tip);
        }
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, dataId);
        operateErrorInfo.setMessage(message.toString());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    /**
     * 查询已存在的其他用户类型 user - usertypes "1,2,V"
     * 
     * @param userIds
     *            要删除的用户id
     * @param deleteBizpartnerUserId
     *            要删除的伙伴用户id
     * @return 用户 和其他伙伴用户所关联的用户类型集合
     */
    private Map<Long, TreeSet<String>> getExistsUserTypeMap(List<Long> userIds, List<Long> deleteBizpartnerUserId) {
        Map<Long, TreeSet<String>> userTypeMap = new HashMap<>(userIds.size());
        // The second filter leaves out the rows in this delete batch, so only user types from the
        // partner-user rows that remain are collected.
        QFilter userFilter = new QFilter(PROP_USER, "in", userIds);
        QFilter deleteBizpartnerFilter = new QFilter(PROP_ID, "not in", deleteBizpartnerUserId);
        QFilter[] filters = {userFilter, deleteBizpartnerFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BizPartnerUserDeletePlugin.getExistsUserTypeMap",
            ENTITY_BIZPARTNERUSER, "user,usertype", filters, "")) {
            for (Row row : dataSet) {
                Long userId = row.getLong(PROP_USER);
                String userType = row.getString("usertype");
                if (StringUtils.isBlank(userType)) {
                    continue;
                }
                // The TreeSet sorts and removes duplicates across rows. Example: rows "1,2" and
                // "2,V" for one user give [1, 2, V]. Users with no remaining typed rows have no
                // key in the map.
                TreeSet<String> userTypeIds = userTypeMap.computeIfAbsent(userId, v -> new TreeSet<>());
                String[] userTypeArr = userType.split(",");
                for (String userTypeId : userTypeArr) {
                    if (StringUtils.isNotBlank(userTypeId)) {
                        userTypeIds.add(userTypeId);
                    }
                }
            }
        }
        return userTypeMap;
    }

    @Override
    public QFilter selectFilter(List<Object> ids) {
        // Picks out the partner admins among the rows being deleted.
        QFilter filter = new QFilter(PROP_ID, "in", ids);
        filter.and("isadmin", "=", Boolean.TRUE);
        return filter;
    }

    @Override
    public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
        QFilter filter = getPartnerFilter(partnerIds);
        // Matches the other partner users of the same partners, outside this delete batch, as
        // candidates to take over the admin role.
        filter.and(PROP_ID, "not in", ids);
        return filter;
    }

    @Override
    public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
        Map<String, List<DynamicObject>> selectPartnerUserMap) {
        Collection<List<DynamicObject>> values = dbPartnerUserMap.values();
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyList();
        }
        int length = dbPartnerUserMap.size();
        List<DynamicObject> updatePartners = new ArrayList<>(length);
        // For each partner key, the first remaining row in the list is made admin.
        // selectPartnerUserMap is not consulted.
        for (Map.Entry<String, List<DynamicObject>> entry : dbPartnerUserMap.entrySet()) {
            DynamicObject newAdminPartner = entry.getValue().get(0);
            newAdminPartner.set("isadmin", Boolean.TRUE);
            updatePartners.add(newAdminPartner);
        }
        return updatePartners;
    }
}
