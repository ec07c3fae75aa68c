/*
 * Publish-subscribe registry keyed by notification name: listeners register per name, and
 * subclasses call notifyModelFetched or notifyModelFetchFailed to pass a result to every listener
 * of that name. The listener map is the only state; the class fetches nothing itself.
 */
package com.sollavo.core.clients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);
        void onModelFetchFailed(String notificationName, Throwable error);
    }

    /* Fields: */
    private final HashMap<String, List<ModelsListener>> _listeners = new HashMap<>();

    /* Methods: */

    public void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> listeners = _listeners.get(notificationName);
        if (listeners == null) {
            listeners = new ArrayList<>();
            _listeners.put(notificationName, listeners);
        }
        // A listener appears at most once per name, so registering it again does nothing.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> listeners = _listeners.get(notificationName);
        if (listeners != null) {
            // The emptied list stays in the map, which is why hasListeners checks isEmpty as well
            // as null.
            listeners.remove(listener);
        }
    }

    protected boolean hasListeners(String notificationName) {
        List<ModelsListener> listeners = _listeners.get(notificationName);
        return listeners != null && !listeners.isEmpty();
    }

    protected void notifyModelFetched(String notificationName, Object model) {
        List<ModelsListener> listeners = _listeners.get(notificationName);
        if (listeners != null) {
            // Iterating over a copy lets a listener unregister or register from inside its
            // callback without a ConcurrentModificationException; such changes apply from the next
            // notification on.
            for (ModelsListener listener : new ArrayList<>(listeners)) {
                listener.onModelFetched(notificationName, model);
            }
        }
    }

    protected void notifyModelFetchFailed(String notificationName, Throwable error) {
        List<ModelsListener> listeners = _listeners.get(notificationName);
        if (listeners != null) {
            for (ModelsListener listener : new ArrayList<>(listeners)) {
                listener.onModelFetchFailed(notificationName, error);
            }
        }
    }
}
