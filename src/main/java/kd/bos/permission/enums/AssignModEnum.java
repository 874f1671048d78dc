package kd.bos.permission.enums;

/**
 * 分配方式：增量、替换、取消
 */
public enum AssignModEnum {

    /** 在现有分配上增加 */
    ASSIGNMODE_INCREMENT,

    /** 用给定的分配替换现有分配 */
    ASSIGNMODE_REPLACE,

    /** 取消分配 */
    ASSIGNMODE_CANCEL
}
