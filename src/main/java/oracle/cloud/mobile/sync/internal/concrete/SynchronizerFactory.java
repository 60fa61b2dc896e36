package oracle.cloud.mobile.sync.internal.concrete;

import oracle.cloud.mobile.sync.internal.Synchronizer;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;

/**
 * Static access point to the synchronizer held by SynchronizerWorkerManager.
 */
public class SynchronizerFactory {

    /**
     * Return the {@link Synchronizer} held by the worker manager.
     *
     * @return the synchronizer worker
     */
    public synchronized static Synchronizer getSynchronizer() {
        return SynchronizerWorkerManager.getManager().getSynchronizerWorker();
    }
}
