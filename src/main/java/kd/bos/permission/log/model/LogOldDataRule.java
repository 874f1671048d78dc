/*
 * Immutable pair of app id and entity id, set once in the constructor and only read afterwards;
 * null is stored as given.
 */
package kd.bos.permission.log.model;

/**
 * 角色持有的旧模式数据规则所在的应用与业务对象
 */
public class LogOldDataRule {

    private final String appId;
    private final String entityId;

    public LogOldDataRule(String appId, String entityId) {
        this.appId = appId;
        this.entityId = entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityId() {
        return entityId;
    }
}
