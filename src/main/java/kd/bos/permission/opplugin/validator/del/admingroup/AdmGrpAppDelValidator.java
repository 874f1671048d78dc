/*
 * Delete check for one app assignment of an admin group: passes the request's current app
 * assignment to AdmGrpDelCheckHelper.check and returns its result unchanged.
 */
package kd.bos.permission.opplugin.validator.del.admingroup;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.admin.delcheck.DelCheckAdmGrpReq;

/**
 * 管理员分组-应用删除校验
 */
public class AdmGrpAppDelValidator {

    /**
     * 能否删除一条应用分配：管理员、启用策略下、可保存权限的分组
     */
    public static PermResult check(DelCheckAdmGrpReq req) {
        return AdmGrpDelCheckHelper.check(req, req.getCurAdmGrpApp());
    }
}
