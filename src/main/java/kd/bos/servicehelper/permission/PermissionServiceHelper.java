/*
 * Static helpers that answer admin questions from the permission database and settings. Super
 * admins are the ids listed in the comma-separated setting super_admin_users. Group admins are
 * users with a row in t_perm_admingroupuser. The admin checks test super admin first and query
 * groups only otherwise. getAdminChargeOrg joins a user's groups to their assigned organisations.
 * It then walks the organisation tree on the basedata route to add the descendants of
 * organisations flagged to include their subordinates.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;

/**
 * 权限服务
 */
public class PermissionServiceHelper {

    /**
     * 清除权限模块的全部缓存
     */
    public static void clearAllCache() {
        CacheMrg.clearAllCache();
    }

    /**
     * 是否超级管理员（权限参数 super_admin_users 中的用户）
     */
    public static boolean isSuperAdminUser(long userId) {
        // The id is compared as text against the split entries, so a setting of "1001,1002" makes
        // user 1002 a super admin.
        return getSuperAdminUserIds().contains(String.valueOf(userId));
    }

    /**
     * 超级管理员的用户ID（权限参数 super_admin_users，逗号分隔）
     */
    public static List<String> getSuperAdminUserIds() {
        String users = PermCommonUtil.getSetting("super_admin_users");
        // A missing setting gives an empty list. Otherwise the result is a fixed-size list backed
        // by the split array.
        return null == users ? Collections.emptyList() : Arrays.asList(users.split(","));
    }

    /**
     * 是否管理员：超级管理员，或某个管理员分组的管理员
     */
    public static boolean isAdminUser(long userId) {
        // The || short-circuits, so a super admin causes no group query.
        return isSuperAdminUser(userId) || isGroupAdminUser(userId);
    }

    private static boolean isGroupAdminUser(long userId) {
        // Any membership row in any group is enough; rs.next() is true at the first row.
        return DB.query(DBRoute.permission, "select 1 from t_perm_admingroupuser where fuserid = ?", new Object[] {userId}, rs -> rs.next());
    }

    /**
     * 角色的功能权限所涉及的应用 -> 业务对象
     */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> result = new HashMap<>(8);
        // A null or empty role set returns an empty map without querying.
        if (null == roleIds || roleIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // distinct removes the app and entity pairs repeated across roles or permission items.
        // Each entity therefore appears once per app, unless two apps share it.
        sql.append("select distinct fappid, fentitytypeid from t_perm_roleperm where ");
        sql.appendIn("froleid", roleIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString("fappid"), k -> new ArrayList<>(8)).add(rs.getString("fentitytypeid"));
            }
            return result;
        });
    }

    /**
     * 管理员管辖的组织：超级管理员为全部组织；否则为其管理的管理员分组所分配的组织，
     * 含下级的组织连同全部下级组织。管理员分组的组织不分视图，viewNumber（如 "01"）不影响结果。
     */
    public static HasPermOrgResult getAdminChargeOrg(Long userId, String viewNumber) {
        if (isSuperAdminUser(userId)) {
            // The true flag with an empty list means every organisation, not none. Callers must
            // read the flag before the list.
            return new HasPermOrgResult(true, Collections.emptyList());
        }
        Set<Long> orgIds = new LinkedHashSet<>(16);
        List<Long> subRoots = new ArrayList<>(10);
        // Collects the organisations of every group the user administers. A row with
        // fincludesuborg "1" is also queued as a subtree root.
        DB.query(DBRoute.permission, "select o.forgid, o.fincludesuborg from t_perm_admingrouporg o, t_perm_admingroupuser u "
                + "where u.fuserid = ? and u.fusergroupid = o.fusergroupid", new Object[] {userId}, rs -> {
                    while (rs.next()) {
                        orgIds.add(rs.getLong("forgid"));
                        if ("1".equals(rs.getString("fincludesuborg"))) {
                            subRoots.add(rs.getLong("forgid"));
                        }
                    }
                    return null;
                });
        // Depth-first walk using subRoots as a stack, reading the children of each popped
        // organisation from t_org_org.
        while (!subRoots.isEmpty()) {
            Long parentId = subRoots.remove(subRoots.size() - 1);
            DB.query(DBRoute.basedata, "select fid from t_org_org where fparentid = ?", new Object[] {parentId}, rs -> {
                while (rs.next()) {
                    // A child already collected is not pushed again. For example, if org 1 and its
                    // child 2 are both assigned with subordinates, 2 is expanded once from the
                    // initial queue and is not re-queued when 1's children are read.
                    if (orgIds.add(rs.getLong("fid"))) {
                        subRoots.add(rs.getLong("fid"));
                    }
                }
                return null;
            });
        }
        // Insertion order is kept: assigned organisations in query order, followed by the
        // descendants in walk order.
        return new HasPermOrgResult(false, new ArrayList<>(orgIds));
    }

    /**
     * 管理员配置的额外用户：其管理的管理员分组的附加用户ID，没有时为空列表
     */
    public static List<Long> getAdminExtraUser(Long userId) {
        // distinct collapses a user added by several of the admin's groups.
        return DB.query(DBRoute.permission, "select distinct a.fuserid from t_perm_admingroupadduser a, t_perm_admingroupuser u "
                + "where u.fuserid = ? and u.fusergroupid = a.fusergroupid", new Object[] {userId}, rs -> {
                    List<Long> userIds = new ArrayList<>(10);
                    while (rs.next()) {
                        userIds.add(rs.getLong("fuserid"));
                    }
                    return userIds;
                });
    }

    /**
     * 用户的管理员类型：超级管理员、管理员分组的管理员，或非管理员
     */
    public static AdminType getAdminType(long userId) {
        // Super admin takes precedence, so a super admin who is also in a group reports
        // SUPER_ADMIN.
        if (isSuperAdminUser(userId)) {
            return AdminType.SUPER_ADMIN;
        }
        return isGroupAdminUser(userId) ? AdminType.GROUP_ADMIN : AdminType.NONE;
    }
}
