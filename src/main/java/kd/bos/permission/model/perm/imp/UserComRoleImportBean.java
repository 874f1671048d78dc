/*
 * Mutable row of user, role and dimension import data, with every field null until set. The
 * setters for the control type code and the include-sub flag accept a value but keep nothing, so
 * neither can be read back.
 */
package kd.bos.permission.model.perm.imp;

import java.util.Date;

/**
 * 用户-通用角色-维度 导入数据；number 为业务唯一键，校验结果按它回写
 */
public class UserComRoleImportBean {

    private String number;
    private String userNumber;
    private String roleNum;
    private String dimType;
    private String dimNum;
    /**
     * startTime and endTime keep the given Date references, and nothing here checks that start
     * comes before end.
     */
    private Date startTime;
    private Date endTime;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getUserNumber() { return userNumber; }
    public void setUserNumber(String userNumber) { this.userNumber = userNumber; }
    public String getRoleNum() { return roleNum; }
    public void setRoleNum(String roleNum) { this.roleNum = roleNum; }
    /** 权限控制类型编码：无人读取，不保存 */
    public void setDimTypeBig(String dimTypeBig) { }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }
    /** 是否含下级：无人读取，不保存 */
    public void setIncludeSub(Boolean includeSub) { }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
}
