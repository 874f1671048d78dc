/* Stand-in for the host platform: loads whole data entities through the ORM stand-in. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = OrmStore.loadByPk(type, pk);
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here, so every property of the entity is loaded, whereas the
     * platform loads only the properties listed in it.
     */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return OrmStore.query(EntityMetadataCache.getDataEntityType(entityNumber), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return OrmStore.loadByPk(EntityMetadataCache.getDataEntityType(entityNumber), pk);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityNumber, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return loadSingle(pk, entityNumber);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, EntityMetadataCache.getDataEntityType(entityNumber))) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : load(entityNumber, null, filters)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }
}
