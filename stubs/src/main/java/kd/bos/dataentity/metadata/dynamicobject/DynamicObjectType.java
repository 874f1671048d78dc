/*
 * Stand-in for the host platform: the type of a data entity, read from the entity metadata: its
 * table, primary key and properties (plain, boolean, date, multi-language, reference, entry). A type without
 * a table (query rows) has no pk: its objects start without one and keep a pk as given.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    public enum Kind { SIMPLE, BOOLEAN, DATE, LOCALE, REF, ENTRY }

    public static class Property {
        private final String name;
        private final String column;
        private final Kind kind;
        private final String refEntity;
        private final Object defaultValue;
        private final DynamicObjectType entryType;

        public Property(String name, String column, Kind kind, String refEntity, Object defaultValue, DynamicObjectType entryType) {
            this.name = name;
            this.column = column;
            this.kind = kind;
            this.refEntity = refEntity;
            this.defaultValue = defaultValue;
            this.entryType = entryType;
        }

        public String getName() { return name; }
        public String getColumn() { return column; }
        public Kind getKind() { return kind; }
        public String getRefEntity() { return refEntity; }
        public Object getDefaultValue() { return defaultValue; }
        public DynamicObjectType getEntryType() { return entryType; }
    }

    private final String name;
    private String tableName;
    private String pkColumn = "fid";
    private boolean longPk = true;
    private String parentColumn;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public boolean isLongPk() {
        return longPk;
    }

    public void setLongPk(boolean longPk) {
        this.longPk = longPk;
    }

    /** The column of an entry table that holds its parent's pk. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    public Property getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(Property property) {
        properties.put(property.getName(), property);
    }

    public boolean isDynamic() {
        return tableName == null;
    }

    /** The pk of an object not stored yet: 0 for a long pk, "" for a string pk. */
    public Object emptyPk() {
        return longPk ? (Object) 0L : "";
    }

    public boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "0".equals(pk);
    }

    /** A pk value in this type's pk class: Long or String. */
    public Object toPk(Object value) {
        if (value == null || isDynamic()) {
            return value;
        }
        if (longPk) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            String text = value.toString().trim();
            return text.isEmpty() ? 0L : Long.valueOf(text);
        }
        return value.toString();
    }
}
