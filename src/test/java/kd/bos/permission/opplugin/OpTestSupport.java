/*
 * Static helpers that tests use to seed and read the base database with raw SQL, build or load
 * entity objects, and run a named operation with option variables. A typical test first calls sql
 * to insert rows, then builds or loads rows with entity or load, passes them to run, and checks
 * the result through messages or by reading tables back with rows. run resets the thread cache
 * before the operation and waits for the thread pools after it, so the caller's queries see what
 * the operation wrote.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

/** Runs operations as the start does, against the one test database. */
public final class OpTestSupport {

    private OpTestSupport() {
    }

    /**
     * Statements run one after another in the order given, each as its own update with no
     * parameters.
     */
    public static void sql(String... statements) {
        for (String s : statements) {
            DB.update(DBRoute.base, s, null);
        }
    }

    /**
     * Each row becomes a list of column values, read by JDBC index from 1 to the column count, in
     * result order. An empty result gives an empty list, which tests compare with List.of().
     */
    public static List<List<Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<List<Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * Each map entry is set as a property of a new, unsaved object of the entity, so key order
     * does not matter.
     */
    public static DynamicObject entity(String entityNumber, Map<String, Object> values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        values.forEach(o::set);
        return o;
    }

    /** The stored rows of an entity, loaded by their pks. */
    public static DynamicObject[] load(String entityNumber, Object... pks) {
        // Only the entity number is given, so the type is taken from a freshly created object
        // before loading by the pks.
        return BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType());
    }

    /** The messages of all errors a result holds, in order. */
    public static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    public static OperationResult run(String operation, String entityNumber, Map<String, String> option, DynamicObject... rows) {
        // Clearing first keeps values cached in this thread by an earlier run from being reused
        // after setup SQL has changed the tables.
        ThreadCache.clear();
        OperateOption opOption = OperateOption.create();
        option.forEach(opOption::setVariableValue);
        OperationResult result = OperationServiceHelper.executeOperate(operation, entityNumber, rows, opOption);
        // Waiting until the pools are idle lets work queued by the operation finish before the
        // caller queries the database.
        ThreadPools.awaitIdle();
        return result;
    }
}
