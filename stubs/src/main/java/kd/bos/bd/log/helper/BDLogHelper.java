/* Stand-in for the host platform: writes business-data log rows into t_bd_log (keys without a column go to fextra as JSON). */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BDLogHelper {

    private static final List<String> KEYS = Arrays.asList("number", "busi_from", "busi_type", "cloud_id", "app_id",
            "form_identity", "op", "opbtn", "interface_method", "op_item_id", "op_item_number", "op_item_name",
            "pre_data", "after_data");

    public static void addBDLog(BDLogInfo info) {
        List<Object[]> params = new ArrayList<>();
        for (Map<String, Object> row : info.getRows()) {
            List<Object> values = new ArrayList<>();
            values.add(DB.genLongId("t_bd_log"));
            values.add(info.getLogType());
            Map<String, Object> extra = new LinkedHashMap<>(row);
            for (String key : KEYS) {
                Object value = extra.remove(key);
                values.add(value == null ? null : value.toString());
            }
            values.add(extra.isEmpty() ? null : SerializationUtils.toJsonString(extra));
            values.add(RequestContext.get().getCurrUserId());
            values.add(new Date());
            params.add(values.toArray());
        }
        StringBuilder columns = new StringBuilder("fid, flogtype");
        for (String key : KEYS) {
            columns.append(", f").append(key);
        }
        String marks = String.join(", ", java.util.Collections.nCopies(KEYS.size() + 5, "?"));
        DB.executeBatch(DBRoute.log, "insert into t_bd_log (" + columns + ", fextra, fuserid, fcreatetime) values (" + marks + ")", params);
    }
}
