/* Stand-in for the host platform: saves data entities (inserts new ones, updates stored ones) through the ORM stand-in. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        try (TXHandle tx = TX.required()) {
            try {
                OrmStore.save(dataEntities);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return dataEntities;
    }
}
