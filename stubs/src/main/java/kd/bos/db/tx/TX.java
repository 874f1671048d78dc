/*
 * Stand-in for the host platform: transactions bound to the current thread. required() joins the
 * open one or opens one; the outermost close commits, or rolls back when any handle marked it.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.Database;

public class TX {

    static final class State {
        Connection connection;
        int depth;
        boolean rollback;
    }

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        State state = CURRENT.get();
        if (state == null) {
            state = new State();
            try {
                state.connection = Database.open();
                state.connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            CURRENT.set(state);
        }
        state.depth++;
        return new TXHandle(state);
    }

    /** The connection of the current thread's transaction, or null outside one. */
    public static Connection currentConnection() {
        State state = CURRENT.get();
        return state == null ? null : state.connection;
    }

    static void release(State state) {
        if (--state.depth > 0) {
            return;
        }
        CURRENT.remove();
        try (Connection connection = state.connection) {
            if (state.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
