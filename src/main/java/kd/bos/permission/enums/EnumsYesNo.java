/*
 * Yes and no options, each with a stored value, a default label and a resource ID, offered as a
 * label-to-value map for selection.
 */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 是/否
 */
public enum EnumsYesNo {

    YES("1", "是", "EnumsYesNo_0"),
    NO("0", "否", "EnumsYesNo_1");

    private final String value;
    private final String name;
    private final String key;

    EnumsYesNo(String value, String name, String key) {
        this.value = value;
        this.name = name;
        this.key = key;
    }

    /**
     * 显示名称 -> 值（"是" -> "1"）
     */
    public static Map<String, String> getMap() {
        // LinkedHashMap keeps declaration order, so YES comes before NO. The keys are the labels
        // loaded for the current language, so the map's keys change with the language.
        Map<String, String> map = new LinkedHashMap<>(4);
        for (EnumsYesNo e : values()) {
            map.put(ResManager.loadKDString(e.name, e.key, "bos-permission-business"), e.value);
        }
        return map;
    }
}
