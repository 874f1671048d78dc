/*
 * Mutable parameter bag for the save check on an admin group and one assignment. The caller sets
 * the group being saved, the current user's context, the parent group's assignable range and the
 * single app, entity, permission item, org or user being checked. It also sets base data that has
 * already been loaded, keyed by id or number. No field has an initial value, so the int limit
 * reads 0, the booleans read false and every object reads null until set.
 */
package kd.bos.permission.model.perm.req.admin.savecheck;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

/**
 * 管理员分组及其分配数据的保存校验参数
 */
public class SaveCheckAdmGrpReq {

    /** 管理员分组是否已存在 */
    private boolean admGrpFromDB;
    /** 当前管理员分组 */
    private DynamicObject curAdmGrpDyn;
    /** 可创建的最大管理员级别 */
    private int adminLevelLimit;
    /** 当前用户是否管理员 */
    private boolean curUserIsAdmin;
    /** 启用的控制策略id */
    private Long curEnableSchemeId;
    /** 当前用户可操作的管理员分组id */
    private Set<String> canOperAdmGroupIdSet;
    /** 上级分组可分配的范围 */
    private AdmGrpHasPermResp admGrpHasPermResp;
    /** 应用id */
    private String curAppId;
    /** 业务对象标识 */
    private String curEntNum;
    /** 权限项id */
    private String curPermItemId;
    /** 组织id */
    private Long curOrgId;
    /** 待分配的用户id */
    private Long curUserId;
    /** 业务对象，按标识 */
    private Map<Object, DynamicObject> entDynMap;
    /** 权限项，按id */
    private Map<Object, DynamicObject> permitemDynMap;
    /** 组织，按id */
    private Map<Object, DynamicObject> orgDynMap;
    /** 用户，按id */
    private Map<Object, DynamicObject> userDynMap;
    /** 分组已有的附加用户，按分组编码 */
    private Map<String, Set<Long>> orgAddUserAssignedMap;

    public boolean isAdmGrpFromDB() {
        return admGrpFromDB;
    }

    public void setAdmGrpFromDB(boolean admGrpFromDB) {
        this.admGrpFromDB = admGrpFromDB;
    }

    public DynamicObject getCurAdmGrpDyn() {
        return curAdmGrpDyn;
    }

    public void setCurAdmGrpDyn(DynamicObject curAdmGrpDyn) {
        this.curAdmGrpDyn = curAdmGrpDyn;
    }

    /**
     * Primitive int, so an unset limit reads as 0 rather than null.
     */
    public int getAdminLevelLimit() {
        return adminLevelLimit;
    }

    public void setAdminLevelLimit(int adminLevelLimit) {
        this.adminLevelLimit = adminLevelLimit;
    }

    public boolean isCurUserIsAdmin() {
        return curUserIsAdmin;
    }

    public void setCurUserIsAdmin(boolean curUserIsAdmin) {
        this.curUserIsAdmin = curUserIsAdmin;
    }

    /**
     * Boxed Long, so null when unset.
     */
    public Long getCurEnableSchemeId() {
        return curEnableSchemeId;
    }

    public void setCurEnableSchemeId(Long curEnableSchemeId) {
        this.curEnableSchemeId = curEnableSchemeId;
    }

    public Set<String> getCanOperAdmGroupIdSet() {
        return canOperAdmGroupIdSet;
    }

    public void setCanOperAdmGroupIdSet(Set<String> canOperAdmGroupIdSet) {
        this.canOperAdmGroupIdSet = canOperAdmGroupIdSet;
    }

    /**
     * In the parent range, each area is either flagged as all or listed in its set; see
     * AdmGrpHasPermResp for the pairing.
     */
    public AdmGrpHasPermResp getAdmGrpHasPermResp() {
        return admGrpHasPermResp;
    }

    public void setAdmGrpHasPermResp(AdmGrpHasPermResp admGrpHasPermResp) {
        this.admGrpHasPermResp = admGrpHasPermResp;
    }

    public String getCurAppId() {
        return curAppId;
    }

    public void setCurAppId(String curAppId) {
        this.curAppId = curAppId;
    }

    public String getCurEntNum() {
        return curEntNum;
    }

    public void setCurEntNum(String curEntNum) {
        this.curEntNum = curEntNum;
    }

    public String getCurPermItemId() {
        return curPermItemId;
    }

    public void setCurPermItemId(String curPermItemId) {
        this.curPermItemId = curPermItemId;
    }

    /**
     * Boxed, like curUserId, so an id that was never set reads null.
     */
    public Long getCurOrgId() {
        return curOrgId;
    }

    public void setCurOrgId(Long curOrgId) {
        this.curOrgId = curOrgId;
    }

    public Long getCurUserId() {
        return curUserId;
    }

    public void setCurUserId(Long curUserId) {
        this.curUserId = curUserId;
    }

    /**
     * Keys are Object, so a lookup must use the same runtime type the map was filled with. A
     * String entity number will not match a key of another type.
     */
    public Map<Object, DynamicObject> getEntDynMap() {
        return entDynMap;
    }

    public void setEntDynMap(Map<Object, DynamicObject> entDynMap) {
        this.entDynMap = entDynMap;
    }

    public Map<Object, DynamicObject> getPermitemDynMap() {
        return permitemDynMap;
    }

    public void setPermitemDynMap(Map<Object, DynamicObject> permitemDynMap) {
        this.permitemDynMap = permitemDynMap;
    }

    public Map<Object, DynamicObject> getOrgDynMap() {
        return orgDynMap;
    }

    public void setOrgDynMap(Map<Object, DynamicObject> orgDynMap) {
        this.orgDynMap = orgDynMap;
    }

    public Map<Object, DynamicObject> getUserDynMap() {
        return userDynMap;
    }

    public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
        this.userDynMap = userDynMap;
    }

    /**
     * Keyed by group number (a String), not by the Long ids used elsewhere in this class. Each
     * value is the set of user ids already attached.
     */
    public Map<String, Set<Long>> getOrgAddUserAssignedMap() {
        return orgAddUserAssignedMap;
    }

    public void setOrgAddUserAssignedMap(Map<String, Set<Long>> orgAddUserAssignedMap) {
        this.orgAddUserAssignedMap = orgAddUserAssignedMap;
    }
}
