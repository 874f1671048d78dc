package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

/**
 * 管理员分组的功能权限分配（应用-业务对象-权限项）；按应用、业务对象、权限项判等
 */
public class AdmGrpFunperm extends AdmGrpBase {
    private String appId;
    private String appNum;
    private String appName;
    private String entNum;
    private String entName;
    private String permItemId;
    private String permItemNum;
    private String permItemName;

    public AdmGrpFunperm() {
    }

    public AdmGrpFunperm(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, String appId, String appNum, String appName,
            String entNum, String entName, String permItemId, String permItemNum, String permItemName) {
        super(id, adminGroupId, adminGroupNum, adminGroupName);
        this.appId = appId;
        this.appNum = appNum;
        this.appName = appName;
        this.entNum = entNum;
        this.entName = entName;
        this.permItemId = permItemId;
        this.permItemNum = permItemNum;
        this.permItemName = permItemName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNum() {
        return permItemNum;
    }

    public void setPermItemNum(String permItemNum) {
        this.permItemNum = permItemNum;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdmGrpFunperm)) {
            return false;
        }
        AdmGrpFunperm other = (AdmGrpFunperm) o;
        return Objects.equals(appId, other.appId) && Objects.equals(entNum, other.entNum) && Objects.equals(permItemId, other.permItemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entNum, permItemId);
    }
}
