/*
 * Reads which applications are assigned to administrator groups and what each group may pass on to
 * its subgroups. getAssignableAdmGrpHasPerm hands the shared top-level/assigned logic in
 * AdmGrpOrgService one callback that flags all applications and another that loads one group's
 * assignments. getAssigned queries a single group through getAdmGrpAppSetMap.
 */
package kd.bos.permission.service.admingroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

/**
 * 管理员分组-应用分配服务
 */
public class AdmGrpAppService {

    /**
     * 各分组可向下级分配的应用：无上级（id 为空或0）的顶级可分配全部，否则为该分组已分配的应用
     */
    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> grpIds) {
        // Each non-top group triggers its own getAssigned call, so there is one query per group
        // ID.
        return AdmGrpOrgService.getAssignableMap(grpIds, resp -> resp.setHasAllApp(true), (resp, grpId) -> resp.setAppSet(getAssigned(grpId)));
    }

    /**
     * 分组已分配的应用
     */
    public static Set<AdmGrpApp> getAssigned(Long grpId) {
        GetAdmGrpAppReq req = new GetAdmGrpAppReq();
        req.setAdminGroupIdSet(Collections.singleton(grpId));
        // A group with no rows gets a fresh empty set, not null.
        return getAdmGrpAppSetMap(req).getOrDefault(grpId, new HashSet<>(0));
    }

    /**
     * 各分组已分配的应用（分组id、名称，应用id、名称），按分组id；每次返回新对象
     */
    public static Map<Long, Set<AdmGrpApp>> getAdmGrpAppSetMap(GetAdmGrpAppReq req) {
        Map<Long, Set<AdmGrpApp>> result = new HashMap<>(8);
        if (null == req.getAdminGroupIdSet() || req.getAdminGroupIdSet().isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // coalesce falls back to the application ID when no application name row exists. The inner
        // join to t_perm_admingroup drops assignments whose group row is gone.
        sql.append("select a.fusergroupid, g.fname, a.fappid, coalesce(b.fname, a.fappid) appname from t_perm_admingroupapp a "
                + "join t_perm_admingroup g on g.fid = a.fusergroupid left join t_meta_bizapp b on b.fid = a.fappid where ");
        sql.appendIn("a.fusergroupid", req.getAdminGroupIdSet().toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                AdmGrpApp one = new AdmGrpApp(null, rs.getLong("fusergroupid"), null, rs.getString("fname"), rs.getString("fappid"),
                        null, rs.getString("appname"));
                // Rows are grouped per group ID into insertion-ordered sets, so each set keeps
                // query order.
                result.computeIfAbsent(one.getAdminGroupId(), k -> new LinkedHashSet<>(8)).add(one);
            }
            return result;
        });
    }
}
