/* Stand-in for the host platform: deletes data entities (with their entries) through the ORM stand-in. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> rows = OrmStore.query(type, filters);
        return OrmStore.delete(type, rows.stream().map(DynamicObject::getPkValue).toArray());
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return OrmStore.delete(type, pks);
    }
}
