package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;

public class PermRoleLogHelper {

    /**
     * 数据规则所在应用与业务对象（业务对象未登记应用的不计）；后接数据规则ID的子查询
     */
    private static final String DR_APP_ENTITY_SQL = "select distinct ot.fbizappid, dr.fentitynum from t_perm_datarule dr "
            + "join t_meta_objecttype ot on ot.fid = dr.fentitynum where dr.fid in ";

    /**
     * 角色持有的旧模式数据规则（规则集 -> 规则条目 / 规则属性 -> 数据规则）所在的应用与业务对象
     * @param lang 语言（只取应用与业务对象，与语言无关）
     */
    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String lang) {
        String sql = DR_APP_ENTITY_SQL
                + "(select c.fdataruleid from t_perm_roledatarules a join t_perm_datarules_entry b on a.fdatarulesid = b.fid "
                + "join t_perm_datarule_entry c on b.fdataruleid = c.fid where a.froleid = ? "
                + "union select c.fdataruleid from t_perm_roledatarules a join t_perm_datarules_entry b on a.fdatarulesid = b.fid "
                + "join t_perm_datarule_prop c on b.fdataruleid = c.fid where a.froleid = ?)";
        return DB.query(DBRoute.permission, sql, new Object[] {roleId, roleId}, rs -> {
            List<LogOldDataRule> list = new ArrayList<>(8);
            while (rs.next()) {
                list.add(new LogOldDataRule(rs.getString("fbizappid"), rs.getString("fentitynum")));
            }
            return list;
        });
    }

    /**
     * 角色持有的新模式数据规则（角色数据规则、角色属性数据规则）所在的应用与业务对象
     * @param lang 语言（只取应用与业务对象，与语言无关）
     */
    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String lang) {
        String sql = DR_APP_ENTITY_SQL + "(select fdataruleid from t_perm_roledatarule where froleid = ? "
                + "union select fdataruleid from t_perm_roledatarule_prop where froleid = ?)";
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
        return DB.query(DBRoute.permission, sql, new Object[] {roleId, roleId}, rs -> {
            while (rs.next()) {
                wrapper.getNewDRAppEntitySet().add(rs.getString("fbizappid") + "|" + rs.getString("fentitynum"));
            }
            return wrapper;
        });
    }
}
