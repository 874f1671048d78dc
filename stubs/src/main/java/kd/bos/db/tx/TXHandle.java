/* Stand-in for the host platform: a handle on the current thread's transaction. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.State state;

    TXHandle(TX.State state) {
        this.state = state;
    }

    public void markRollback() {
        state.rollback = true;
    }

    public boolean isRollback() {
        return state.rollback;
    }

    @Override
    public void close() {
        TX.release(state);
    }
}
