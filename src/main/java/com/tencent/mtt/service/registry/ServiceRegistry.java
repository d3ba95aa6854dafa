/*
 * A process-wide singleton map from an interface class to its implementation, locked on each
 * access.
 */
package com.tencent.mtt.service.registry;

import java.util.HashMap;
import java.util.Map;

/** Holds one implementation for each service interface. */
public class ServiceRegistry {
    private static ServiceRegistry instance;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    public synchronized <T> void register(Class<T> type, T service) {
        // Registering a type again replaces the earlier service.
        services.put(type, service);
    }

    public synchronized <T> T getService(Class<T> type) {
        // Returns null when nothing is registered for type.
        return type.cast(services.get(type));
    }
}
