package kd.bos.permission.cache.model;

/**
 * 用户基本信息
 */
public class User {

    private Long fid;
    private String fnumber;
    private String fname;
    private String fenable;

    public Long getFid() { return fid; }
    public void setFid(Long fid) { this.fid = fid; }
    public String getFnumber() { return fnumber; }
    public void setFnumber(String fnumber) { this.fnumber = fnumber; }
    public String getFname() { return fname; }
    public void setFname(String fname) { this.fname = fname; }
    public String getFenable() { return fenable; }
    public void setFenable(String fenable) { this.fenable = fenable; }
}
