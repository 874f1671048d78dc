/*
 * Stand-in for the host platform: the start. Runs the files given, in order:
 *   *.sql  - statements ended by ';' at the end of a line; a SELECT prints its column labels, then
 *            one line per row, cells joined by " | ";
 *   *.json - one operation request or an array of them:
 *            {"entity": ..., "operation": ..., "user": 1, "option": {...}, "pks": [...], "data": [{...}]}
 * and prints each operation's result once its background tasks have finished. A bad request
 * prints "error: ..." and the run ends with exit code 1 after the remaining files.
 */
package kd.bos.starter;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationRegistry;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

public class Main {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) {
        int exitCode = 0;
        for (String file : args) {
            try {
                if (file.endsWith(".sql")) {
                    runSql(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                } else if (file.endsWith(".json")) {
                    JsonNode root = MAPPER.readTree(Files.readAllBytes(Paths.get(file)));
                    for (JsonNode request : root.isArray() ? root : MAPPER.createArrayNode().add(root)) {
                        if (!runRequest(request)) {
                            exitCode = 1;
                        }
                    }
                } else {
                    throw new IllegalArgumentException("not a .sql or .json file: " + file);
                }
            } catch (java.io.IOException e) {
                System.out.println("error: cannot read " + file + ": " + e);
                exitCode = 1;
            } catch (Exception e) {
                System.out.println("error: " + file + ": " + e.getMessage());
                exitCode = 1;
            }
            System.out.flush();
        }
        System.exit(exitCode);
    }

    static void runSql(String script) throws Exception {
        try (Connection connection = Database.open(); Statement st = connection.createStatement()) {
            for (String sql : Database.splitStatements(script)) {
                if (!st.execute(sql)) {
                    continue;
                }
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<String> cells = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        cells.add(meta.getColumnLabel(i).toLowerCase());
                    }
                    System.out.println(String.join(" | ", cells));
                    while (rs.next()) {
                        cells.clear();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            cells.add(String.valueOf(rs.getString(i)));
                        }
                        System.out.println(String.join(" | ", cells));
                    }
                }
            }
        }
    }

    /** Runs one request and prints its result; false for a bad request. */
    static boolean runRequest(JsonNode request) {
        String entity = request.path("entity").asText();
        String operation = request.path("operation").asText();
        try {
            OperationRegistry.get(entity, operation);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            RequestContext.get().setCurrUserId(request.path("user").asLong(1L));
            ThreadCache.clear();
            OperateOption option = OperateOption.create();
            for (Iterator<Map.Entry<String, JsonNode>> it = request.path("option").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                option.setVariableValue(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString());
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (request.has("pks")) {
                List<Object> pks = new ArrayList<>();
                request.get("pks").forEach(pk -> pks.add(pk.isNumber() ? (Object) pk.asLong() : pk.asText()));
                rows.addAll(List.of(BusinessDataServiceHelper.load(pks.toArray(), type)));
            }
            for (JsonNode data : request.path("data")) {
                rows.add(build(type, data, true));
            }
            OperationResult result = OperationServiceHelper.executeOperate(operation, entity, rows.toArray(new DynamicObject[0]), option);
            ThreadPools.awaitIdle();
            print(entity + "." + operation, result);
            return true;
        } catch (Exception e) {
            System.out.println("== " + entity + "." + operation);
            System.out.println("error: " + e.getMessage());
            return false;
        }
    }

    /** A data entity from a property map: a stored pk is loaded first and the map laid over it. */
    static DynamicObject build(DynamicObjectType type, JsonNode data, boolean main) {
        DynamicObject o = null;
        Object pk = data.has("id") ? value(data.get("id")) : null;
        if (main && pk != null && !type.isEmptyPk(pk)) {
            o = OrmStore.loadByPk(type, pk);
        }
        if (o == null) {
            o = new DynamicObject(type);
            if (pk != null) {
                o.setPkValue(pk);
            }
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = data.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            if ("id".equals(e.getKey())) {
                continue;
            }
            Property p = type.getProperty(e.getKey());
            if (p != null && p.getKind() == Kind.ENTRY) {
                DynamicObjectCollection entryRows = new DynamicObjectCollection();
                for (JsonNode row : e.getValue()) {
                    entryRows.add(build(p.getEntryType(), row, false));
                }
                o.set(e.getKey(), entryRows);
            } else if (e.getValue().isObject() && p != null && p.getKind() == Kind.LOCALE) {
                o.set(e.getKey(), MAPPER.convertValue(e.getValue(), Map.class));
            } else {
                o.set(e.getKey(), value(e.getValue()));
            }
        }
        return o;
    }

    private static Object value(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return new BigDecimal(node.asText());
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isTextual()) {
            return node.asText();
        }
        if (node.isObject() && node.has("id")) {
            return value(node.get("id"));
        }
        return node.toString();
    }

    static void print(String title, OperationResult result) {
        System.out.println("== " + title);
        System.out.println("success: " + result.isSuccess());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        System.out.println("successPkIds: " + result.getSuccessPkIds());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            System.out.println("error: " + error.getPkValue() + ": " + error.getMessage());
        }
        if (!result.getCustomData().isEmpty()) {
            System.out.println("customData: " + result.getCustomData());
        }
        if (!result.getBillNos().isEmpty()) {
            System.out.println("billNos: " + result.getBillNos());
        }
    }
}
