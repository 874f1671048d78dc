package kd.bos.permission.cache.helper;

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
        Set<String> entNumSet = new LinkedHashSet<>(16);
        for (String entityNum : entityNums) {
            if (null != entityNum && !entityNum.trim().isEmpty()) {
                entNumSet.add(entityNum.trim());
            }
        }
        return entNumSet;
    }
}
