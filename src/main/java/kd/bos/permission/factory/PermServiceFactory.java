package kd.bos.permission.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * 权限服务工厂：按名称取服务实例（在权限服务包及其子包中查找同名类）
 */
public class PermServiceFactory {

    private static final String[] PACKAGES = {"kd.bos.permission.service", "kd.bos.permission.service.usrgrp",
            "kd.bos.permission.service.user"};

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, PermServiceFactory::create);
    }

    private static Object create(String name) {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("cannot create service " + name + ": " + e);
            }
        }
        throw new KDBizException("unknown service: " + name);
    }
}
