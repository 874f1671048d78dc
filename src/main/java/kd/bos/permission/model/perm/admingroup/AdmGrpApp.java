/*
 * App assignment of an admin group, built either empty for setter-based filling or through the
 * full constructor, which drops appNum.
 */
package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

/**
 * 管理员分组的应用分配；按应用判等
 */
public class AdmGrpApp extends AdmGrpBase {

    private String appId;
    private String appName;

    public AdmGrpApp() {
    }

    /** appNum 不保存 */
    public AdmGrpApp(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, String appId, String appNum, String appName) {
        super(id, adminGroupId, adminGroupNum, adminGroupName);
        this.appId = appId;
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** 应用编码：无人读取，不保存 */
    public void setAppNum(String appNum) {
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public boolean equals(Object o) {
        // Only appId counts, so the same app assigned to two different groups gives equal objects;
        // getClass also keeps an AdmGrpFunperm from ever equaling an AdmGrpApp.
        return null != o && getClass() == o.getClass() && Objects.equals(appId, ((AdmGrpApp) o).appId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(appId);
    }
}
