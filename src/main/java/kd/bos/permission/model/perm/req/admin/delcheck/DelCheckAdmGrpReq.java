/*
 * Mutable parameter bag for the delete check on an admin group's assignment data. The caller fills
 * in, through setters, the assignment rows to be removed and the current user's context: the admin
 * flag, the operable group ids and the enabled scheme id. The check then reads them back through
 * the getters. No field has an initial value, so each object field stays null and curUserIsAdmin
 * stays false until set.
 */
package kd.bos.permission.model.perm.req.admin.delcheck;

import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;

/**
 * 管理员分组分配数据的删除校验参数
 */
public class DelCheckAdmGrpReq {

    /** 待删除的应用分配 */
    private AdmGrpApp curAdmGrpApp;
    /** 待删除的业务单元分配 */
    private AdmGrpBizUnit curAdmGrpBizUnit;
    /** 待删除的功能权限分配 */
    private AdmGrpFunperm curAdmGrpFunperm;
    /** 待删除的行政组织分配 */
    private AdmGrpOrg curAdmGrpOrg;
    /** 待删除的附加用户 */
    private AdmGrpOrgAddUser curAdmGrpOrgAddUser;
    /** 当前用户可保存权限的管理员分组id */
    private Set<String> canOperAdmGroupIdSet;
    /** 当前用户是否管理员 */
    private boolean curUserIsAdmin;
    /** 启用的控制策略id */
    private Long curEnableSchemeId;

    public AdmGrpApp getCurAdmGrpApp() {
        return curAdmGrpApp;
    }

    public void setCurAdmGrpApp(AdmGrpApp curAdmGrpApp) {
        this.curAdmGrpApp = curAdmGrpApp;
    }

    public AdmGrpBizUnit getCurAdmGrpBizUnit() {
        return curAdmGrpBizUnit;
    }

    public void setCurAdmGrpBizUnit(AdmGrpBizUnit curAdmGrpBizUnit) {
        this.curAdmGrpBizUnit = curAdmGrpBizUnit;
    }

    public AdmGrpFunperm getCurAdmGrpFunperm() {
        return curAdmGrpFunperm;
    }

    public void setCurAdmGrpFunperm(AdmGrpFunperm curAdmGrpFunperm) {
        this.curAdmGrpFunperm = curAdmGrpFunperm;
    }

    public AdmGrpOrg getCurAdmGrpOrg() {
        return curAdmGrpOrg;
    }

    public void setCurAdmGrpOrg(AdmGrpOrg curAdmGrpOrg) {
        this.curAdmGrpOrg = curAdmGrpOrg;
    }

    public AdmGrpOrgAddUser getCurAdmGrpOrgAddUser() {
        return curAdmGrpOrgAddUser;
    }

    public void setCurAdmGrpOrgAddUser(AdmGrpOrgAddUser curAdmGrpOrgAddUser) {
        this.curAdmGrpOrgAddUser = curAdmGrpOrgAddUser;
    }

    /**
     * Group ids are Strings here, while GetAdmGrpReq holds group ids as Long, so callers comparing
     * the two must convert.
     */
    public Set<String> getCanOperAdmGroupIdSet() {
        return canOperAdmGroupIdSet;
    }

    public void setCanOperAdmGroupIdSet(Set<String> canOperAdmGroupIdSet) {
        this.canOperAdmGroupIdSet = canOperAdmGroupIdSet;
    }

    /**
     * The getter keeps the doubled "Is" of the field name, so JavaBeans tools expose the property
     * as curUserIsAdmin.
     */
    public boolean isCurUserIsAdmin() {
        return curUserIsAdmin;
    }

    public void setCurUserIsAdmin(boolean curUserIsAdmin) {
        this.curUserIsAdmin = curUserIsAdmin;
    }

    /**
     * Boxed Long, so an unset scheme id reads back as null, and unboxing it without a check
     * throws.
     */
    public Long getCurEnableSchemeId() {
        return curEnableSchemeId;
    }

    public void setCurEnableSchemeId(Long curEnableSchemeId) {
        this.curEnableSchemeId = curEnableSchemeId;
    }
}
