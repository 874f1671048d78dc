/*
 * Mutable pair of dimension id and number, both null until set, compared by identity only.
 */
package kd.bos.permission.model.perm;

/**
 * 维度对象：维度类型（实体编码）下的一条数据
 */
public class Dim {

    private Long dimId;
    private String dimNumber;

    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public String getDimNumber() { return dimNumber; }
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
}
