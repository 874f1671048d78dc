/*
 * Stand-in for the host platform: queries that give plain rows of the selected fields
 * ("id, number, parent.number as pnumber"), in pk order (a data set's order is not applied).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (!f.isEmpty()) {
                String[] parts = f.split("(?i)\\s+as\\s+");
                fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject o : OrmStore.query(type, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : fields) {
                // A path that runs through an entry keeps only the first row's value, so each
                // entity gives exactly one row here; the platform gives one row per entry row.
                row.set(field[1], first(o, field[0]));
            }
            result.add(row);
        }
        return result;
    }

    private static Object first(DynamicObject o, String path) {
        List<Object> values = QFilter.values(o, path);
        return values.isEmpty() ? null : values.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters);
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                Iterator<DynamicObject> it = rows.iterator();
                return new Iterator<Row>() {
                    public boolean hasNext() { return it.hasNext(); }
                    public Row next() { return new ObjectRow(it.next()); }
                };
            }

            @Override
            public void close() {
            }
        };
    }

    private static final class ObjectRow implements Row {
        private final DynamicObject o;

        ObjectRow(DynamicObject o) {
            this.o = o;
        }

        public String getString(String field) { return o.getString(field); }
        public Long getLong(String field) { return o.get(field) == null ? null : o.getLong(field); }
    }
}
