/*
 * Represents one user role assignment row and compares lists of such rows before and after a save.
 * equals and hashCode use the same seven fields, user, role, dimension type and id, include-sub
 * flag and start and end times, leaving out row id and user number and name, so a reloaded row
 * matches its earlier copy even with a new id. The static comparison is generic and takes any row
 * type.
 */
package kd.bos.permission.cache.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.permission.cache.util.ListUtil;

/**
 * 用户角色分配（t_perm_userrole 的一行）：用户在某维度下持有某角色
 */
public class PermUserRole {

    private String fid;
    private Long fuserid;
    private String fusernumber;
    private String fusername;
    private String froleid;
    private String fdimtype;
    private Long forgid;
    /**
     * Boxed so it can be null when unset; OrgUserHelper sets it to true or false for every row it
     * reads.
     */
    private Boolean fisincludesuborg;
    private Date fstarttime;
    private Date fendtime;

    /**
     * 比较保存前后的分配：add 为只在保存后存在的行，del 为只在保存前存在的行；
     * 同一用户、角色、维度的是否含下级或起止时间改变时，旧行记入 del，新行记入 add（用户组的分配 UgRoleDim 同样比较）
     */
    public static <T> Map<String, Object> logCompareMutiThread(List<T> pre, List<T> after) {
        Map<String, Object> diffMap = new HashMap<>(4);
        // The returned map holds exactly the two keys add and del, each filled by
        // ListUtil.removeAll.
        diffMap.put("add", ListUtil.removeAll(after, pre));
        diffMap.put("del", ListUtil.removeAll(pre, after));
        return diffMap;
    }

    /**
     * 同一分配：用户、角色、维度、是否含下级与起止时间都相同（不比较行ID和名称）
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so a null argument returns false without a separate check.
        if (!(o instanceof PermUserRole)) {
            return false;
        }
        PermUserRole r = (PermUserRole) o;
        // Objects.equals treats two nulls as equal, so rows without an end time still match.
        // Example: same user 7, role R, org 100 but a changed end time gives unequal rows.
        return Objects.equals(fuserid, r.fuserid) && Objects.equals(froleid, r.froleid)
                && Objects.equals(fdimtype, r.fdimtype) && Objects.equals(forgid, r.forgid)
                && Objects.equals(fisincludesuborg, r.fisincludesuborg)
                && Objects.equals(fstarttime, r.fstarttime) && Objects.equals(fendtime, r.fendtime);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal rows hash alike in hash sets and
        // maps.
        return Objects.hash(fuserid, froleid, fdimtype, forgid, fisincludesuborg, fstarttime, fendtime);
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public String getFusernumber() {
        return fusernumber;
    }

    public void setFusernumber(String fusernumber) {
        this.fusernumber = fusernumber;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public String getFroleid() {
        return froleid;
    }

    public void setFroleid(String froleid) {
        this.froleid = froleid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Boolean getFisincludesuborg() {
        return fisincludesuborg;
    }

    public void setFisincludesuborg(Boolean fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
