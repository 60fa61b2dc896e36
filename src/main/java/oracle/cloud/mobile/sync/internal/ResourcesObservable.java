/*
 * Passes resource create, update and delete events to each registered observer in registration
 * order, calling them on the thread that sends the notification.
 */
package oracle.cloud.mobile.sync.internal;

import java.util.concurrent.CopyOnWriteArrayList;

import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.maf.ResourceObserver;

/**
 * Tells every registered {@link ResourceObserver} about created, updated and deleted resources.
 * Observers may be added or removed from any thread while notifications go out.
 */
public class ResourcesObservable {

    /**
     * Each loop walks a snapshot of this list, so an observer added or removed during a
     * notification takes effect from the next one.
     */
    private final CopyOnWriteArrayList<ResourceObserver> observers = new CopyOnWriteArrayList<>();

    public void addObserver(ResourceObserver observer) {
        // An observer already present (by equals) is not added twice, so it hears each event once.
        observers.addIfAbsent(observer);
    }

    public void deleteObserver(ResourceObserver observer) {
        observers.remove(observer);
    }

    public void notifyOnCreate(SyncResource resource) {
        // An exception from one observer leaves the loop, and the observers after it are not told.
        for (ResourceObserver observer : observers) {
            observer.onCreate(resource);
        }
    }

    public void notifyOnUpdate(SyncResource resource) {
        for (ResourceObserver observer : observers) {
            observer.onUpdate(resource);
        }
    }

    public void notifyOnDelete(String resourceUri) {
        for (ResourceObserver observer : observers) {
            observer.onDelete(resourceUri);
        }
    }
}
