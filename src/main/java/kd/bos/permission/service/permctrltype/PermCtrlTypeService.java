/*
 * Decides which dimension objects and which users an administrator may manage. Both methods first
 * look up the caller's administrator type: a non-administrator gets an empty response, and a super
 * administrator gets allPerm. The dimension method also gives allPerm for any dimension other than
 * organisation. For organisations, it intersects the administrator's charged organisations with
 * the requested IDs or numbers. The user method resolves the requested user numbers and leaves out
 * super administrators.
 */
package kd.bos.permission.service.permctrltype;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限控制类型服务：管理员可分配的维度对象与用户
 */
public class PermCtrlTypeService {

    /**
     * Only this dimension type is restricted by charged organisations; every other type is granted
     * in full.
     */
    private static final String DIM_ORG = "bos_org";

    /**
     * 管理员可管理的维度对象。超级管理员管理全部；组织维度下，其他管理员管理其管辖的组织
     * （PermissionServiceHelper.getAdminChargeOrg）；其它维度类型不按管理员分组限制；非管理员没有任何维度对象。
     */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
        long userId = req.getUserId();
        AdminType adminType = PermissionServiceHelper.getAdminType(userId);
        // The response is returned as constructed, with allPerm unset and no dimension IDs added.
        if (AdminType.NONE == adminType) {
            return resp;
        }
        // The super-admin check comes first, so a super administrator gets allPerm even for the
        // organisation dimension.
        if (AdminType.SUPER_ADMIN == adminType || !DIM_ORG.equals(req.getDimType())) {
            resp.setAllPerm(true);
            return resp;
        }
        List<Long> chargeOrgIds = PermissionServiceHelper.getAdminChargeOrg(userId, "01").getHasPermOrgs();
        Set<Long> dimIds = null == req.getDimIds() ? new HashSet<>(0) : req.getDimIds();
        Set<String> dimNums = null == req.getDimNums() ? new HashSet<>(0) : req.getDimNums();
        // There is nothing to intersect when the administrator charges no organisation or the
        // request names none, so the empty response is returned without a query.
        if (chargeOrgIds.isEmpty() || (dimIds.isEmpty() && dimNums.isEmpty())) {
            return resp;
        }
        // The query keeps organisations that are in the charged list and match either a requested
        // ID or a requested number. For example, charged {1,2,3} and requested IDs {2,5} return
        // organisation 2 with its number.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select o.fid, o.fnumber from t_org_org o where ");
        sql.appendIn("o.fid", chargeOrgIds.toArray());
        sql.append(" and (");
        sql.appendIn("o.fid", dimIds.toArray());
        sql.append(" or ");
        sql.appendIn("o.fnumber", dimNums.toArray());
        sql.append(")");
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                resp.getDimIds().add(rs.getLong(1));
                resp.getDimNums().add(rs.getString(2));
            }
            return resp;
        });
    }

    /**
     * 管理员可管理的用户（按编码查，调用方不传用户ID）。超级管理员管理全部；其他管理员管理超级管理员以外的用户；非管理员没有。
     */
    public static GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        GetHasPermUserResp resp = new GetHasPermUserResp();
        AdminType adminType = PermissionServiceHelper.getAdminType(req.getUserId());
        if (AdminType.NONE == adminType) {
            return resp;
        }
        if (AdminType.SUPER_ADMIN == adminType) {
            resp.setAllPerm(true);
            return resp;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from t_sec_user where ");
        sql.appendIn("fnumber", req.getDimNums().toArray());
        // Super administrator IDs come back as strings, so each user ID is converted with
        // String.valueOf before the containment check.
        List<String> superAdminUserIds = PermissionServiceHelper.getSuperAdminUserIds();
        return DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                long id = rs.getLong(1);
                // Matching super administrators are left out, so an ordinary administrator never
                // receives them even when their numbers were requested.
                if (!superAdminUserIds.contains(String.valueOf(id))) {
                    resp.getDimIds().add(id);
                    resp.getDimNums().add(rs.getString(2));
                }
            }
            return resp;
        });
    }
}
