/*
 * Represents one row of a user group's role assignment as a mutable bean with one getter and
 * setter per column. Equality and hashing cover the assignment's content but not its row ID, so
 * rows read before and after a save can be matched by content alone. The static comparison method
 * hands both lists on to PermUserRole.
 */
package kd.bos.permission.cache.model;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 用户组角色分配（t_perm_usrgrprole 的一行）：用户组在某维度下持有某角色
 */
public class UgRoleDim {

    /**
     * Row ID. It is left out of equals and hashCode, so the same assignment reloaded under a new
     * ID still compares equal.
     */
    private Long id;
    private Long usrGrpId;
    private String roleId;
    private String dimType;
    private Long dimId;
    /**
     * Nullable. Two nulls count as equal in equals.
     */
    private Boolean includeSub;
    private Date startTime;
    private Date endTime;

    /**
     * 比较保存前后的分配：add 为只在保存后存在的行，del 为只在保存前存在的行；
     * 同一用户组、角色、维度的是否含下级或起止时间改变时，旧行记入 del，新行记入 add
     */
    public static Map<String, Object> logCompareMutiThread(List<UgRoleDim> pre, List<UgRoleDim> after) {
        // Passes both lists unchanged to PermUserRole and returns its map.
        return PermUserRole.logCompareMutiThread(pre, after);
    }

    /**
     * 同一分配：用户组、角色、维度、是否含下级与起止时间都相同（不比较行ID）
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UgRoleDim)) {
            return false;
        }
        UgRoleDim r = (UgRoleDim) o;
        // Each of the seven fields goes through Objects.equals. A field that is null on both sides
        // matches, while a null on only one side does not.
        return Objects.equals(usrGrpId, r.usrGrpId) && Objects.equals(roleId, r.roleId)
                && Objects.equals(dimType, r.dimType) && Objects.equals(dimId, r.dimId)
                && Objects.equals(includeSub, r.includeSub)
                && Objects.equals(startTime, r.startTime) && Objects.equals(endTime, r.endTime);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal assignments give equal hashes,
     * as HashSet and HashMap lookups need.
     */
    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId, roleId, dimType, dimId, includeSub, startTime, endTime);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
