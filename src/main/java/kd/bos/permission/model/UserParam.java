/*
 * Mutable request-and-response holder: the caller fills id and dataMap, and the processing side
 * reports back through success and msg, which start as false and null. dataMap is kept as the
 * given reference.
 */
package kd.bos.permission.model;

import java.util.Map;

/**
 * 人员新增或更新参数：请求的人员数据，及返回的人员ID、是否成功和提示信息
 */
public class UserParam {

    /**
     * 人员ID，0 表示新人员
     */
    private long id;

    private Map<String, Object> dataMap;

    private boolean success;

    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
