/*
 * Mutable pair of group id and long number, both null until set; the id is a boxed Long and may
 * stay null.
 */
package kd.bos.permission.model.perm;

/**
 * 管理员分组基本信息
 */
public class AdmGroup {

    private Long id;
    private String longNum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLongNum() {
        return longNum;
    }

    public void setLongNum(String longNum) {
        this.longNum = longNum;
    }
}
