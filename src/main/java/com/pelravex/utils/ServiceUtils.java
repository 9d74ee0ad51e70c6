/*
 * Keeps one static, process-wide map from name to service object; registering an existing name
 * replaces its service, and an unknown name gives null.
 */
package com.pelravex.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services registered and looked up by name.
 */
public class ServiceUtils {

    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    public static void registerService(String name, Object service) {
        services.put(name, service);
    }

    public static Object getService(String name) {
        return services.get(name);
    }
}
