/*
 * Mutable log request: where a permission change came from (business source and type, cloud, app,
 * form, operation, button, interface method), the operated item, the time and client, and the data
 * before and after as strings. signPermLog starts as FALSE and every other field starts as null.
 * No field is checked or derived from another.
 */
package kd.bos.permission.model.perm.req;

import java.util.Date;

/**
 * 权限日志请求
 */
public class PermLogReq {

    /**
     * Boxed Boolean with a FALSE default, so getSignPermLog returns non-null unless
     * setSignPermLog(null) is called.
     */
    private Boolean signPermLog = Boolean.FALSE;
    private String busiFrom;
    private String busiType;
    private String cloudId;
    private String appId;
    private String formIdentity;
    private String op;
    private String opbtn;
    private String interfaceMethod;
    /**
     * opItemId, opItemNumber and opItemName are set independently; nothing here keeps them
     * describing the same item.
     */
    private String opItemId;
    private String opItemNumber;
    private String opItemName;
    /**
     * Stored as the given Date reference; nothing here fills it with the current time.
     */
    private Date operTime;
    private String clientType;
    private String clientIp;
    /**
     * preData and afterData are plain strings that this class never parses, so their format is
     * whatever the caller wrote.
     */
    private String preData;
    private String afterData;

    public Boolean getSignPermLog() { return signPermLog; }
    public void setSignPermLog(Boolean signPermLog) { this.signPermLog = signPermLog; }
    public String getBusiFrom() { return busiFrom; }
    public void setBusiFrom(String busiFrom) { this.busiFrom = busiFrom; }
    public String getBusiType() { return busiType; }
    public void setBusiType(String busiType) { this.busiType = busiType; }
    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getFormIdentity() { return formIdentity; }
    public void setFormIdentity(String formIdentity) { this.formIdentity = formIdentity; }
    public String getOp() { return op; }
    public void setOp(String op) { this.op = op; }
    public String getOpbtn() { return opbtn; }
    public void setOpbtn(String opbtn) { this.opbtn = opbtn; }
    public String getInterfaceMethod() { return interfaceMethod; }
    public void setInterfaceMethod(String interfaceMethod) { this.interfaceMethod = interfaceMethod; }
    public String getOpItemId() { return opItemId; }
    public void setOpItemId(String opItemId) { this.opItemId = opItemId; }
    public String getOpItemNumber() { return opItemNumber; }
    public void setOpItemNumber(String opItemNumber) { this.opItemNumber = opItemNumber; }
    public String getOpItemName() { return opItemName; }
    public void setOpItemName(String opItemName) { this.opItemName = opItemName; }
    public Date getOperTime() { return operTime; }
    public void setOperTime(Date operTime) { this.operTime = operTime; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public String getClientIp() { return clientIp; }
    public void setClientIp(String clientIp) { this.clientIp = clientIp; }
    public String getPreData() { return preData; }
    public void setPreData(String preData) { this.preData = preData; }
    public String getAfterData() { return afterData; }
    public void setAfterData(String afterData) { this.afterData = afterData; }
}
