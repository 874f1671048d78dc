/*
 * Before-save check result. It starts as passed, with no message and an empty failure map.
 */
package kd.bos.permission.model.perm.resp.bat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存前校验结果：是否通过、提示，及按编码的失败原因
 */
public class PermCheckResp {

    private boolean pass = true;
    private String resMsg;
    /**
     * There is no setter, so callers add entries to the map returned by the getter. LinkedHashMap
     * keeps numbers in the order they were first added.
     */
    private Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>();

    public boolean isPass() { return pass; }
    public void setPass(boolean pass) { this.pass = pass; }
    public String getResMsg() { return resMsg; }
    public void setResMsg(String resMsg) { this.resMsg = resMsg; }
    public Map<String, List<String>> getNumFailedErrorMap() { return numFailedErrorMap; }
}
