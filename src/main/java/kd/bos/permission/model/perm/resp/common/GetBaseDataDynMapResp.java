/*
 * Base data loaded in batches, returned as five maps, one for each kind in GetBaseDataDynMapReq.
 * Keys are Object, so one map type fits both Long ids and String entity numbers. All maps are null
 * until set.
 */
package kd.bos.permission.model.perm.resp.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量取得的基础资料，按请求中的id
 */
public class GetBaseDataDynMapResp {

    /** 管理员分组 */
    private Map<Object, DynamicObject> admGrpDynMap;
    /** 业务对象 */
    private Map<Object, DynamicObject> entDynMap;
    /** 权限项 */
    private Map<Object, DynamicObject> permItemDynMap;
    /** 组织 */
    private Map<Object, DynamicObject> orgDynMap;
    /** 用户 */
    private Map<Object, DynamicObject> userDynMap;

    /**
     * A lookup must use a key of the same runtime type the map was filled with. A Long 5 and an
     * Integer 5 are different keys, so get returns null on a mismatch.
     */
    public Map<Object, DynamicObject> getAdmGrpDynMap() {
        return admGrpDynMap;
    }

    public void setAdmGrpDynMap(Map<Object, DynamicObject> admGrpDynMap) {
        this.admGrpDynMap = admGrpDynMap;
    }

    public Map<Object, DynamicObject> getEntDynMap() {
        return entDynMap;
    }

    public void setEntDynMap(Map<Object, DynamicObject> entDynMap) {
        this.entDynMap = entDynMap;
    }

    public Map<Object, DynamicObject> getPermItemDynMap() {
        return permItemDynMap;
    }

    public void setPermItemDynMap(Map<Object, DynamicObject> permItemDynMap) {
        this.permItemDynMap = permItemDynMap;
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
}
