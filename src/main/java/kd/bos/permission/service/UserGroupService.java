/*
 * Maintains user groups. Members and group rows are kept on the base and basedata routes, while
 * role assignments and inheritance links are kept on the permission route. Member changes run
 * inside a transaction and can log each touched group's members before and after. Inheritance
 * changes first check that every group exists and that no link would close a cycle, and only then
 * replace the group's links. getGrpIdUIdSetMap is the shared member reader, used by callers and
 * for the log snapshots.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;

public class UserGroupService {

    private static final Log log = LogFactory.getLog(UserGroupService.class);
    /**
     * Resource project passed with every message key built in this class.
     */
    private static final String PROJECT = "bos-permission-service";

    /**
     * 范围内已存在的用户组角色分配，形如“维度类型$维度ID$角色ID”。
     * 每个集合为空或null时该项不限（调用方总是传 roleLast = true，不再读取）
     */
    public static Set<String> getDimUsrGrpStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds,
            Set<Long> usrGrpIds, boolean roleLast) {
        // Passes the filters to UserGroupHelper.getPURList with null as its second argument. Each
        // row becomes a key of dimension type, dimension ID and role ID joined by "$", e.g.
        // "bos_org$100$r1". Equal keys collapse in the set.
        return UserGroupHelper.getPURList(roleIds, null, usrGrpIds, dimIds, dimTypes, false).stream()
                .map(r -> r.getDimType() + "$" + r.getDimId() + "$" + r.getRoleId())
                .collect(Collectors.toSet());
    }

    /**
     * 用户组ID -> 组内用户ID；没有成员的用户组不在结果中
     */
    public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIds) {
        Map<Long, Set<Long>> result = new HashMap<>(8);
        // A null or empty input returns the empty map without running a query.
        if (null == usrGrpIds || usrGrpIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fusergroupid, fuserid from t_sec_usrgrpstaff where ");
        sql.appendIn("fusergroupid", usrGrpIds.toArray());
        // The handler fills the map created above and returns it. A group's rows gather into one
        // set, and a group with no rows never gets a key.
        return DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong("fusergroupid"), k -> new HashSet<>(8)).add(rs.getLong("fuserid"));
            }
            return result;
        });
    }

    /**
     * 这些用户组内的全部用户
     */
    public static Set<Long> getUsersIdByUsrGrpIds(List<Long> usrGrpIds) {
        Set<Long> userIds = new HashSet<>(8);
        // A null list is passed on as null, so the result is empty; a user in two groups appears
        // once because the sets merge.
        getGrpIdUIdSetMap(null == usrGrpIds ? null : new HashSet<>(usrGrpIds)).values().forEach(userIds::addAll);
        return userIds;
    }

    /**
     * 删除用户组及引用它的数据：成员、角色分配、业务角色分配、上下级继承关系、用户组规则中的该组、操作规则的例外用户组；下级用户组不再以它为上级
     */
    public static void deleteUsrGrpRelatedData(Long usrGrpId) {
        Object[] param = {usrGrpId};
        // Every delete and update below shares one transaction; a runtime error marks it for
        // rollback and is rethrown, so the steps succeed or fail together.
        try (TXHandle tx = TX.required()) {
            try {
                DB.execute(DBRoute.base, "delete from t_sec_usrgrpstaff where fusergroupid = ?", param);
                DB.execute(DBRoute.permission, "delete from t_perm_usrgrprole where fusrgrpid = ?", param);
                DB.execute(DBRoute.permission, "delete from t_perm_usrgrpbizrole where fusrgrpid = ?", param);
                // Removes links in both directions: rows where this group inherits from another
                // and rows where another group inherits from it.
                DB.execute(DBRoute.permission, "delete from t_perm_usrgrpinherit where fusrgrpid = ? or fparentgrpid = ?",
                        new Object[] {usrGrpId, usrGrpId});
                DB.execute(DBRoute.permission, "delete from t_perm_usrgrprule_grp where fusrgrpid = ?", param);
                DB.execute(DBRoute.permission, "delete from t_perm_exceptusrgrp where fusergroupid = ?", param);
                // Children are detached before the group row is deleted, so no remaining group
                // names the removed one as its parent.
                DB.execute(DBRoute.base, "update t_sec_usrgrp set fparentid = null where fparentid = ?", param);
                DB.execute(DBRoute.base, "delete from t_sec_usrgrp where fid = ?", param);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 设置用户组继承的上级用户组。用户组不存在或会形成循环时不做修改，原因追加到 errMsg，返回 false。
     */
    public static boolean userGroupInherit(Long usrGrpId, List<Long> parentIds, AssignModEnum mode, StringBuilder errMsg) {
        // With toParent = true, the list holds parents and this group is stored as the child of
        // each link.
        return assignInherit(usrGrpId, parentIds, mode, true, errMsg);
    }

    /**
     * 设置继承该用户组的下级用户组。用户组不存在或会形成循环时不做修改，原因追加到 errMsg，返回 false。
     */
    public static boolean userGroupBeInherited(Long usrGrpId, List<Long> childIds, AssignModEnum mode, StringBuilder errMsg) {
        // With toParent = false, the list holds children and this group is stored as the parent of
        // each link.
        return assignInherit(usrGrpId, childIds, mode, false, errMsg);
    }

    /**
     * 把这些用户组的上级用户组改为 parentId
     */
    public static void userGroupsResetParentGroup(List<Long> childIds, Long parentId) {
        if (null == childIds || childIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Binds the parent as a parameter and updates all children in one statement through the IN
        // list.
        sql.append("update t_sec_usrgrp set fparentid = ? where ", parentId);
        sql.appendIn("fid", childIds.toArray());
        DB.execute(DBRoute.base, sql);
    }

    /**
     * 按请求依次取消或添加用户组成员（记录成员来源）；日志请求开启时写一行权限日志，含所涉用户组变更前后的成员
     */
    public static void userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqs, PermLogReq permLogReq) {
        // Collects every group touched by any request; the TreeSet sorts them, so both log
        // snapshots list groups in ID order.
        Set<Long> grpIds = new TreeSet<>();
        for (UserGroupAssignUserReq req : reqs) {
            grpIds.addAll(req.getGrpUserMap().keySet());
        }
        boolean signPermLog = null != permLogReq && Boolean.TRUE.equals(permLogReq.getSignPermLog());
        // The before snapshot is read ahead of the transaction, and only when logging is on.
        Map<Long, Set<Long>> preGrpUsers = signPermLog ? grpUsers(grpIds) : null;
        try (TXHandle tx = TX.required()) {
            try {
                for (UserGroupAssignUserReq req : reqs) {
                    for (Map.Entry<Long, Set<Long>> entry : req.getGrpUserMap().entrySet()) {
                        // Requests apply in list order, so a later cancel can undo an earlier add
                        // of the same user, and the log shows only the net change.
                        assignUsers(entry.getKey(), entry.getValue(), req);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        if (signPermLog) {
            permLogReq.setPreData(SerializationUtils.toJsonString(preGrpUsers));
            // The after snapshot is read once the transaction block has closed, against the same
            // group set as the before snapshot.
            permLogReq.setAfterData(SerializationUtils.toJsonString(grpUsers(grpIds)));
            AppInfo appInfo = AppHelper.getMetaAppInfo(permLogReq.getAppId());
            // The cloud ID stays null when the app metadata is not found.
            permLogReq.setCloudId(null == appInfo ? null : appInfo.getCloudId());
            PermLogHelper.addPermLog(permLogReq);
        }
    }

    private static void assignUsers(Long grpId, Set<Long> userIds, UserGroupAssignUserReq req) {
        // A null set is skipped without a log line; an empty set is logged, then skipped.
        if (null == userIds) {
            return;
        }
        log.info("{}: {} usergroup {}, users {}", req.getReason(), req.getAssignMode(), grpId, userIds);
        if (userIds.isEmpty()) {
            return;
        }
        if (AssignModEnum.ASSIGNMODE_CANCEL == req.getAssignMode()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("delete from t_sec_usrgrpstaff where fusergroupid = ? and ", grpId);
            sql.appendIn("fuserid", userIds.toArray());
            DB.execute(DBRoute.base, sql);
            return;
        }
        List<Object[]> params = new ArrayList<>(userIds.size());
        // Allocates one new ID per user; ids[i] pairs with the i-th user in the set's iteration
        // order.
        long[] ids = DB.genLongIds("t_sec_usrgrpstaff", userIds.size());
        int i = 0;
        for (Long userId : userIds) {
            params.add(new Object[] {ids[i++], grpId, userId, req.getFromType().getValue(), grpId, userId});
        }
        // NOT EXISTS skips users already in the group, so adding one again inserts nothing and
        // leaves its allocated ID unused. The group and user are bound a second time for that
        // subquery.
        DB.executeBatch(DBRoute.base, "insert into t_sec_usrgrpstaff (fid, fusergroupid, fuserid, ffromtype) select ?, ?, ?, ? "
                + "where not exists (select 1 from t_sec_usrgrpstaff where fusergroupid = ? and fuserid = ?)", params);
    }

    /**
     * 用户组 → 成员（按ID排序）
     */
    private static Map<Long, Set<Long>> grpUsers(Set<Long> grpIds) {
        Map<Long, Set<Long>> members = getGrpIdUIdSetMap(grpIds);
        Map<Long, Set<Long>> grpUsers = new TreeMap<>();
        // Every requested group gets an entry, empty when it has no members, so the before and
        // after maps have the same keys and sorted member sets.
        grpIds.forEach(grpId -> grpUsers.put(grpId, new TreeSet<>(members.getOrDefault(grpId, Collections.emptySet()))));
        return grpUsers;
    }

    private static boolean assignInherit(Long usrGrpId, List<Long> ids, AssignModEnum mode, boolean toParent, StringBuilder errMsg) {
        // Cancel mode, or a null list, makes the link list empty: the group's existing links are
        // deleted below and none are inserted.
        List<Long> linkIds = null == ids || AssignModEnum.ASSIGNMODE_CANCEL == mode ? new ArrayList<>(0) : ids;
        Set<Long> allIds = new LinkedHashSet<>(linkIds);
        // The group itself must exist as well, even when only clearing its links.
        allIds.add(usrGrpId);
        Map<Long, String> numbers = grpNumbers(allIds);
        boolean ok = true;
        // Each missing ID is appended to errMsg before returning, not only the first one.
        for (Long id : allIds) {
            if (!numbers.containsKey(id)) {
                errMsg.append(ResManager.loadKDString("用户组（ID：%1$s）不存在。", "UserGroupService_0", PROJECT, id));
                ok = false;
            }
        }
        if (!ok) {
            return false;
        }
        // 上级不能是本组或其下级，下级不能是本组或其上级
        Set<Long> related = relatedGrpIds(usrGrpId, toParent);
        for (Long id : linkIds) {
            if (id.equals(usrGrpId)) {
                errMsg.append(ResManager.loadKDString("用户组“%1$s”不能继承自身。", "UserGroupService_1", PROJECT, numbers.get(id)));
                ok = false;
            } else if (related.contains(id)) {
                errMsg.append(toParent
                        ? ResManager.loadKDString("用户组“%1$s”是“%2$s”的下级，不能作为其上级，否则会形成循环。", "UserGroupService_2", PROJECT,
                                numbers.get(id), numbers.get(usrGrpId))
                        : ResManager.loadKDString("用户组“%1$s”是“%2$s”的上级，不能作为其下级，否则会形成循环。", "UserGroupService_3", PROJECT,
                                numbers.get(id), numbers.get(usrGrpId)));
                ok = false;
            }
        }
        if (!ok) {
            return false;
        }
        String selfColumn = toParent ? "fusrgrpid" : "fparentgrpid";
        // Replaces instead of merging. For example, setting parents [5, 6] for group 3 first
        // removes every row with fusrgrpid = 3, then inserts the links 3→5 and 3→6.
        DB.execute(DBRoute.permission, "delete from t_perm_usrgrpinherit where " + selfColumn + " = ?", new Object[] {usrGrpId});
        List<Object[]> params = new ArrayList<>(linkIds.size());
        long[] fids = DB.genLongIds("t_perm_usrgrpinherit", linkIds.size());
        for (int i = 0; i < fids.length; i++) {
            Long child = toParent ? usrGrpId : linkIds.get(i);
            Long parent = toParent ? linkIds.get(i) : usrGrpId;
            // Child and parent are bound twice, once as the inserted values and once for the NOT
            // EXISTS guard against an identical existing link.
            params.add(new Object[] {fids[i], child, parent, child, parent});
        }
        DB.executeBatch(DBRoute.permission, "insert into t_perm_usrgrpinherit (fid, fusrgrpid, fparentgrpid) select ?, ?, ? "
                + "where not exists (select 1 from t_perm_usrgrpinherit where fusrgrpid = ? and fparentgrpid = ?)", params);
        return true;
    }

    private static Map<Long, String> grpNumbers(Set<Long> grpIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from t_sec_usrgrp where ");
        sql.appendIn("fid", grpIds.toArray());
        return DB.query(DBRoute.base, sql, rs -> {
            // An ID with no row is simply absent from the map, which assignInherit reports as a
            // missing group.
            Map<Long, String> numbers = new HashMap<>(grpIds.size());
            while (rs.next()) {
                numbers.put(rs.getLong(1), rs.getString(2));
            }
            return numbers;
        });
    }

    /**
     * 经继承关系可达的全部下级（down）或上级用户组，不含自身
     */
    private static Set<Long> relatedGrpIds(Long usrGrpId, boolean down) {
        // With down, the walk follows links from parent to child; otherwise it follows them from
        // child to parent.
        String sql = down ? "select fusrgrpid from t_perm_usrgrpinherit where fparentgrpid = ?"
                : "select fparentgrpid from t_perm_usrgrpinherit where fusrgrpid = ?";
        Set<Long> result = new HashSet<>();
        List<Long> frontier = new ArrayList<>();
        frontier.add(usrGrpId);
        while (!frontier.isEmpty()) {
            // Depth-first walk using the list as a stack; each group is queued at most once,
            // because result.add returns false for groups already reached.
            Long id = frontier.remove(frontier.size() - 1);
            DB.query(DBRoute.permission, sql, new Object[] {id}, rs -> {
                while (rs.next()) {
                    long next = rs.getLong(1);
                    // The start group is never added, so a loop back to it also stops. For
                    // example, if 2's parent is 1 and 3's parent is 2, walking down from 1 yields
                    // {2, 3}.
                    if (next != usrGrpId && result.add(next)) {
                        frontier.add(next);
                    }
                }
                return null;
            });
        }
        return result;
    }
}
