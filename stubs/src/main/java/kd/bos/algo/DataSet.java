/* Stand-in for the host platform: the rows a query gives, read once. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
