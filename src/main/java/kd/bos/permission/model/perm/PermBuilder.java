/*
 * Wraps one instance taken from the supplier and applies each setter at once; build returns that
 * same instance, so later with calls still change it.
 */
package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 请求对象构建器
 */
public class PermBuilder<T> {

    private final T target;

    private PermBuilder(T target) {
        this.target = target;
    }

    public static <T> PermBuilder<T> of(Supplier<T> constructor) {
        return new PermBuilder<>(constructor.get());
    }

    /**
     * For example of(AdmGroup::new).with(AdmGroup::setId, 1L).build() yields an AdmGroup whose id
     * is 1.
     */
    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setter.accept(target, value);
        return this;
    }

    public T build() {
        return target;
    }
}
