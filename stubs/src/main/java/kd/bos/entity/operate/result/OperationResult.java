/* Stand-in for the host platform: the outcome of one operation call. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final Map<String, String> customData = new HashMap<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public Map<String, String> getCustomData() { return customData; }
    public Map<Object, String> getBillNos() { return billNos; }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }
}
