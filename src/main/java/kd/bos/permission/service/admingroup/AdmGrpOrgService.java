package kd.bos.permission.service.admingroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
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
        Map<Long, AdmGrpHasPermResp> result = new HashMap<>(8);
        for (Long grpId : grpIds) {
            AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
            if (null == grpId || grpId == 0L) {
                resp.setHasAllOrg(true);
            } else {
                resp.setOrgSet(getAssigned(grpId));
            }
            result.put(grpId, resp);
        }
        return result;
    }

    /**
     * 分组已分配的行政组织
     */
    public static Set<AdmGrpOrg> getAssigned(Long grpId) {
        GetAdmGrpOrgReq req = new GetAdmGrpOrgReq();
        req.setAdminGroupIdSet(Collections.singleton(grpId));
        return getAdmGrpOrgSetMap(req).getOrDefault(grpId, new HashSet<>(0));
    }

    /**
     * 各分组已分配的行政组织，按分组id；每次返回新对象
     */
    public static Map<Long, Set<AdmGrpOrg>> getAdmGrpOrgSetMap(GetAdmGrpOrgReq req) {
        return getSetMap("t_perm_admingrouporg", req.getAdminGroupIdSet(), AdmGrpOrg::new);
    }

    /**
     * 分配表 table（行政组织或业务单元）中各分组已分配的组织，按分组id；每次返回新对象
     */
    static <T extends AdmGrpOrg> Map<Long, Set<T>> getSetMap(String table, Set<Long> grpIds, Supplier<T> creator) {
        Map<Long, Set<T>> result = new HashMap<>(8);
        if (null == grpIds || grpIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select a.fid, a.fusergroupid, g.fnumber, g.fname, g.fadminschemeid, a.forgid, o.fnumber orgnum, "
                + "o.fname orgname, o.flongnumber orglongnum, a.fincludesuborg from " + table + " a "
                + "join t_perm_admingroup g on g.fid = a.fusergroupid left join t_org_org o on o.fid = a.forgid where ");
        sql.appendIn("a.fusergroupid", grpIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                T one = creator.get();
                one.setId(rs.getLong("fid"));
                one.setAdminGroupId(rs.getLong("fusergroupid"));
                one.setAdminGroupNum(rs.getString("fnumber"));
                one.setAdminGroupName(rs.getString("fname"));
                one.setAdminScheme(rs.getLong("fadminschemeid"));
                one.setOrgId(rs.getLong("forgid"));
                one.setOrgNum(rs.getString("orgnum"));
                one.setOrgName(rs.getString("orgname"));
                one.setOrgLongNum(rs.getString("orglongnum"));
                one.setIncludeSubOrg("1".equals(rs.getString("fincludesuborg")));
                result.computeIfAbsent(one.getAdminGroupId(), k -> new LinkedHashSet<>(8)).add(one);
            }
            return result;
        });
    }
}
