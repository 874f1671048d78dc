/*
 * Result carrier whose success depends only on code: ok leaves the default 0 and sets data, fail
 * sets code 1 and a message.
 */
package kd.bos.permission.model;

/**
 * 权限服务结果：code 为 0 表示成功
 */
public class PermResult {

    private int code;
    private String msg;
    private Object data;

    public static PermResult ok() {
        return ok(null);
    }

    public static PermResult ok(Object data) {
        PermResult result = new PermResult();
        result.setData(data);
        return result;
    }

    public static PermResult fail(String msg) {
        PermResult result = new PermResult();
        result.setCode(1);
        result.setMsg(msg);
        return result;
    }

    public boolean isOk() {
        // Looks only at code, so a code-0 result that carries a message still counts as success,
        // and any other code set through setCode counts as failure.
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
