package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;

/**
 * 维度与权限控制类型
 */
public class IsoDimHelper {

    /**
     * 维度类型（实体编码）下按ID或编码（field：id、number）查询维度对象，键为该字段的值；未知类型返回空Map
     */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> values, String field, String dimType) {
        Map<String, Set<Dim>> map = new HashMap<>(16);
        if (null == values || values.isEmpty() || !EntityMetadataCache.exists(dimType)) {
            return map;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(dimType);
        String numberColumn = type.getProperty("number").getColumn();
        boolean byId = "id".equals(field);
        if (!byId && !"number".equals(field)) {
            throw new IllegalArgumentException("field: " + field);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + type.getPkColumn() + ", " + numberColumn + " from " + type.getTableName() + " where ");
        sql.appendIn(byId ? type.getPkColumn() : numberColumn, values.toArray());
        return DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                Dim dim = new Dim();
                dim.setDimType(dimType);
                dim.setDimId(rs.getLong(1));
                dim.setDimNumber(rs.getString(2));
                map.computeIfAbsent(byId ? String.valueOf(dim.getDimId()) : dim.getDimNumber(), k -> new LinkedHashSet<>(2)).add(dim);
            }
            return map;
        });
    }

    /**
     * 维度类型（实体编码） -> 权限控制类型
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new HashMap<>(16);
        for (PermCtrlType ctrlType : queryPermCtrlTypes(req)) {
            map.put(ctrlType.getEntityNum(), ctrlType);
        }
        return map;
    }

    /**
     * 权限控制类型编码 -> 权限控制类型
     */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new HashMap<>(16);
        for (PermCtrlType ctrlType : queryPermCtrlTypes(req)) {
            map.put(ctrlType.getNumber(), ctrlType);
        }
        return map;
    }

    private static List<PermCtrlType> queryPermCtrlTypes(PermCtrlTypeReq req) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fname, fbizobjectid, fsystreefilter from t_perm_ctrltype where 1 = 1");
        String[] columns = {"fid", "fnumber", "fname", "fbizobjectid"};
        List<Set<String>> conditions = null == req ? new ArrayList<>(0)
                : List.of(nullToEmpty(req.getIds()), nullToEmpty(req.getNumbers()), nullToEmpty(req.getNames()), nullToEmpty(req.getEntityNums()));
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).isEmpty()) {
                sql.appendIn(" and " + columns[i], conditions.get(i).toArray());
            }
        }
        if (null != req && null != req.getSysTreeFilter()) {
            sql.append(" and fsystreefilter = ?", req.getSysTreeFilter() ? "1" : "0");
        }
        return DB.query(DBRoute.permission, sql, rs -> {
            List<PermCtrlType> list = new ArrayList<>(16);
            while (rs.next()) {
                PermCtrlType ctrlType = new PermCtrlType();
                ctrlType.setId(rs.getString("fid"));
                ctrlType.setNumber(rs.getString("fnumber"));
                ctrlType.setName(rs.getString("fname"));
                ctrlType.setEntityNum(rs.getString("fbizobjectid"));
                ctrlType.setSysTreeFilter("1".equals(rs.getString("fsystreefilter")));
                list.add(ctrlType);
            }
            return list;
        });
    }

    private static Set<String> nullToEmpty(Set<String> set) {
        return null == set ? Set.of() : set;
    }
}
