/*
 * Reads the administrative organisations assigned to administrator groups, and holds two helpers
 * that the application and business-unit services also use. getAssignableMap builds one response
 * per group. A null or 0 group ID is treated as top level and gets the "all" callback; any other
 * ID gets the "assigned" callback, which usually runs a query. getSetMap runs the organisation
 * query against whichever assignment table it is given and builds elements from the supplied
 * constructor, so subclasses of AdmGrpOrg share the same row mapping.
 */
package kd.bos.permission.service.admingroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

/**
 * 管理员分组-行政组织分配服务
 */
public class AdmGrpOrgService {

    /**
     * 各分组可向下级分配的行政组织：无上级（id 为空或0）的顶级可分配全部，否则为该分组已分配的行政组织
     */
    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> grpIds) {
        return getAssignableMap(grpIds, resp -> resp.setHasAllOrg(true), (resp, grpId) -> resp.setOrgSet(getAssigned(grpId)));
    }

    /**
     * 各分组可向下级分配的范围（应用、业务单元、行政组织共用）：无上级（id 为空或0）的顶级由 all 标为全部，
     * 否则由 assigned 填入该分组已分配的数据
     */
    static Map<Long, AdmGrpHasPermResp> getAssignableMap(Set<Long> grpIds, Consumer<AdmGrpHasPermResp> all,
            BiConsumer<AdmGrpHasPermResp, Long> assigned) {
        Map<Long, AdmGrpHasPermResp> result = new HashMap<>(8);
        // Every ID in grpIds gets exactly one fresh response. For example, {0, 42} yields 0 → an
        // "all" flag and 42 → the set assigned to group 42.
        for (Long grpId : grpIds) {
            AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
            if (null == grpId || grpId == 0L) {
                all.accept(resp);
            } else {
                assigned.accept(resp, grpId);
            }
            // HashMap accepts a null key, so a null group ID becomes its own entry with the "all"
            // flag.
            result.put(grpId, resp);
        }
        return result;
    }

    /**
     * 分组已分配的行政组织
     */
    public static Set<AdmGrpOrg> getAssigned(Long grpId) {
        // The query is scoped to one group, and a group with no rows gets a new empty set.
        return getSetMap("t_perm_admingrouporg", Collections.singleton(grpId), AdmGrpOrg::new).getOrDefault(grpId, new HashSet<>(0));
    }

    /**
     * 各分组已分配的行政组织，按分组id；每次返回新对象
     */
    public static Map<Long, Set<AdmGrpOrg>> getAdmGrpOrgSetMap(GetAdmGrpOrgReq req) {
        return getSetMap("t_perm_admingrouporg", req.getAdminGroupIdSet(), AdmGrpOrg::new);
    }

    /**
     * 分配表 table（行政组织或业务单元）中各分组已分配的组织（分组id、名称，组织id、名称），按分组id；每次返回新对象
     */
    static <T extends AdmGrpOrg> Map<Long, Set<T>> getSetMap(String table, Set<Long> grpIds, Supplier<T> creator) {
        Map<Long, Set<T>> result = new HashMap<>(8);
        if (null == grpIds || grpIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // The table name is concatenated directly into the SQL; the callers shown pass only
        // t_perm_admingrouporg or t_perm_admingroupbizunit. The organisation name comes from a
        // left join and may be null.
        sql.append("select a.fusergroupid, g.fname, a.forgid, o.fname orgname from " + table + " a "
                + "join t_perm_admingroup g on g.fid = a.fusergroupid left join t_org_org o on o.fid = a.forgid where ");
        sql.appendIn("a.fusergroupid", grpIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // The supplier returns a new instance per row, so AdmGrpBizUnit rows are filled
                // through the setters inherited from AdmGrpOrg.
                T one = creator.get();
                one.setAdminGroupId(rs.getLong("fusergroupid"));
                one.setAdminGroupName(rs.getString("fname"));
                one.setOrgId(rs.getLong("forgid"));
                one.setOrgName(rs.getString("orgname"));
                result.computeIfAbsent(one.getAdminGroupId(), k -> new LinkedHashSet<>(8)).add(one);
            }
            return result;
        });
    }
}
