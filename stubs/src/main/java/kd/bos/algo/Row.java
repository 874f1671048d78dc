/* Stand-in for the host platform: one row of a data set. */
package kd.bos.algo;

public interface Row {
    String getString(String field);

    Long getLong(String field);
}
