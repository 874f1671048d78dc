/*
 * Stand-in for the host platform: the operation registry, read from the resource
 * operation-registry.txt. One line per operation:
 *   entity.operation = type | plug-in classes (comma-separated) | validator classes
 * Types: save, delete, enable, disable, submit, donothing.
 */
package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public final class OperationRegistry {

    public static final class Entry {
        public final String type;
        public final List<String> plugins;
        public final List<String> validators;

        Entry(String type, List<String> plugins, List<String> validators) {
            this.type = type;
            this.plugins = plugins;
            this.validators = validators;
        }
    }

    private static volatile Map<String, Entry> entries;

    private OperationRegistry() {
    }

    public static Entry get(String entityNumber, String operationKey) {
        Entry entry = entries().get(entityNumber + "." + operationKey);
        if (entry == null) {
            throw new KDBizException("unknown operation: " + entityNumber + "." + operationKey);
        }
        return entry;
    }

    private static Map<String, Entry> entries() {
        if (entries == null) {
            Map<String, Entry> map = new HashMap<>();
            try (InputStream in = OperationRegistry.class.getClassLoader().getResourceAsStream("operation-registry.txt")) {
                Properties lines = new Properties();
                lines.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String key : lines.stringPropertyNames()) {
                    String[] parts = (lines.getProperty(key) + " | | ").split("\\|");
                    map.put(key, new Entry(parts[0].trim(), names(parts[1]), names(parts[2])));
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read operation-registry.txt: " + e.getMessage(), e);
            }
            entries = map;
        }
        return entries;
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String name : list.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
