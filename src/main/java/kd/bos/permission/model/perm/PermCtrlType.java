package kd.bos.permission.model.perm;

/**
 * 权限控制类型：维度大类（编码）及其对应的业务对象
 */
public class PermCtrlType {

    private String id;
    private String number;
    private String name;
    private String entityNum;
    private Boolean sysTreeFilter;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public Boolean getSysTreeFilter() { return sysTreeFilter; }
    public void setSysTreeFilter(Boolean sysTreeFilter) { this.sysTreeFilter = sysTreeFilter; }
}
