/*
 * Compresses text by gzipping its UTF-8 bytes and Base64-encoding the result, and reverses both
 * steps to uncompress. Null and empty strings pass through unchanged in both directions.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串压缩：gzip 后 Base64，便于放入操作参数
 */
public class StrUtil {

    public static String compress(String str) throws IOException {
        if (null == str || str.isEmpty()) {
            return str;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        // The bytes are read only after the try block has closed the gzip stream, because closing
        // writes the final gzip block and trailer. Reading them inside the block would give
        // truncated data.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static String uncompress(String str) throws IOException {
        if (null == str || str.isEmpty()) {
            return str;
        }
        // Text that is not Base64 makes the decoder throw IllegalArgumentException. Base64 whose
        // content is not gzip data makes the stream throw IOException.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
