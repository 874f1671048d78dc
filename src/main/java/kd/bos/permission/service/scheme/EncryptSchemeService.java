/*
 * Generates scheme keys, derives per-version work keys from them, and runs a test encryption,
 * using only JDK crypto classes. Keys move between the methods as Base64 text. getSchemeKey
 * produces the key that getWorkKey takes as its HMAC key. encrypt then applies a derived work key
 * with the scheme's algorithm and reports the outcome as JSON instead of throwing.
 */
package kd.bos.permission.service.scheme;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;

/**
 * 加密方案服务：方案密钥、工作密钥与试加密（JDK加密实现，密钥以Base64文本表示）
 */
public class EncryptSchemeService {

    private static final Log logger = LogFactory.getLog(EncryptSchemeService.class);

    private static final String KDF_ALGORITHM = "HmacSHA256";

    /**
     * One SecureRandom instance is shared by key generation, the random-byte fallback and cipher
     * initialisation.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 新的方案密钥：按方案的算法与长度随机生成；本环境无该算法的密钥生成器或不接受该长度时取该长度的随机字节
     * （能否使用由试加密判定）；算法为空或长度不是正的整字节数时为空串
     */
    public String getSchemeKey(EncryptionScheme scheme) {
        String algorithm = scheme.getAlgorithm();
        int length = scheme.getLength();
        // The length is in bits and must be a positive multiple of 8. For example, 128 becomes 16
        // bytes in the fallback, and 100 is rejected with an empty string.
        if (StringUtils.isBlank(algorithm) || length <= 0 || length % 8 != 0) {
            logger.warn("EncryptSchemeService.getSchemeKey: no key for algorithm {} of length {}, scheme {}", algorithm, length, scheme.getNumber());
            return "";
        }
        byte[] key;
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            generator.init(length, RANDOM);
            key = generator.generateKey().getEncoded();
        } catch (GeneralSecurityException | InvalidParameterException e) {
            key = new byte[length / 8];
            RANDOM.nextBytes(key);
        }
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * 方案某版本的工作密钥：以方案密钥为伪随机密钥，按HKDF-Expand（HMAC-SHA256，信息为“方案ID:版本”）派生，与方案密钥等长
     */
    public String getWorkKey(long schemeId, String version, String schemeKey) throws GeneralSecurityException {
        byte[] prk = Base64.getDecoder().decode(schemeKey);
        // The info string binds the key to one scheme and version. For example, scheme 7 with
        // version "2" gives "7:2", and a null version gives "7:".
        byte[] info = (schemeId + ":" + (null == version ? "" : version)).getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance(KDF_ALGORITHM);
        mac.init(new SecretKeySpec(prk, KDF_ALGORITHM));
        // The output is as long as the scheme key. A 16-byte key takes one 32-byte HMAC-SHA256
        // block and keeps its first 16 bytes; a 64-byte key takes two full blocks.
        byte[] workKey = new byte[prk.length];
        byte[] block = new byte[0];
        // Each round hashes the previous block (empty in the first round), the info and a one-byte
        // counter starting at 1, then copies as much of the result as is still needed.
        for (int done = 0, counter = 1; done < workKey.length; counter++) {
            mac.update(block);
            mac.update(info);
            // The counter is cast to one byte, matching the single-octet counter that HKDF-Expand
            // specifies.
            mac.update((byte) counter);
            block = mac.doFinal();
            int n = Math.min(block.length, workKey.length - done);
            System.arraycopy(block, 0, workKey, done, n);
            done += n;
        }
        return Base64.getEncoder().encodeToString(workKey);
    }

    /**
     * 以工作密钥按算法（本环境该算法的默认变换）加密文本：成功时 {success: true, cipherText}；
     * 本环境不支持该算法或该长度的密钥时 {success: false, message}
     */
    public JSONObject encrypt(String workKey, String algorithm, int keyLength, String plainText) {
        JSONObject result = new JSONObject();
        result.put("algorithm", algorithm);
        result.put("length", keyLength);
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            // The default transformation for the bare algorithm name is used, and the shared
            // random source supplies any IV or padding randomness that the cipher needs.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(workKey), algorithm), RANDOM);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            result.put("success", true);
            result.put("cipherText", Base64.getEncoder().encodeToString(encrypted));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
