/*
 * Process-wide map from string keys to objects. resolve caches one service per class under
 * "TypeKey_" plus the class name, created on first request by the installed ServiceFactory. The
 * instance is created by the holder class on the first getInstance call.
 */
package de.elbetec.libs.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Global key value storage
 * - Global access
 * - services created on demand by the service factory
 */
public class Registry {


    private final Map<String, Object> items;

    public ServiceFactory serviceFactory;


    private Registry() {
        items = new HashMap();
    }

    public Object getEntry(String key) {
        if (items.containsKey(key)) {
            return items.get(key);
        }
        return null;
    }

    public static Registry getInstance() {
        return Registry.InstanceHolder.instance;
    }

    public void setEntry(String key, Object value) {
        items.put(key, value);
    }

    public void removeEntry(String key) {
        items.remove(key);
    }

    public <T> T resolve(Class<T> clz) {
        String key = "TypeKey_" + clz.getName();

        Object entry = getEntry(key);
        // Fast path without the lock; a stored value of another type counts as missing.
        if (clz.isInstance(entry)) {
            return (T) entry;
        }
        if (serviceFactory != null) {
            // Checks again under the lock, so that two threads resolving the same class at once
            // make only one createService call.
            synchronized (this) {
                entry = getEntry(key);
                if (clz.isInstance(entry)) {
                    return (T) entry;
                }
                entry = serviceFactory.createService(clz);
                if (entry != null) {
                    setEntry(key, entry);
                    return (T) entry;
                }

                // A factory returning null makes resolve throw, whereas no factory at all makes it
                // return null.
                throw new RuntimeException("service " + clz.getName() + " cannot be initialized");
            }
        } else {
            return null;
        }
    }

    public interface ServiceFactory {
        <T> T createService(Class<T> clz);
    }

    public static class InstanceHolder {
        public static final Registry instance = new Registry();

        private InstanceHolder() {
        }
    }
}
