/*
 * Reads the function permissions assigned to administrator groups, and decides what a group may
 * receive from its parent. Unlike the application, business-unit and organisation services, the
 * grant check here takes the caller's administrator type. It returns null for a non-super
 * administrator at the top level. Otherwise it loads the parent's assignments through getAssigned,
 * which queries a single group through getAdmGrpFunpermSetMap.
 */
package kd.bos.permission.service.admingroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

/**
 * 管理员分组-功能权限分配服务
 */
public class AdmGrpFunpermService {

    /**
     * 分组可获得的功能权限：上级分组 parentId 可向下分配的（调用方都按上级取，admGrpDyn、byParent 不读）。
     * 顶级分组（无上级）只有超级管理员可分配全部功能权限，其他用户无可分配范围（null）。
     */
    public static AdmGrpHasPermResp getAssignableAdmGrpHasPerm(DynamicObject admGrpDyn, Long parentId, AdminType adminType, boolean byParent) {
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        // A null or 0 parent marks a top-level group. For example, a parentId of 0 with
        // SUPER_ADMIN yields hasAllFunperm=true; with any other admin type it yields null, so
        // callers must handle a null response.
        if (null == parentId || parentId == 0L) {
            if (AdminType.SUPER_ADMIN != adminType) {
                return null;
            }
            resp.setHasAllFunperm(true);
            return resp;
        }
        // For a non-top group, the assignable set is exactly the parent's assigned permissions.
        resp.setFunpermSet(getAssigned(parentId));
        return resp;
    }

    /**
     * 分组已分配的功能权限
     */
    public static Set<AdmGrpFunperm> getAssigned(Long grpId) {
        GetAdmGrpFunpermReq req = new GetAdmGrpFunpermReq();
        req.setAdminGroupIdSet(Collections.singleton(grpId));
        return getAdmGrpFunpermSetMap(req).getOrDefault(grpId, new HashSet<>(0));
    }

    /**
     * 各分组已分配的功能权限（含分组、应用、业务对象、权限项名称），按分组id；每次返回新对象
     */
    public static Map<Long, Set<AdmGrpFunperm>> getAdmGrpFunpermSetMap(GetAdmGrpFunpermReq req) {
        Map<Long, Set<AdmGrpFunperm>> result = new HashMap<>(8);
        if (null == req.getAdminGroupIdSet() || req.getAdminGroupIdSet().isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // Each name column falls back to its ID through coalesce when the application, object type
        // or permission item row is missing. The group itself is inner-joined, so rows for a
        // deleted group are dropped.
        sql.append("select a.fusergroupid, g.fname, a.fappid, coalesce(b.fname, a.fappid) appname, a.fentitytypeid, "
                + "coalesce(t.fname, a.fentitytypeid) entname, a.fpermitemid, coalesce(p.fname, a.fpermitemid) itemname from t_perm_admingroupfunperm a "
                + "join t_perm_admingroup g on g.fid = a.fusergroupid left join t_meta_bizapp b on b.fid = a.fappid "
                + "left join t_meta_objecttype t on t.fid = a.fentitytypeid left join t_perm_permitem p on p.fid = a.fpermitemid where ");
        sql.appendIn("a.fusergroupid", req.getAdminGroupIdSet().toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                AdmGrpFunperm one = new AdmGrpFunperm(null, rs.getLong("fusergroupid"), null, rs.getString("fname"), rs.getString("fappid"),
                        null, rs.getString("appname"), rs.getString("fentitytypeid"), rs.getString("entname"), rs.getString("fpermitemid"),
                        null, rs.getString("itemname"));
                // Rows are grouped by group ID into insertion-ordered sets that keep query order.
                result.computeIfAbsent(one.getAdminGroupId(), k -> new LinkedHashSet<>(8)).add(one);
            }
            return result;
        });
    }
}
