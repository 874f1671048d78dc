/*
 * Small generic helpers that build a HashSet from varargs and subtract one list from another by
 * equals.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 集合工具
 */
public class ListUtil {

    /**
     * 由给定元素组成的集合
     */
    @SafeVarargs
    public static <T> Set<T> newHashSet(T... elems) {
        return new HashSet<>(Arrays.asList(elems));
    }

    /**
     * from 中不在 remove 里（按 equals）的元素，保持原顺序
     */
    public static <T> List<T> removeAll(List<T> from, List<T> remove) {
        List<T> result = new ArrayList<>(from);
        // Removing through a HashSet makes each lookup constant time. Every copy of a removed
        // element goes, and other duplicates stay.
        result.removeAll(new HashSet<>(remove));
        return result;
    }
}
