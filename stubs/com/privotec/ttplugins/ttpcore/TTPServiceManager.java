// Stand-in for the SDK core (the program that loads these plug-ins, not in this repo): the service map it hands to each service.
package com.privotec.ttplugins.ttpcore;

import java.util.HashMap;
import java.util.Map;

public class TTPServiceManager {
    public static class ServiceMap {
        private final Map<Class<?>, Object> services = new HashMap<>();

        public <T> void putService(Class<T> type, T service) {
            services.put(type, service);
        }

        public <T> T getService(Class<T> type) {
            return type.cast(services.get(type));
        }
    }
}
