/*
 * Stand-in for the host platform: queries that give plain rows of the selected fields
 * ("id, number, parent.number as pnumber"); a field of an entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            fields.add(new String[] {path, parts.length > 1 ? parts[1].trim() : path});
            int dot = path.indexOf('.');
            Property head = type.getProperty(dot > 0 ? path.substring(0, dot) : path);
            if (dot > 0 && head != null && head.getKind() == Kind.ENTRY) {
                entry = head.getName();
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject o : OrmStore.query(type, filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(o.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    Object value;
                    if (entry != null && field[0].startsWith(entry + ".")) {
                        value = entryRow == null ? null : first(entryRow, field[0].substring(entry.length() + 1));
                    } else {
                        value = first(o, field[0]);
                    }
                    row.set(field[1], value);
                }
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(r -> sortKey(r.get(words[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    private static Comparable<Object> sortKey(Object value) {
        Object key = value instanceof Number ? new BigDecimal(value.toString()) : value instanceof Date ? ((Date) value).getTime() : value;
        @SuppressWarnings("unchecked")
        Comparable<Object> c = key == null ? null : key instanceof Comparable ? (Comparable<Object>) key : (Comparable<Object>) (Object) key.toString();
        return c;
    }

    private static Object first(DynamicObject o, String path) {
        List<Object> values = QFilter.values(o, path);
        return values.isEmpty() ? null : values.get(0);
    }

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !OrmStore.query(EntityMetadataCache.getDataEntityType(entityNumber), filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters, orderBy);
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

        public Object get(String field) { return o.get(field); }
        public String getString(String field) { return o.getString(field); }
        public Long getLong(String field) { return o.get(field) == null ? null : o.getLong(field); }
        public Integer getInteger(String field) { return o.get(field) == null ? null : o.getInt(field); }
        public Boolean getBoolean(String field) { return o.get(field) == null ? null : o.getBoolean(field); }
        public BigDecimal getBigDecimal(String field) { return o.getBigDecimal(field); }
        public Date getDate(String field) { return o.getDate(field); }
    }
}
