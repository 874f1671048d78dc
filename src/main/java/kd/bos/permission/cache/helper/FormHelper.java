/*
 * Copies entity numbers into an insertion-ordered set, dropping duplicates; a null array throws.
 */
package kd.bos.permission.cache.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 表单相关
 */
public class FormHelper {

    /**
     * 删除时忽略关联数据检查的实体编码集合
     */
    public static Set<String> getIgnoreRefEntNumSet(String[] entityNums) {
        return new LinkedHashSet<>(Arrays.asList(entityNums));
    }
}
