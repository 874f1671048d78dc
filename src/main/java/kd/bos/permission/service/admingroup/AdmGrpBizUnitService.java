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
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

/**
 * 管理员分组-业务单元分配服务
 */
public class AdmGrpBizUnitService {

    /**
     * 各分组可向下级分配的业务单元：无上级（id 为空或0）的顶级可分配全部，否则为该分组已分配的业务单元
     */
    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> grpIds) {
        Map<Long, AdmGrpHasPermResp> result = new HashMap<>(8);
        for (Long grpId : grpIds) {
            AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
            if (null == grpId || grpId == 0L) {
                resp.setHasAllBizUnit(true);
            } else {
                resp.setBizUnitSet(getAssigned(grpId));
            }
            result.put(grpId, resp);
        }
        return result;
    }

    /**
     * 分组已分配的业务单元
     */
    public static Set<AdmGrpBizUnit> getAssigned(Long grpId) {
        GetAdmGrpBizUnitReq req = new GetAdmGrpBizUnitReq();
        req.setAdminGroupIdSet(Collections.singleton(grpId));
        return getAdmGrpBizUnitSetMap(req).getOrDefault(grpId, new HashSet<>(0));
    }

    /**
     * 各分组已分配的业务单元，按分组id；每次返回新对象
     */
    public static Map<Long, Set<AdmGrpBizUnit>> getAdmGrpBizUnitSetMap(GetAdmGrpBizUnitReq req) {
        Map<Long, Set<AdmGrpBizUnit>> result = new HashMap<>(8);
        if (null == req.getAdminGroupIdSet() || req.getAdminGroupIdSet().isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select a.fid, a.fusergroupid, g.fnumber, g.fname, g.fadminschemeid, a.forgid, o.fnumber orgnum, "
                + "o.fname orgname, o.flongnumber orglongnum, a.fincludesuborg from t_perm_admingroupbizunit a "
                + "join t_perm_admingroup g on g.fid = a.fusergroupid left join t_org_org o on o.fid = a.forgid where ");
        sql.appendIn("a.fusergroupid", req.getAdminGroupIdSet().toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                AdmGrpBizUnit one = new AdmGrpBizUnit(rs.getLong("fid"), rs.getLong("fusergroupid"), rs.getString("fnumber"),
                        rs.getString("fname"), rs.getLong("forgid"), rs.getString("orgnum"), rs.getString("orgname"), rs.getString("orglongnum"),
                        "1".equals(rs.getString("fincludesuborg")));
                one.setAdminScheme(rs.getLong("fadminschemeid"));
                result.computeIfAbsent(one.getAdminGroupId(), k -> new LinkedHashSet<>(8)).add(one);
            }
            return result;
        });
    }
}
