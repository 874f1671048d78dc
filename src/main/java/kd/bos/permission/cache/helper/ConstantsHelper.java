/*
 * Supplies localized button and validation texts for the permission module and joins item lists
 * for messages. Each text is loaded through ResManager by its own resource key under one shared
 * project name.
 */
package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限常用文本
 */
public class ConstantsHelper {

    /**
     * Every text in this class is loaded under this project name together with its own resource
     * key.
     */
    private static final String PROJECT = "bos-permission-cache";

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_0", PROJECT);
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_1", PROJECT);
    }

    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_2", PROJECT);
    }

    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_3", PROJECT);
    }

    public static String fieldFromNotNull() {
        return ResManager.loadKDString("字段来源不能为空。", "ConstantsHelper_40", PROJECT);
    }

    public static String mustControlFieldType() {
        return ResManager.loadKDString("字段来源为“按字段类型”时，控制字段类型必须填写。", "ConstantsHelper_41", PROJECT);
    }

    public static String mustControlMode() {
        return ResManager.loadKDString("字段来源为“按字段类型”时，控制方式必须填写。", "ConstantsHelper_42", PROJECT);
    }

    public static String mustFieldPermEntry() {
        return ResManager.loadKDString("字段来源为“按字段”时，字段权限分录至少需要一行。", "ConstantsHelper_43", PROJECT);
    }

    /**
     * 多个条目的描述，以“、”连接
     */
    public static String getDesc_MultiItems(List<?> items) {
        // Each item becomes text through String.valueOf, so null items show as "null"; an empty
        // list yields an empty string and a null list throws. Example: [a, b] gives a、b.
        return items.stream().map(String::valueOf).collect(Collectors.joining("、"));
    }

    public static String getSureDesc() {
        return ResManager.loadKDString("确定", "ConstantsHelper_4", PROJECT);
    }
}
