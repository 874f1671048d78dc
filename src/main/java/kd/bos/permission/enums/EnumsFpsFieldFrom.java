/*
 * Pairs each field source of a field permission scheme with its stored code, 1 or 2, which getType
 * returns.
 */
package kd.bos.permission.enums;

/**
 * 字段权限方案的字段来源：按字段类型控制，或按指定字段控制
 */
public enum EnumsFpsFieldFrom {

    FIELD_TYPE("1"),
    FIELD("2");

    private final String type;

    EnumsFpsFieldFrom(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
