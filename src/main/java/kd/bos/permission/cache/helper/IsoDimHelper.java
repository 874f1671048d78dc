/*
 * Looks up dimension objects by id in a dimension entity, and maps permission control types read
 * from the permission database either by business object or by number. Both control-type maps come
 * from one shared private query, run afresh on each call. The request argument of both map methods
 * is not read.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度与权限控制类型
 */
public class IsoDimHelper {

    /**
     * 维度类型（实体编码）下按ID查询维度对象（field 总为 id），键为ID；未知类型返回空Map
     */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> values, String field, String dimType) {
        Map<String, Set<Dim>> map = new HashMap<>(16);
        // An entity number unknown to the metadata cache returns the empty map before any query is
        // issued.
        if (!EntityMetadataCache.exists(dimType)) {
            return map;
        }
        // The field argument is not used; the filter matches the given values against id.
        for (DynamicObject row : QueryServiceHelper.query(dimType, "id, number", new QFilter("id", "in", values).toArray())) {
            Dim dim = new Dim();
            dim.setDimId(row.getLong("id"));
            dim.setDimNumber(row.getString("number"));
            // Keys are the id turned into text, so values passed as strings can be used to look
            // results up directly.
            map.computeIfAbsent(String.valueOf(dim.getDimId()), k -> new LinkedHashSet<>(2)).add(dim);
        }
        return map;
    }

    /**
     * 维度类型（实体编码） -> 权限控制类型
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new HashMap<>(16);
        for (PermCtrlType ctrlType : queryPermCtrlTypes()) {
            // When two control types share one business object, the later row read overwrites the
            // earlier one.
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
            // Likewise, control types with the same number keep only the last row read.
            map.put(ctrlType.getNumber(), ctrlType);
        }
        return map;
    }

    private static List<PermCtrlType> queryPermCtrlTypes() {
        // No ordering is applied, so which duplicate is read last depends on the database's row
        // order.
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
