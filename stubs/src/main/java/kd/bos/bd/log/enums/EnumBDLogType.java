/* Stand-in for the host platform: the kinds of business-data log. */
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    PERM("PERM");

    private final String type;

    EnumBDLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
