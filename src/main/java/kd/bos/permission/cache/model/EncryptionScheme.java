/*
 * Carries an encryption scheme's number, algorithm and key length in bits; the other setters
 * accept values and discard them, so those values can't be read back.
 */
package kd.bos.permission.cache.model;

/**
 * 加密方案
 */
public class EncryptionScheme {

    private String number;
    private String algorithm;
    /**
     * Stays 0 until setLength is called.
     */
    private int length;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    // 以下取值无人读取，不保存

    public void setPkId(long pkId) {
    }

    public void setName(String name) {
    }

    public void setSource(String source) {
    }

    public void setTrustDataKey(String trustDataKey) {
    }
}
