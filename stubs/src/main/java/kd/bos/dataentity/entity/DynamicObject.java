/*
 * Stand-in for the host platform: a data entity, its values kept by property name. "id" is the
 * pk; "x_id" is the pk of reference x; a dotted path (parent.number) follows references; a
 * reference set as a bare id is loaded when it is read.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Property p : this.type.getProperties().values()) {
            if (p.getDefaultValue() != null) {
                values.put(p.getName(), p.getDefaultValue());
            }
        }
        if (!this.type.isDynamic()) {
            values.put("id", this.type.emptyPk());
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", type.toPk(pk));
    }

    /** The names of the values this object holds. */
    public java.util.Set<String> getValueNames() {
        return values.keySet();
    }

    public Object get(String name) {
        Property p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                return null;
            }
            if (name.endsWith("_id")) {
                Property ref = type.getProperty(name.substring(0, name.length() - 3));
                if (ref != null && ref.getKind() == Kind.REF) {
                    Object value = values.get(ref.getName());
                    return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                }
            }
            return values.get(name);
        }
        Object value = values.get(name);
        switch (p.getKind()) {
            case REF:
                if (value != null && !(value instanceof DynamicObject)) {
                    if ("".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
                        return null;
                    }
                    DynamicObject loaded = kd.bos.orm.OrmStore.loadRef(p.getRefEntity(), value);
                    if (loaded != null) {
                        values.put(name, loaded);
                    }
                    return loaded;
                }
                return value;
            case ENTRY:
                if (value == null) {
                    value = new DynamicObjectCollection();
                    values.put(name, value);
                }
                return value;
            default:
                return value;
        }
    }

    public void set(String name, Object value) {
        if ("id".equals(name)) {
            setPkValue(value);
            return;
        }
        Property p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            Property ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.getKind() == Kind.REF) {
                values.put(ref.getName(), value);
                return;
            }
        }
        if (p != null && p.getKind() == Kind.LOCALE && value != null && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue locale = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    locale.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                }
            } else {
                locale.setLocaleValue(value.toString());
            }
            value = locale;
        }
        if (p != null && p.getKind() == Kind.BOOLEAN && value != null && !(value instanceof Boolean)) {
            value = "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
        }
        if (p != null && p.getKind() == Kind.DATE && value != null && !(value instanceof Date)) {
            value = toDate(value);
        }
        values.put(name, value);
    }

    /** A date from epoch milliseconds or from "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd". */
    private static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null ? new OrmLocaleValue() : (LocaleString) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
