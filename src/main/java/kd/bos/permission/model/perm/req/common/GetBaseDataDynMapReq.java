/*
 * Request for loading base data in batches. It holds one id set for each kind (admin group, entity
 * number, permission item, org, user), filled through setters. GetBaseDataDynMapResp has one map
 * for each of these five kinds and no map for apps.
 */
package kd.bos.permission.model.perm.req.common;

import java.util.Set;

/**
 * 批量取基础资料的参数
 */
public class GetBaseDataDynMapReq {

    /** 管理员分组id */
    private Set<Long> admGrpIdSet;
    /** 业务对象标识 */
    private Set<String> entNumSet;
    /** 权限项id */
    private Set<String> permItemIdSet;
    /** 组织id */
    private Set<Long> orgIdSet;
    /** 用户id */
    private Set<Long> userIdSet;

    public Set<Long> getAdmGrpIdSet() {
        return admGrpIdSet;
    }

    public void setAdmGrpIdSet(Set<Long> admGrpIdSet) {
        this.admGrpIdSet = admGrpIdSet;
    }

    /** 应用id：无人读取，不保存 */
    public void setAppIdSet(Set<String> appIdSet) {
    }

    /**
     * Entities are keyed by number (String), while the org, user and group sets use Long ids.
     */
    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }
}
