/*
 * Function permission assignment: the app fields from AdmGrpApp plus entity number and name and
 * permission item id and name. The constructor forwards appNum to the parent, which drops it, and
 * drops permItemNum itself. Equality swaps the app-only rule for a three-part key, and names take
 * no part in it.
 */
package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

/**
 * 管理员分组的功能权限分配（应用分配加上业务对象-权限项）；按应用、业务对象、权限项判等
 */
public class AdmGrpFunperm extends AdmGrpApp {
    private String entNum;
    private String entName;
    private String permItemId;
    private String permItemName;

    public AdmGrpFunperm() {
    }

    /** appNum、permItemNum 不保存 */
    public AdmGrpFunperm(Long id, Long adminGroupId, String adminGroupNum, String adminGroupName, String appId, String appNum, String appName,
            String entNum, String entName, String permItemId, String permItemNum, String permItemName) {
        super(id, adminGroupId, adminGroupNum, adminGroupName, appId, appNum, appName);
        this.entNum = entNum;
        this.entName = entName;
        this.permItemId = permItemId;
        this.permItemName = permItemName;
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

    /** 权限项编码：无人读取，不保存 */
    public void setPermItemNum(String permItemNum) {
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof rather than getClass, so a subclass instance may equal an AdmGrpFunperm;
        // an AdmGrpApp still fails the check, and AdmGrpApp.equals rejects a Funperm, so both
        // directions agree.
        if (!(o instanceof AdmGrpFunperm)) {
            return false;
        }
        AdmGrpFunperm other = (AdmGrpFunperm) o;
        return Objects.equals(getAppId(), other.getAppId()) && Objects.equals(entNum, other.entNum) && Objects.equals(permItemId, other.permItemId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so (app1, ent1, item1) held by two
        // different groups gives equal objects with equal hashes.
        return Objects.hash(getAppId(), entNum, permItemId);
    }
}
