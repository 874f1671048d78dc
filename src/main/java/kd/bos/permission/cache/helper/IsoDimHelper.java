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
     * 维度类型（实体编码）下按ID查询维度对象（field 总为 id），键为ID；未知类型返回空Map
     */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> values, String field, String dimType) {
        Map<String, Set<Dim>> map = new HashMap<>(16);
        if (null == values || values.isEmpty() || !EntityMetadataCache.exists(dimType)) {
            return map;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(dimType);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + type.getPkColumn() + ", " + type.getProperty("number").getColumn() + " from " + type.getTableName() + " where ");
        sql.appendIn(type.getPkColumn(), values.toArray());
        return DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                Dim dim = new Dim();
                dim.setDimId(rs.getLong(1));
                dim.setDimNumber(rs.getString(2));
                map.computeIfAbsent(String.valueOf(dim.getDimId()), k -> new LinkedHashSet<>(2)).add(dim);
            }
            return map;
        });
    }

    /**
     * 维度类型（实体编码） -> 权限控制类型
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new HashMap<>(16);
        for (PermCtrlType ctrlType : queryPermCtrlTypes()) {
            map.put(ctrlType.getEntityNum(), ctrlType);
        }
        return map;
    }

    /**
     * 权限控制类型编码 -> 权限控制类型
     */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new HashMap<>(16);
        for (PermCtrlType ctrlType : queryPermCtrlTypes()) {
            map.put(ctrlType.getNumber(), ctrlType);
        }
        return map;
    }

    private static List<PermCtrlType> queryPermCtrlTypes() {
        return DB.query(DBRoute.permission, "select fnumber, fbizobjectid from t_perm_ctrltype", rs -> {
            List<PermCtrlType> list = new ArrayList<>(16);
            while (rs.next()) {
                PermCtrlType ctrlType = new PermCtrlType();
                ctrlType.setNumber(rs.getString("fnumber"));
                ctrlType.setEntityNum(rs.getString("fbizobjectid"));
                list.add(ctrlType);
            }
            return list;
        });
    }
}
