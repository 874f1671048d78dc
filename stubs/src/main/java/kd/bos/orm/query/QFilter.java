/*
 * Stand-in for the host platform: a filter on an entity's properties (dotted paths follow
 * references, an entry's path matches when any of its rows does), combined with and / or. The ORM
 * stand-in evaluates it on the loaded data entities.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean testAll(QFilter[] filters, DynamicObject o) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(o)) {
                return false;
            }
        }
        return true;
    }

    public boolean test(DynamicObject o) {
        boolean result = testSelf(o);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(o);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject o) {
        List<Object> candidates = values(o, property);
        if (candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        for (Object actual : candidates) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path gives on an object: a reference gives its pk, an entry each of its rows. */
    public static List<Object> values(DynamicObject o, String path) {
        List<Object> result = new ArrayList<>();
        int dot = path.indexOf('.');
        if (dot < 0) {
            DynamicObjectType.Property p = o.getDynamicObjectType().getProperty(path);
            boolean ref = p != null && p.getKind() == DynamicObjectType.Kind.REF;
            result.add(plain(o.get(ref ? path + "_id" : path)));
            return result;
        }
        String head = path.substring(0, dot);
        String tail = path.substring(dot + 1);
        if ("id".equals(tail) && !(o.get(head) instanceof DynamicObjectCollection)) {
            result.add(plain(o.get(head + "_id")));
            return result;
        }
        Object next = o.get(head);
        if (next instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) next) {
                result.addAll(values(row, tail));
            }
        } else if (next instanceof DynamicObject) {
            result.addAll(values((DynamicObject) next, tail));
        }
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    private boolean matches(Object actual) {
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        if (actual == null) {
            return "is null".equals(op);
        }
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return "".equals(actual);
            case "is not null":
                return !"".equals(actual);
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> list;
        if (value instanceof Collection) {
            list = (Collection<?>) value;
        } else {
            list = Collections.singletonList(value);
        }
        for (Object v : list) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        String regex = String.valueOf(value).replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1").replace("%", ".*").replace("_", ".");
        return actual.toString().matches("(?s)" + regex);
    }

    private static Object norm(Object v) {
        v = DB.toDbValue(v);
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v == null ? null : v.toString();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            BigDecimal nx = number(x);
            BigDecimal ny = number(y);
            if (nx != null && ny != null) {
                return nx.compareTo(ny) == 0;
            }
        }
        return x.toString().equals(y.toString());
    }

    static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny);
        }
        return x.toString().compareTo(y.toString());
    }

    /** Reads the serialized form: JSON {"property", "cp", "value", "nests": [["and"|"or", {...}], ...]}. */
    public static QFilter fromSerializedString(String serialized) {
        return fromMap(SerializationUtils.fromJsonString(serialized, Map.class));
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        for (Object nest : (List<Object>) map.getOrDefault("nests", Collections.emptyList())) {
            List<Object> pair = (List<Object>) nest;
            filter.nests.add(new Object[] {pair.get(0), fromMap((Map<String, Object>) pair.get(1))});
        }
        return filter;
    }
}
