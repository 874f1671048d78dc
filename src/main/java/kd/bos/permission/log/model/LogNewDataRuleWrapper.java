/*
 * Keeps distinct "app|entity" keys in first-added order. The set is filled through the getter,
 * which hands out the live set. The list method rebuilds one-entry {app: entity} maps from that
 * set on each call, and an empty set gives an empty list.
 */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 角色持有的新模式数据规则所涉及的应用与业务对象
 */
public class LogNewDataRuleWrapper {

    private final Set<String> newDRAppEntitySet = new LinkedHashSet<>(8);

    /**
     * 形如“应用ID|业务对象”的集合
     */
    public Set<String> getNewDRAppEntitySet() {
        return newDRAppEntitySet;
    }

    /**
     * 每项为一个 {应用ID: 业务对象}
     */
    public List<Map<String, String>> getNewDRAppEntityList() {
        List<Map<String, String>> list = new ArrayList<>(newDRAppEntitySet.size());
        for (String appEntity : newDRAppEntitySet) {
            // Limit 2 splits at the first "|" only, so "a|b|c" gives {a: "b|c"}. A key with no "|"
            // yields a one-element array, and split[1] then throws ArrayIndexOutOfBoundsException.
            String[] split = appEntity.split("\\|", 2);
            Map<String, String> map = new HashMap<>(2);
            map.put(split[0], split[1]);
            list.add(map);
        }
        return list;
    }
}
