/*
 * Stand-in for the host platform: the ORM's storage. Reads and writes data entities through the
 * entity metadata (table, pk, property columns, entry tables), filters them with QFilter.
 */
package kd.bos.orm;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class OrmStore {

    private OrmStore() {
    }

    /** A referenced entity by pk, or null when the entity or the row is unknown. */
    public static DynamicObject loadRef(String entityNumber, Object pk) {
        if (!EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        return loadByPk(EntityMetadataCache.getDataEntityType(entityNumber), pk);
    }

    public static DynamicObject loadByPk(DynamicObjectType type, Object pk) {
        if (pk == null || type.isEmptyPk(pk)) {
            return null;
        }
        List<DynamicObject> rows = select(type, type.getPkColumn() + " = ?", new Object[] {type.toPk(pk)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<DynamicObject> query(DynamicObjectType type, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        // Every row of the table is read, with all its entry rows, and the filters are then tested
        // in Java on each loaded object. The platform's ORM instead puts QFilter conditions into
        // the SQL it sends.
        for (DynamicObject o : select(type, null, null)) {
            if (QFilter.testAll(filters, o)) {
                result.add(o);
            }
        }
        return result;
    }

    private static List<DynamicObject> select(DynamicObjectType type, String where, Object[] params) {
        String sql = "select * from " + type.getTableName() + (where == null ? "" : " where " + where)
                + " order by " + type.getPkColumn();
        List<DynamicObject> rows = DB.query(DBRoute.base, sql, params, rs -> {
            List<DynamicObject> list = new ArrayList<>();
            Set<String> columns = columns(rs);
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                o.setPkValue(read(rs, type.getPkColumn()));
                for (Property p : type.getProperties().values()) {
                    if (p.getKind() == Kind.ENTRY) {
                        continue;
                    }
                    if (!columns.contains(p.getColumn().toLowerCase())) {
                        throw new IllegalStateException("entity " + type.getName() + ": no column " + p.getColumn() + " in " + type.getTableName());
                    }
                    o.set(p.getName(), read(rs, p.getColumn()));
                }
                list.add(o);
            }
            return list;
        });
        for (DynamicObject o : rows) {
            for (Property p : type.getProperties().values()) {
                if (p.getKind() == Kind.ENTRY) {
                    DynamicObjectType entryType = p.getEntryType();
                    List<DynamicObject> entryRows = select(entryType, entryType.getParentColumn() + " = ?", new Object[] {o.getPkValue()});
                    o.set(p.getName(), new DynamicObjectCollection(entryRows));
                }
            }
            o.getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    private static Set<String> columns(ResultSet rs) throws Exception {
        Set<String> columns = new HashSet<>();
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.add(meta.getColumnLabel(i).toLowerCase());
        }
        return columns;
    }

    private static Object read(ResultSet rs, String column) throws Exception {
        Object value = rs.getObject(column);
        if (value instanceof Clob) {
            return rs.getString(column);
        }
        return value;
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            save(o, o.getDynamicObjectType(), null);
        }
    }

    private static void save(DynamicObject o, DynamicObjectType type, Object parentPk) {
        Object pk = o.getPkValue();
        boolean exists = false;
        if (type.isEmptyPk(pk)) {
            pk = type.isLongPk() ? (Object) DB.genLongId(type.getTableName()) : DB.genStringId(type.getTableName());
            o.setPkValue(pk);
        } else {
            exists = DB.query(DBRoute.base, "select 1 from " + type.getTableName() + " where " + type.getPkColumn() + " = ?",
                    new Object[] {pk}, ResultSet::next);
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (parentPk != null) {
            columns.add(type.getParentColumn());
            params.add(parentPk);
        }
        for (Property p : type.getProperties().values()) {
            if (p.getKind() == Kind.ENTRY || !o.getValueNames().contains(p.getName()) || p.getColumn().equalsIgnoreCase(type.getPkColumn())) {
                continue;
            }
            Object value = p.getKind() == Kind.REF ? o.get(p.getName() + "_id") : o.get(p.getName());
            if (!exists && value == null) {
                continue;
            }
            columns.add(p.getColumn());
            params.add(value);
        }
        if (exists) {
            if (!columns.isEmpty()) {
                params.add(pk);
                DB.update(DBRoute.base, "update " + type.getTableName() + " set " + String.join(" = ?, ", columns)
                        + " = ? where " + type.getPkColumn() + " = ?", params.toArray());
            }
        } else {
            columns.add(0, type.getPkColumn());
            params.add(0, pk);
            DB.update(DBRoute.base, "insert into " + type.getTableName() + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", params.toArray());
        }
        for (Property p : type.getProperties().values()) {
            if (p.getKind() == Kind.ENTRY && o.getValueNames().contains(p.getName())) {
                DynamicObjectType entryType = p.getEntryType();
                deleteEntries(entryType, pk);
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    save(row, entryType, pk);
                }
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void deleteEntries(DynamicObjectType type, Object parentPk) {
        DB.update(DBRoute.base, "delete from " + type.getTableName() + " where " + type.getParentColumn() + " = ?", new Object[] {parentPk});
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            Object key = type.toPk(pk);
            for (Property p : type.getProperties().values()) {
                if (p.getKind() == Kind.ENTRY) {
                    deleteEntries(p.getEntryType(), key);
                }
            }
            count += DB.update(DBRoute.base, "delete from " + type.getTableName() + " where " + type.getPkColumn() + " = ?", new Object[] {key});
        }
        return count;
    }
}
