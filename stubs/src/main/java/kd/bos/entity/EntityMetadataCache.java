/*
 * Stand-in for the host platform: the entity metadata, read from the resource entity/<number>.json:
 *   {"table": "t_x", "pk": "fid", "pkType": "long"|"string",
 *    "properties": {"number": "fnumber",
 *                   "name": {"column": "fname", "type": "locale"},
 *                   "user": {"column": "fuserid", "ref": "bos_user"},
 *                   "enable": {"column": "fenable", "default": "1"},
 *                   "flag": {"column": "fflag", "type": "boolean"}, "start": {"column": "fstart", "type": "date"},
 *                   "entry": {"type": "entry", "table": "t_x_e", "pk": "fentryid", "parent": "fid",
 *                             "properties": {...}}}}
 * A plain string is a column.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            type = read(number);
            CACHE.put(number, type);
        }
        return type;
    }

    public static boolean exists(String number) {
        return number != null && EntityMetadataCache.class.getClassLoader().getResource("entity/" + number + ".json") != null;
    }

    private static MainEntityType read(String number) {
        if (!exists(number)) {
            throw new KDBizException("unknown entity: " + number);
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entity/" + number + ".json")) {
            JsonNode root = new ObjectMapper().readTree(in);
            MainEntityType type = new MainEntityType(number);
            fill(type, root);
            return type;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("bad entity metadata " + number + ": " + e.getMessage());
        }
    }

    private static void fill(DynamicObjectType type, JsonNode node) {
        type.setTableName(node.path("table").asText());
        type.setPkColumn(node.path("pk").asText("fid"));
        type.setLongPk(!"string".equals(node.path("pkType").asText("long")));
        if (node.has("parent")) {
            type.setParentColumn(node.path("parent").asText());
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("properties").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode spec = e.getValue();
            if (spec.isTextual()) {
                type.addProperty(new Property(e.getKey(), spec.asText(), Kind.SIMPLE, null, null, null));
                continue;
            }
            String kindName = spec.path("type").asText("");
            Object defaultValue = spec.has("default") ? spec.get("default").asText() : null;
            if ("entry".equals(kindName)) {
                DynamicObjectType entryType = new DynamicObjectType(e.getKey());
                fill(entryType, spec);
                type.addProperty(new Property(e.getKey(), null, Kind.ENTRY, null, null, entryType));
            } else if (spec.has("ref")) {
                type.addProperty(new Property(e.getKey(), spec.path("column").asText(), Kind.REF, spec.get("ref").asText(), defaultValue, null));
            } else {
                Kind kind = "locale".equals(kindName) ? Kind.LOCALE
                        : "boolean".equals(kindName) ? Kind.BOOLEAN : "date".equals(kindName) ? Kind.DATE : Kind.SIMPLE;
                type.addProperty(new Property(e.getKey(), spec.path("column").asText(), kind, null, defaultValue, null));
            }
        }
    }
}
