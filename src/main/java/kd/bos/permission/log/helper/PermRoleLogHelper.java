/*
 * Reads permission tables for role logging: the apps and business objects of a role's old-mode and
 * new-mode data rules, and images of roles with their related table rows. eventImage is shared
 * with the business role helper. It loads the main rows by fid, then, for each related table, the
 * rows whose key column holds one of the IDs found. rows turns any result set into maps keyed by
 * lower-case column names and is also used by the operation rule helper.
 */
package kd.bos.permission.log.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;

public class PermRoleLogHelper {

    /** 角色持有的权限（功能权限、数据规则、字段权限方案、公开范围）与角色的分配（用户、用户组） */
    private static final String[][] ROLE_TABLES = {{"funcperm", "t_perm_roleperm"}, {"datarule", "t_perm_roledatarule"},
            {"datarule_prop", "t_perm_roledatarule_prop"}, {"datarules", "t_perm_roledatarules"},
            {"fieldscheme", "t_perm_rolefieldscheme"}, {"admingroup", "t_perm_admingrouprole"},
            {"user", "t_perm_userrole"}, {"usrgrp", "t_perm_usrgrprole"}};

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
        // The base query ends in "in ", so a parenthesized subquery is appended. The union reaches
        // data rules through both rule entries and rule properties under the role's rule sets, and
        // drops duplicate rule IDs.
        String sql = DR_APP_ENTITY_SQL
                + "(select c.fdataruleid from t_perm_roledatarules a join t_perm_datarules_entry b on a.fdatarulesid = b.fid "
                + "join t_perm_datarule_entry c on b.fdataruleid = c.fid where a.froleid = ? "
                + "union select c.fdataruleid from t_perm_roledatarules a join t_perm_datarules_entry b on a.fdatarulesid = b.fid "
                + "join t_perm_datarule_prop c on b.fdataruleid = c.fid where a.froleid = ?)";
        // roleId is bound twice, once for each branch of the union.
        return DB.query(DBRoute.permission, sql, new Object[] {roleId, roleId}, rs -> {
            List<LogOldDataRule> list = new ArrayList<>(8);
            while (rs.next()) {
                // distinct in the outer query gives each app and business object pair only once.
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
        // Same shape as the old mode, but it reads the role's rule table and property rule table
        // directly.
        String sql = DR_APP_ENTITY_SQL + "(select fdataruleid from t_perm_roledatarule where froleid = ? "
                + "union select fdataruleid from t_perm_roledatarule_prop where froleid = ?)";
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
        return DB.query(DBRoute.permission, sql, new Object[] {roleId, roleId}, rs -> {
            while (rs.next()) {
                // Each pair is stored as the app ID, a vertical bar and the entity number, so A
                // and E give "A|E". A null app gives the text "null".
                wrapper.getNewDRAppEntitySet().add(rs.getString("fbizappid") + "|" + rs.getString("fentitynum"));
            }
            return wrapper;
        });
    }

    /**
     * 通用角色影像（可用Jackson序列化）：角色ID -> 角色的编码、名称、状态，及其持有的权限与用户、用户组分配（各为表行的列表）。
     * 调用方总是传 onlyBaseInfo = false、includeAssign = true，两者不再读取
     */
    public static Map<String, Object> commRoleEventImage(Set<String> roleIds, boolean onlyBaseInfo, boolean includeAssign) {
        return eventImage("t_perm_role", roleIds, ROLE_TABLES, "froleid");
    }

    /**
     * 影像：ID -> 表中该ID的行，行中再放各关联表里 keyColumn 为该ID的行；related 每项为 {影像中的键, 表名}
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> eventImage(String table, Set<String> ids, String[][] related, String keyColumn) {
        Map<String, Object> image = new LinkedHashMap<>(16);
        // IDs not found in the table get no entry. Only the first row is kept for each ID.
        tableRows(table, "fid", ids).forEach((id, rows) -> image.put(id, rows.get(0)));
        for (String[] relatedTable : related) {
            // Related rows are looked up only for IDs present in the image, with one query per
            // related table.
            Map<String, List<Map<String, Object>>> rows = tableRows(relatedTable[1], keyColumn, image.keySet());
            // An ID with no related rows gets an empty list, so each image entry carries every
            // related key.
            for (Map.Entry<String, Object> entry : image.entrySet()) {
                ((Map<String, Object>) entry.getValue()).put(relatedTable[0], rows.getOrDefault(entry.getKey(), new ArrayList<>(0)));
            }
        }
        return image;
    }

    /**
     * 表中 keyColumn 在 keys 内的行（列名 -> 值），按 keyColumn 的值分组
     */
    private static Map<String, List<Map<String, Object>>> tableRows(String table, String keyColumn, Set<String> keys) {
        SqlBuilder sql = new SqlBuilder();
        // The table name is concatenated into the SQL, while the IN values are passed as
        // parameters.
        sql.append("select * from " + table + " where ");
        sql.appendIn(keyColumn, keys.toArray());
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>(16);
        for (Map<String, Object> row : DB.query(DBRoute.permission, sql, PermRoleLogHelper::rows)) {
            // Keys are grouped as text through String.valueOf, so numeric key columns match the
            // String IDs. keyColumn must be lower case because rows lower-cases the column labels.
            map.computeIfAbsent(String.valueOf(row.get(keyColumn)), k -> new ArrayList<>(4)).add(row);
        }
        return map;
    }

    /**
     * 结果集的各行：小写列名 -> 值（日期取其文本）
     */
    static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        int count = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>(count);
            for (int i = 1; i <= count; i++) {
                Object value = rs.getObject(i);
                // Lower-casing the labels lets callers read a column by one name whatever case the
                // database reports. java.util.Date values, including JDBC date and timestamp
                // subclasses, become their toString text.
                row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), value instanceof java.util.Date ? value.toString() : value);
            }
            rows.add(row);
        }
        return rows;
    }
}
