/*
 * Plain bean carrying a user's fid and fnumber, with no logic beyond its accessors.
 */
package kd.bos.permission.cache.model;

/**
 * 用户基本信息
 */
public class User {

    private Long fid;
    private String fnumber;

    public Long getFid() { return fid; }
    public void setFid(Long fid) { this.fid = fid; }
    public String getFnumber() { return fnumber; }
    public void setFnumber(String fnumber) { this.fnumber = fnumber; }
}
