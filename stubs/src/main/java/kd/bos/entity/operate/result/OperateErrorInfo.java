/* Stand-in for the host platform: one error of an operation, on one row. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() { return pkValue; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
