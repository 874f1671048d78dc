/*
 * Immutable code-and-description pair; PermLogService.getPermLogBusiType builds a new one per
 * lookup, passing in the text from ResManager.
 */
package kd.bos.permission.log.model;

/**
 * 权限日志业务类型：编码与描述
 */
public class PermLogBusiType {

    private final String busiType;
    private final String busiTypeDesc;

    public PermLogBusiType(String busiType, String busiTypeDesc) {
        this.busiType = busiType;
        this.busiTypeDesc = busiTypeDesc;
    }

    public String getBusiType() {
        return busiType;
    }

    public String getBusiTypeDesc() {
        return busiTypeDesc;
    }
}
