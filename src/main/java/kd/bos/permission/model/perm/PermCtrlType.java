/*
 * Mutable pair of control type number and entity number, both null until set, compared by identity
 * only.
 */
package kd.bos.permission.model.perm;

/**
 * 权限控制类型：维度大类（编码）及其对应的业务对象
 */
public class PermCtrlType {

    private String number;
    private String entityNum;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
}
