package kd.bos.permission.cache.model;

/**
 * 加密方案
 */
public class EncryptionScheme {

    private long pkId;
    private String number;
    private String name;
    private String algorithm;
    private int length;
    private String source;
    private String trustDataKey;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 加密算法，如AES
     */
    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * 密钥长度（位）
     */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public void setTrustDataKey(String trustDataKey) {
        this.trustDataKey = trustDataKey;
    }
}
