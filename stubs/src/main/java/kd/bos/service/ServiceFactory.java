/*
 * Stand-in for the host platform: finds a service implementation by name, from the resource
 * service-registry.properties (name = implementation class).
 */
package kd.bos.service;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, ServiceFactory::create);
    }

    private static Object create(String name) {
        try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream("service-registry.properties")) {
            Properties registry = new Properties();
            if (in != null) {
                registry.load(in);
            }
            String className = registry.getProperty(name);
            if (className == null) {
                throw new KDBizException("unknown service: " + name);
            }
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("cannot create service " + name + ": " + e);
        }
    }
}
