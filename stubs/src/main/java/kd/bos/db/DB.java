/*
 * Stand-in for the host platform: SQL through JDBC with bound parameters, inside the current
 * thread's transaction when one is open; unique ids from the database's id sequence.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;

public class DB {

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    /**
     * DBRoute is ignored throughout this stub: every statement runs on the open transaction's
     * connection or on a new one from Database.open, whereas the platform sends it to the database
     * of that route.
     */
    private static <T> T withConnection(Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = Database.open()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A parameter as JDBC binds it: a flag as '1'/'0', a date as a timestamp, a reference as its pk. */
    public static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toDbValue(params[i]));
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
    }

    public static long genLongId(String key) {
        return genLongIds(key, 1)[0];
    }

    public static long[] genLongIds(String key, int count) {
        long[] ids = new long[count];
        try (Connection connection = Database.open();
             PreparedStatement ps = connection.prepareStatement("select next value for t_id_seq")) {
            for (int i = 0; i < count; i++) {
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    ids[i] = rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return ids;
    }

    public static String genStringId(String key) {
        return genStringIds(key, 1)[0];
    }

    public static String[] genStringIds(String key, int count) {
        long[] ids = genLongIds(key, count);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = Long.toString(ids[i], 36).toUpperCase();
        }
        return result;
    }
}
