/*
 * Base query parameter holding the admin group ids. The app, business unit, function permission
 * and org query requests inherit it without adding members.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/**
 * 按管理员分组查询分配数据的参数
 */
public class GetAdmGrpReq {

    /** 管理员分组id */
    private Set<Long> adminGroupIdSet;

    public Set<Long> getAdminGroupIdSet() {
        return adminGroupIdSet;
    }

    public void setAdminGroupIdSet(Set<Long> adminGroupIdSet) {
        this.adminGroupIdSet = adminGroupIdSet;
    }
}
