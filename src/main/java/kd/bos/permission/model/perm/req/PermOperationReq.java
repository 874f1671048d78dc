/*
 * Mutable operation request holding main ids, a nested log request, the pre-change data as a
 * string and custom parameters. Each is null until set and kept as the given reference.
 * setCurAppNum accepts a value and keeps nothing.
 */
package kd.bos.permission.model.perm.req;

import java.util.Map;
import java.util.Set;

/**
 * 权限操作请求：主实体ID、日志请求、操作前数据
 */
public class PermOperationReq {

    private Set<String> mainIdSet;
    private PermLogReq permLogReq;
    /**
     * Held as an unparsed string; this class never reads or converts it.
     */
    private String preDataMapStr;
    private Map<String, Object> customParamMap;

    public Set<String> getMainIdSet() { return mainIdSet; }
    public void setMainIdSet(Set<String> mainIdSet) { this.mainIdSet = mainIdSet; }
    /** 当前应用：无人读取，不保存 */
    public void setCurAppNum(String curAppNum) { }
    public PermLogReq getPermLogReq() { return permLogReq; }
    public void setPermLogReq(PermLogReq permLogReq) { this.permLogReq = permLogReq; }
    public String getPreDataMapStr() { return preDataMapStr; }
    public void setPreDataMapStr(String preDataMapStr) { this.preDataMapStr = preDataMapStr; }
    public Map<String, Object> getCustomParamMap() { return customParamMap; }
    public void setCustomParamMap(Map<String, Object> customParamMap) { this.customParamMap = customParamMap; }
}
