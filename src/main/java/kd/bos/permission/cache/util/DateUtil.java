/*
 * Parses date text with a pattern the caller gives and turns the checked parse failure into an
 * unchecked exception.
 */
package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 按格式解析日期文本；文本不符合格式时抛出IllegalArgumentException
     */
    public static Date toDate(String text, String pattern) {
        try {
            // Builds a new SimpleDateFormat on each call because instances keep parsing state. The
            // default lenient parsing applies.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
