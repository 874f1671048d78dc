package kd.bos.permission.model;

/**
 * 用户的管理员类型
 */
public enum AdminType {
    /** 超级管理员 */
    SUPER_ADMIN,
    /** 管理员分组的管理员 */
    GROUP_ADMIN,
    /** 非管理员 */
    NONE
}
