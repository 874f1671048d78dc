package kd.bos.permission.service.permctrltype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限控制类型服务：管理员可分配的维度对象与用户
 */
public class PermCtrlTypeService {

    private static final String DIM_ORG = "bos_org";

    /**
     * 管理员可管理的维度对象。超级管理员管理全部；组织维度下，其他管理员管理其管辖的组织
     * （PermissionServiceHelper.getAdminChargeOrg）；其它维度类型不按管理员分组限制；非管理员没有任何维度对象。
     */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
        long userId = req.getUserId();
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            return resp;
        }
        if (PermissionServiceHelper.isSuperAdminUser(userId) || !DIM_ORG.equals(req.getDimType())) {
            resp.setAllPerm(true);
            return resp;
        }
        List<Long> chargeOrgIds = PermissionServiceHelper.getAdminChargeOrg(userId, "01").getHasPermOrgs();
        Set<Long> dimIds = null == req.getDimIds() ? new HashSet<>(0) : req.getDimIds();
        Set<String> dimNums = null == req.getDimNums() ? new HashSet<>(0) : req.getDimNums();
        if (chargeOrgIds.isEmpty() || (dimIds.isEmpty() && dimNums.isEmpty())) {
            return resp;
        }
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
     * 管理员可管理的用户。超级管理员管理全部；其他管理员管理超级管理员以外的用户；非管理员没有。
     */
    public static GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        GetHasPermUserResp resp = new GetHasPermUserResp();
        long userId = req.getUserId();
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            return resp;
        }
        if (PermissionServiceHelper.isSuperAdminUser(userId)) {
            resp.setAllPerm(true);
            return resp;
        }
        Set<Long> userIds = null == req.getUserIds() ? new HashSet<>(0) : req.getUserIds();
        Set<String> userNums = null == req.getUserNums() ? new HashSet<>(0) : req.getUserNums();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from t_sec_user where (");
        sql.appendIn("fid", userIds.toArray());
        sql.append(" or ");
        sql.appendIn("fnumber", userNums.toArray());
        sql.append(")");
        Map<Long, String> users = DB.query(DBRoute.base, sql, rs -> {
            Map<Long, String> map = new HashMap<>(16);
            while (rs.next()) {
                map.put(rs.getLong(1), rs.getString(2));
            }
            return map;
        });
        users.forEach((id, number) -> {
            if (!PermissionServiceHelper.isSuperAdminUser(id)) {
                resp.getUserIds().add(id);
                resp.getUserNums().add(number);
            }
        });
        return resp;
    }
}
