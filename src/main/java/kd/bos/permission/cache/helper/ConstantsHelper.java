package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限常用文本
 */
public class ConstantsHelper {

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

    public static String getSureDesc() {
        return ResManager.loadKDString("确定", "ConstantsHelper_4", PROJECT);
    }
}
