/*
 * Holds a SyncResource together with an operation id, one of the OFFLINE_POST, OFFLINE_PUT or
 * OFFLINE_DELETE codes, and the SyncPolicy to apply; nothing in the class changes the values after
 * construction.
 */
package oracle.cloud.mobile.sync.internal;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * Describes an offline operation on a resource.
 */
public final class OfflineOperation {
    /**
     * These codes are stored in the operation field; the constructor does not check that a value
     * is one of them.
     */
    public static final int OFFLINE_POST = 1;
    public static final int OFFLINE_PUT = 2;
    public static final int OFFLINE_DELETE = 3;

    private SyncResource targetObject;
    private long operationId;
    private int operation;
    private SyncPolicy syncPolicy;

    public OfflineOperation(SyncResource targetObject, long operationId, int operation, SyncPolicy syncPolicy) {
        this.targetObject = targetObject;
        this.operationId = operationId;
        this.operation = operation;
        this.syncPolicy = syncPolicy;
    }

    public SyncResource getTargetObject() {
        return targetObject;
    }

    public long getOperationId() {
        return operationId;
    }

    public int getOperation() {
        return operation;
    }

    public SyncPolicy getPolicy() {
        return syncPolicy;
    }
}
