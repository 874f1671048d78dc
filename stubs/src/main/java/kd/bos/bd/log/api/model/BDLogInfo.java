/* Stand-in for the host platform: a batch of business-data log rows of one log type. */
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {
    private final String logType;
    private final List<Map<String, Object>> rows;

    /** flag: passed as true by every caller; its meaning does not show in them, and rows are written either way. */
    public BDLogInfo(String logType, List<Map<String, Object>> rows, boolean flag) {
        this.logType = logType;
        this.rows = rows;
    }

    public String getLogType() { return logType; }
    public List<Map<String, Object>> getRows() { return rows; }
}
