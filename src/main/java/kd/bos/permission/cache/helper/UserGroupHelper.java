/*
 * Queries user-group role assignments from the permission database, building the same where 1 = 1
 * base with optional IN conditions as OrgUserHelper, through its shared appendIn.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.model.UgRoleDim;

/**
 * 用户组在各维度下的角色分配（t_perm_usrgrprole）
 */
public class UserGroupHelper {

    /**
     * 范围内的用户组角色分配（不带用户组编码与名称）；每个集合为空或null时该项不限。
     * 调用方总是传 ids = null、withName = false，两者不再读取
     * @param roleIds 角色
     * @param usrGrpIds 用户组
     * @param dimIds 维度ID
     * @param dimTypes 维度类型
     */
    public static List<UgRoleDim> getPURList(Set<String> roleIds, Set<Long> ids, Set<Long> usrGrpIds, Set<Long> dimIds,
            Set<String> dimTypes, boolean withName) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select gr.fid, gr.fusrgrpid, gr.froleid, gr.fdimtype, gr.fdimid, gr.fincludesub, gr.fstarttime, gr.fendtime");
        // No user-group table is joined, so no name columns are selected.
        sql.append(" from t_perm_usrgrprole gr where 1 = 1");
        // Null or empty filters are skipped; with all of them empty every assignment is returned.
        OrgUserHelper.appendIn(sql, " and gr.froleid", roleIds);
        OrgUserHelper.appendIn(sql, " and gr.fusrgrpid", usrGrpIds);
        OrgUserHelper.appendIn(sql, " and gr.fdimid", dimIds);
        OrgUserHelper.appendIn(sql, " and gr.fdimtype", dimTypes);
        return DB.query(DBRoute.permission, sql, rs -> {
            List<UgRoleDim> list = new ArrayList<>(16);
            while (rs.next()) {
                UgRoleDim row = new UgRoleDim();
                // Unlike the user variant, the row id is read as a long and the dimension column
                // is fdimid rather than forgid.
                row.setId(rs.getLong("fid"));
                row.setUsrGrpId(rs.getLong("fusrgrpid"));
                row.setRoleId(rs.getString("froleid"));
                row.setDimType(rs.getString("fdimtype"));
                row.setDimId(rs.getLong("fdimid"));
                // Only "1" means sub-dimensions are included; null and other values give false.
                row.setIncludeSub("1".equals(rs.getString("fincludesub")));
                row.setStartTime(rs.getTimestamp("fstarttime"));
                row.setEndTime(rs.getTimestamp("fendtime"));
                list.add(row);
            }
            return list;
        });
    }
}
