/*
 * Passes service lookups by name straight to the platform ServiceFactory.
 */
package kd.bos.permission.factory;

import kd.bos.service.ServiceFactory;

/**
 * 权限服务工厂：按名称取服务实例（名称与实现类登记在 service-registry.properties）
 */
public class PermServiceFactory {

    /**
     * Returns an untyped instance that the caller must cast.
     */
    public static Object getService(String name) {
        return ServiceFactory.getService(name);
    }
}
