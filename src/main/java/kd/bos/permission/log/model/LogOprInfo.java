/*
 * Mutable holder for one operation rule log entry: app id, operation key and operation, rule id
 * and name, each null until its setter is called. setEntityId accepts a value but keeps nothing,
 * so there is no entity getter to read it back.
 */
package kd.bos.permission.log.model;

/**
 * 操作规则日志信息：规则所在应用、操作与规则
 */
public class LogOprInfo {

    private String appId;
    private String operationKey;
    private String operation;
    private String operationRuleId;
    private String name;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 实体不记入日志，不保存
     */
    public void setEntityId(String entityId) {
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperationRuleId() {
        return operationRuleId;
    }

    public void setOperationRuleId(String operationRuleId) {
        this.operationRuleId = operationRuleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
