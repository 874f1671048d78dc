/*
 * Reads the business units assigned to administrator groups. It reuses AdmGrpOrgService's generic
 * organisation query on the business-unit table and its shared top-level/assigned logic, supplying
 * AdmGrpBizUnit as the element type.
 */
package kd.bos.permission.service.admingroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
        return AdmGrpOrgService.getAssignableMap(grpIds, resp -> resp.setHasAllBizUnit(true), (resp, grpId) -> resp.setBizUnitSet(getAssigned(grpId)));
    }

    /**
     * 分组已分配的业务单元
     */
    public static Set<AdmGrpBizUnit> getAssigned(Long grpId) {
        // The query is scoped to the single group, and a group with no rows yields a new empty
        // set.
        return AdmGrpOrgService.getSetMap("t_perm_admingroupbizunit", Collections.singleton(grpId), AdmGrpBizUnit::new)
                .getOrDefault(grpId, new HashSet<>(0));
    }

    /**
     * 各分组已分配的业务单元，按分组id；每次返回新对象
     */
    public static Map<Long, Set<AdmGrpBizUnit>> getAdmGrpBizUnitSetMap(GetAdmGrpBizUnitReq req) {
        // The business-unit table is passed here; the shared query returns an empty map when the
        // ID set is null or empty.
        return AdmGrpOrgService.getSetMap("t_perm_admingroupbizunit", req.getAdminGroupIdSet(), AdmGrpBizUnit::new);
    }
}
