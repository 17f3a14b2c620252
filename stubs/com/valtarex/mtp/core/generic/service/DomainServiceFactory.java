/* Stand-in for the MTP platform's data services, kept in memory. */
package com.valtarex.mtp.core.generic.service;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DomainServiceFactory {

    private final Map<String, DomainService> services = new ConcurrentSkipListMap<>();

    /**
     * @return the named collection, made empty on first use
     */
    public DomainService get(String name) {
        return services.computeIfAbsent(name, key -> new DomainService());
    }

    public boolean isAvailable(String name) {
        return services.containsKey(name);
    }

    /** The host's part: serves the collection under a second name too. */
    public void serveAs(String name, String alias) {
        services.put(alias, get(name));
    }

    /** The host's part: every collection by name. */
    public Map<String, DomainService> getServices() {
        return services;
    }
}
