/*
 * Range an admin group may pass down, in four areas: app, business unit, org and function
 * permission. Each area pairs an all flag with a set of concrete assignments. Callers fill it
 * through setters, and SaveCheckAdmGrpReq carries one. Nothing has an initial value: the flags
 * start false and the sets start null, so a reader that finds a flag false must still handle a
 * null set.
 */
package kd.bos.permission.model.perm.resp.admin;

import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;

/**
 * 管理员分组拥有（可向下分配）的范围：全部，或所列数据
 */
public class AdmGrpHasPermResp {

    /** 全部应用 */
    private boolean hasAllApp;
    /** 应用 */
    private Set<AdmGrpApp> appSet;
    /** 全部业务单元 */
    private boolean hasAllBizUnit;
    /** 业务单元 */
    private Set<AdmGrpBizUnit> bizUnitSet;
    /** 全部行政组织 */
    private boolean hasAllOrg;
    /** 行政组织 */
    private Set<AdmGrpOrg> orgSet;
    /** 全部功能权限 */
    private boolean hasAllFunperm;
    /** 功能权限 */
    private Set<AdmGrpFunperm> funpermSet;

    /**
     * Each flag and its set are independent fields. Setting the flag never clears the set, and
     * this class never consults a set when its flag is true.
     */
    public boolean isHasAllApp() {
        return hasAllApp;
    }

    public void setHasAllApp(boolean hasAllApp) {
        this.hasAllApp = hasAllApp;
    }

    public Set<AdmGrpApp> getAppSet() {
        return appSet;
    }

    public void setAppSet(Set<AdmGrpApp> appSet) {
        this.appSet = appSet;
    }

    public boolean isHasAllBizUnit() {
        return hasAllBizUnit;
    }

    public void setHasAllBizUnit(boolean hasAllBizUnit) {
        this.hasAllBizUnit = hasAllBizUnit;
    }

    public Set<AdmGrpBizUnit> getBizUnitSet() {
        return bizUnitSet;
    }

    public void setBizUnitSet(Set<AdmGrpBizUnit> bizUnitSet) {
        this.bizUnitSet = bizUnitSet;
    }

    public boolean isHasAllOrg() {
        return hasAllOrg;
    }

    public void setHasAllOrg(boolean hasAllOrg) {
        this.hasAllOrg = hasAllOrg;
    }

    public Set<AdmGrpOrg> getOrgSet() {
        return orgSet;
    }

    public void setOrgSet(Set<AdmGrpOrg> orgSet) {
        this.orgSet = orgSet;
    }

    public boolean isHasAllFunperm() {
        return hasAllFunperm;
    }

    public void setHasAllFunperm(boolean hasAllFunperm) {
        this.hasAllFunperm = hasAllFunperm;
    }

    public Set<AdmGrpFunperm> getFunpermSet() {
        return funpermSet;
    }

    public void setFunpermSet(Set<AdmGrpFunperm> funpermSet) {
        this.funpermSet = funpermSet;
    }
}
