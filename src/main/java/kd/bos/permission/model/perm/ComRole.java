/*
 * Mutable role record; system starts as FALSE while enable starts as null, so isEnable returns
 * null until setEnable is called.
 */
package kd.bos.permission.model.perm;

/**
 * 通用角色基本信息
 */
public class ComRole {

    private String id;
    private String number;
    private String name;
    private Boolean enable;
    private Boolean system = Boolean.FALSE;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * Returns a boxed Boolean; unboxing it in a condition throws NullPointerException while it is
     * still null.
     */
    public Boolean isEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = enable; }
    public Boolean isSystem() { return system; }
    public void setSystem(Boolean system) { this.system = system; }
}
