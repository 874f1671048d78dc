/*
 * Carries out user handover bills, passing a departing user's role assignments and user-group
 * memberships to a receiving user. handOver copies only the rows the receiver does not already
 * have, and records the ID of each inserted row as a typed detail under the bill. takeBack uses
 * those details to delete exactly what was given, then removes the details and the handover
 * record. The after-save step runs takeBack before handOver, so a re-saved bill replaces its
 * earlier handover. The after-delete step runs only takeBack. Both write one permission log per
 * bill from the decompressed pre-operation snapshot, then clear the permission cache.
 */
package kd.bos.permission.service.user;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.user.handover.GetUserHandOverReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterDelReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterSaveReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 人员交接服务：交接人的角色分配与用户组成员身份交给接收人，每张单据保留一条交接记录及交接明细；删除单据时收回
 */
public class UserHandOverService {

    /**
     * The resource project name used for every localised message in this class.
     */
    private static final String PROJECT = "bos-permission-business";

    /** 交接明细类型：用户角色分配（t_perm_userrole）、用户组成员（t_sec_usrgrpstaff） */
    private static final String TYPE_USER_ROLE = "userrole";
    private static final String TYPE_USR_GRP = "usrgrp";

    /**
     * 交接记录，按单据ID（"fid"）或交接人ID（"from"）分组
     */
    public static Map<Long, Set<UserHandOver>> getUserHandOverMap(GetUserHandOverReq req, String groupBy) {
        Map<Long, Set<UserHandOver>> map = new HashMap<>(8);
        for (UserHandOver uho : getUserHandOverSet(req)) {
            // Any groupBy value other than "from" groups the records by bill ID.
            Long key = "from".equals(groupBy) ? uho.getFromUserId() : uho.getBillId();
            map.computeIfAbsent(key, k -> new HashSet<>(2)).add(uho);
        }
        return map;
    }

    /**
     * 符合条件的交接记录：按单据ID、交接人（为空的条件不过滤）
     */
    public static Set<UserHandOver> getUserHandOverSet(GetUserHandOverReq req) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fbillid, ffromuserid, ffromusername, ftouserid, ftousername, fcreatetime "
                + "from t_perm_userhandoverrecord where 1 = 1 ");
        // A null set means that condition is not applied, so passing both as null returns every
        // handover record.
        if (null != req.getMainIdSet()) {
            sql.appendIn("and fbillid", toLongIds(req.getMainIdSet()).toArray());
        }
        if (null != req.getFromUserIdSet()) {
            sql.appendIn("and ffromuserid", req.getFromUserIdSet().toArray());
        }
        return DB.query(DBRoute.permission, sql, rs -> {
            Set<UserHandOver> set = new HashSet<>(8);
            while (rs.next()) {
                UserHandOver uho = readUserHandOver(rs);
                Timestamp createTime = rs.getTimestamp("fcreatetime");
                // A null timestamp column is kept as a null create time.
                uho.setCreateTime(null == createTime ? null : new Date(createTime.getTime()));
                set.add(uho);
            }
            return set;
        });
    }

    /**
     * 交接人可选范围：单据中的交接人里，满足自定义过滤条件的人员
     */
    public static Set<Long> getFromUserIdF7Range(List<QFilter> customFilters, Set<Long> fromUserIdSet) {
        Set<Long> range = new HashSet<>(8);
        if (fromUserIdSet.isEmpty()) {
            return range;
        }
        // The caller's filters are copied into a new list, so adding the ID restriction does not
        // change the list that was passed in.
        List<QFilter> filters = new ArrayList<>(customFilters);
        filters.add(new QFilter("id", "in", fromUserIdSet));
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", filters.toArray(new QFilter[0]))) {
            range.add(user.getLong("id"));
        }
        return range;
    }

    /**
     * 保存前校验：交接人必填且在可选范围内、与接收人不同；接收人必填、存在且未禁用
     */
    public PermCheckResp beforeSaveCheck(UserHandOverBeforeSaveCheckReq req) {
        PermCheckResp resp = new PermCheckResp();
        // Arrays.asList wraps the returned array; a null or empty entry in it counts as "no
        // handover user selected".
        List<String> fromUsers = Arrays.asList(req.getFromUser());
        if (fromUsers.isEmpty() || fromUsers.stream().anyMatch(StringUtils::isEmpty)) {
            return fail(resp, ResManager.loadKDString("请选择交接人。", "UserHandOverService_0", PROJECT));
        }
        Set<Long> fromUserIdSet = toLongIds(fromUsers);
        Set<Long> range = req.getFromUserIdF7Range();
        // Every selected handover user must be in the precomputed range; a single user outside it
        // fails the whole check.
        if (!range.containsAll(fromUserIdSet)) {
            return fail(resp, ResManager.loadKDString("交接人不在可选范围内。", "UserHandOverService_1", PROJECT));
        }
        if (StringUtils.isEmpty(req.getToUser())) {
            return fail(resp, ResManager.loadKDString("请选择接收人。", "UserHandOverService_2", PROJECT));
        }
        // The receiver string must be numeric; otherwise Long.valueOf throws instead of producing
        // a failure message.
        Long toUserId = Long.valueOf(req.getToUser());
        if (fromUserIdSet.contains(toUserId)) {
            return fail(resp, ResManager.loadKDString("交接人与接收人不能是同一人。", "UserHandOverService_3", PROJECT));
        }
        String[] toUser = DB.query(DBRoute.base, "select fname, fenable from t_sec_user where fid = ?", new Object[] {toUserId},
                rs -> rs.next() ? new String[] {rs.getString("fname"), rs.getString("fenable")} : null);
        if (null == toUser) {
            return fail(resp, ResManager.loadKDString("接收人不存在。", "UserHandOverService_4", PROJECT));
        }
        // An enable flag of "0" is treated as disabled, and the receiver's name is put into the
        // message.
        if ("0".equals(toUser[1])) {
            return fail(resp, ResManager.loadKDString("接收人“%1$s”已禁用，不能接收交接。", "UserHandOverService_5", PROJECT, toUser[0]));
        }
        return resp;
    }

    /**
     * 保存后：执行每张单据的交接（再次保存的单据先收回原交接），记录交接并写权限日志
     */
    public void afterMainEntitySave(UserHandOverAfterSaveReq req) throws IOException {
        Set<Long> billIds = toLongIds(req.getMainIdSet());
        if (billIds.isEmpty()) {
            return;
        }
        // The snapshot is read before takeBack deletes any records, so the log's "before" data is
        // the state before this save.
        Map<Long, UserHandOver> preDataMap = getPreDataMap(req.getPreDataMapStr());
        // Handovers made by earlier saves of these bills are removed first, so re-saving a bill
        // does not add its rights a second time. Removing them first also lets handOver's "not
        // already owned" checks see the receiver without those rows.
        takeBack(billIds);
        SqlBuilder sql = new SqlBuilder();
        // Both user joins are left joins, so a missing user gives a null name but still produces a
        // bill row.
        sql.append("select b.fid fbillid, b.ffromuserid, f.fname ffromusername, b.ftouserid, t.fname ftousername from t_perm_userhandover b "
                + "left join t_sec_user f on f.fid = b.ffromuserid left join t_sec_user t on t.fid = b.ftouserid where ");
        sql.appendIn("b.fid", billIds.toArray());
        List<UserHandOver> bills = DB.query(DBRoute.permission, sql, rs -> {
            List<UserHandOver> list = new ArrayList<>(8);
            while (rs.next()) {
                list.add(readUserHandOver(rs));
            }
            return list;
        });
        // One timestamp is shared by every bill handled in this call, and it is used for both the
        // copied rows and the record.
        Date now = TimeServiceHelper.now();
        for (UserHandOver uho : bills) {
            uho.setCreateTime(now);
            handOver(uho);
            // The after-data is the record just built, keyed to the matching snapshot by bill ID.
            addPermLog(req.getPermLogReq(), uho.getBillId(), preDataMap.get(uho.getBillId()), uho);
        }
        // The cache is cleared once, after all bills have been handled.
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * 删除后：收回单据交接的权限，删除交接记录并写权限日志
     */
    public void afterDel(UserHandOverAfterDelReq req) throws IOException {
        Set<Long> billIds = toLongIds(req.getMainIdSet());
        if (billIds.isEmpty()) {
            return;
        }
        Map<Long, UserHandOver> preDataMap = getPreDataMap(req.getPreDataMapStr());
        // Deleting the bills only takes back their rights; no handover record is written
        // afterwards.
        takeBack(billIds);
        for (Long billId : billIds) {
            // The after-data is null, so the log's display name falls back to the snapshot.
            addPermLog(req.getPermLogReq(), billId, preDataMap.get(billId), null);
        }
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * 把交接人的角色分配与用户组成员身份（接收人尚未拥有的）复制给接收人，记下交接记录与明细
     */
    private static void handOver(UserHandOver uho) {
        // The current user is stored as creator on both the copied role rows and the handover
        // record.
        long creatorId = RequestContext.get().getCurrUserId();
        List<Object[]> details = new ArrayList<>(8);
        // 角色分配：同角色、同组织、同维度的接收人已有时不再给
        List<Object[]> userRoles = DB.query(DBRoute.permission,
                "select froleid, forgid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime, ffromtypedesc from t_perm_userrole u "
                        + "where fuserid = ? and not exists (select 1 from t_perm_userrole t where t.fuserid = ? and t.froleid = u.froleid "
                        + "and coalesce(t.forgid, 0) = coalesce(u.forgid, 0) and coalesce(t.fdimtype, '') = coalesce(u.fdimtype, ''))",
                new Object[] {uho.getFromUserId(), uho.getToUserId()}, rs -> rows(rs, 8));
        // The not-exists subquery treats a null organisation as 0 and a null dimension type as an
        // empty string when comparing. For example, the handover user's role R with no
        // organisation is skipped if the receiver already has R with no organisation.
        List<Object[]> params = new ArrayList<>(userRoles.size());
        for (Object[] row : userRoles) {
            String id = DB.genStringId("t_perm_userrole");
            // Each insert row is the new ID, the receiver, the creator and the create time,
            // followed by the eight selected columns in select order: 4 + 8 = 12 values for the 12
            // placeholders.
            params.add(concat(new Object[] {id, uho.getToUserId(), creatorId, uho.getCreateTime()}, row));
            details.add(new Object[] {DB.genLongId("t_perm_userhandoverdetail"), uho.getBillId(), TYPE_USER_ROLE, id});
        }
        DB.executeBatch(DBRoute.permission, "insert into t_perm_userrole (fid, fuserid, fcreaterfield, fcreatedatefield, froleid, forgid, "
                + "fisincludesuborg, fsource, fdimtype, fstarttime, fendtime, ffromtypedesc) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
        // 用户组成员：接收人已在组中时不再加
        List<Object[]> members = DB.query(DBRoute.base, "select fusergroupid, ffromtype from t_sec_usrgrpstaff s where fuserid = ? and not exists "
                + "(select 1 from t_sec_usrgrpstaff t where t.fuserid = ? and t.fusergroupid = s.fusergroupid)",
                new Object[] {uho.getFromUserId(), uho.getToUserId()}, rs -> rows(rs, 2));
        params = new ArrayList<>(members.size());
        for (Object[] row : members) {
            // Membership rows get long IDs, but the detail stores them as strings so that both
            // detail types share one data-ID column.
            long id = DB.genLongId("t_sec_usrgrpstaff");
            params.add(concat(new Object[] {id, uho.getToUserId()}, row));
            details.add(new Object[] {DB.genLongId("t_perm_userhandoverdetail"), uho.getBillId(), TYPE_USR_GRP, String.valueOf(id)});
        }
        DB.executeBatch(DBRoute.base, "insert into t_sec_usrgrpstaff (fid, fuserid, fusergroupid, ffromtype) values (?, ?, ?, ?)", params);
        // Details are written only after both copy batches, and each one points to a row inserted
        // above.
        DB.executeBatch(DBRoute.permission, "insert into t_perm_userhandoverdetail (fid, fbillid, fdatatype, fdataid) values (?, ?, ?, ?)", details);
        // The names stored here are the ones read from the user table when the bill was loaded.
        DB.execute(DBRoute.permission, "insert into t_perm_userhandoverrecord (fid, fbillid, ffromuserid, ftouserid, ffromusername, ftousername, "
                + "fcreatorid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {DB.genLongId("t_perm_userhandoverrecord"),
                uho.getBillId(), uho.getFromUserId(), uho.getToUserId(), uho.getFromUserName(), uho.getToUserName(), creatorId, uho.getCreateTime()});
    }

    /**
     * 收回单据交接给接收人的角色分配与用户组成员身份，删除交接明细与交接记录
     */
    private static void takeBack(Set<Long> billIds) {
        SqlBuilder sql = new SqlBuilder().append("select fdatatype, fdataid from t_perm_userhandoverdetail where ");
        sql.appendIn("fbillid", billIds.toArray());
        // Details of every listed bill are read in one query, so the deletes below can run as
        // set-based statements.
        List<Object[]> details = DB.query(DBRoute.permission, sql, rs -> rows(rs, 2));
        List<Object> userRoleIds = new ArrayList<>(8);
        List<Object> memberIds = new ArrayList<>(8);
        for (Object[] detail : details) {
            // Any type other than the role type is treated as a membership. Its stored text ID is
            // parsed back to a long, matching the long fid that handOver inserted.
            if (TYPE_USER_ROLE.equals(detail[0])) {
                userRoleIds.add(detail[1]);
            } else {
                memberIds.add(Long.valueOf(String.valueOf(detail[1])));
            }
        }
        if (!userRoleIds.isEmpty()) {
            DB.execute(DBRoute.permission, new SqlBuilder().appendIn("delete from t_perm_userrole where fid", userRoleIds.toArray()));
        }
        if (!memberIds.isEmpty()) {
            DB.execute(DBRoute.base, new SqlBuilder().appendIn("delete from t_sec_usrgrpstaff where fid", memberIds.toArray()));
        }
        // The details and the record are deleted even when no granted rows remained, so takeBack
        // leaves no trace of the bills.
        DB.execute(DBRoute.permission, new SqlBuilder().appendIn("delete from t_perm_userhandoverdetail where fbillid", billIds.toArray()));
        DB.execute(DBRoute.permission, new SqlBuilder().appendIn("delete from t_perm_userhandoverrecord where fbillid", billIds.toArray()));
    }

    /**
     * 每张单据一行权限日志：操作前、后的交接记录
     */
    private static void addPermLog(PermLogReq permLogReq, Long billId, UserHandOver pre, UserHandOver after) {
        // As in the deletion step of the business-role service, only an explicit TRUE flag enables
        // logging.
        if (null == permLogReq || !Boolean.TRUE.equals(permLogReq.getSignPermLog())) {
            return;
        }
        // The display name uses the after-state when it exists and otherwise the snapshot; with
        // neither, the name is null.
        UserHandOver named = null == after ? pre : after;
        permLogReq.setOpItemId(String.valueOf(billId));
        permLogReq.setOpItemName(null == named ? null
                : ResManager.loadKDString("%1$s 交接给 %2$s", "UserHandOverService_6", PROJECT, named.getFromUserName(), named.getToUserName()));
        permLogReq.setPreData(null == pre ? "" : SerializationUtils.toJsonString(pre));
        permLogReq.setAfterData(null == after ? "" : SerializationUtils.toJsonString(after));
        PermLogHelper.addPermLog(permLogReq);
    }

    /**
     * 操作前的交接记录（插件压缩存放的 JSON），按单据ID
     */
    private static Map<Long, UserHandOver> getPreDataMap(String preDataMapStr) throws IOException {
        Map<Long, UserHandOver> map = new HashMap<>(8);
        if (StringUtils.isEmpty(preDataMapStr)) {
            return map;
        }
        // The stored text is decompressed first and then parsed as a JSON list; a later entry with
        // the same bill ID replaces an earlier one.
        for (UserHandOver uho : SerializationUtils.fromJsonStringToList(StrUtil.uncompress(preDataMapStr), UserHandOver.class)) {
            map.put(uho.getBillId(), uho);
        }
        return map;
    }

    /**
     * The failure flag and message are set on the response passed in, which is then returned so
     * callers can return it directly.
     */
    private static PermCheckResp fail(PermCheckResp resp, String resMsg) {
        resp.setPass(false);
        resp.setResMsg(resMsg);
        return resp;
    }

    /**
     * 当前行的单据ID（fbillid）、交接人与接收人的ID和名称
     */
    private static UserHandOver readUserHandOver(ResultSet rs) throws SQLException {
        // The columns are read by name, so each query that uses this must alias its columns to
        // these names.
        UserHandOver uho = new UserHandOver();
        uho.setBillId(rs.getLong("fbillid"));
        uho.setFromUserId(rs.getLong("ffromuserid"));
        uho.setFromUserName(rs.getString("ffromusername"));
        uho.setToUserId(rs.getLong("ftouserid"));
        uho.setToUserName(rs.getString("ftousername"));
        return uho;
    }

    /**
     * Null input gives an empty set, and blank entries are skipped. Non-numeric text throws
     * NumberFormatException. Duplicates collapse while the first-seen order is kept.
     */
    private static Set<Long> toLongIds(Collection<String> ids) {
        Set<Long> set = new LinkedHashSet<>(8);
        if (null != ids) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    set.add(Long.valueOf(id));
                }
            }
        }
        return set;
    }

    /**
     * Columns are read by position from 1 to columns, so the caller's count must match the select
     * list.
     */
    private static List<Object[]> rows(ResultSet rs, int columns) throws SQLException {
        List<Object[]> rows = new ArrayList<>(8);
        while (rs.next()) {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The result is a new array with the head values first and then the tail values, so the head
     * sets the leading insert columns.
     */
    private static Object[] concat(Object[] head, Object[] tail) {
        Object[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
