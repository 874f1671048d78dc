/*
 * Lists where a user group member came from, pairing the code kept in the member table with a
 * localized description.
 */
package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 用户组成员来源
 */
public enum GrpUsrFromTypeEnum {

    /** 手工添加 */
    HAND_ADD("1", "手工添加", "GrpUsrFromTypeEnum_0");

    private final String value;
    private final String desc;
    private final String resId;

    GrpUsrFromTypeEnum(String value, String desc, String resId) {
        this.value = value;
        this.desc = desc;
        this.resId = resId;
    }

    /**
     * 来源编码，存于成员表
     */
    public String getValue() {
        return value;
    }

    public String getDesc() {
        // Loads the text through its resource ID on each call, so the result follows the current
        // language.
        return ResManager.loadKDString(desc, resId, "bos-permission-enums");
    }
}
