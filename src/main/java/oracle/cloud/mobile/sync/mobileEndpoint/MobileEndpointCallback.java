package oracle.cloud.mobile.sync.mobileEndpoint;

/**
 * A success can still carry a null resource, as when deleting an object never synced.
 */
public interface MobileEndpointCallback
{
    /**
     * A successful call has Exception as null, and MobileResource will be available
     */
    void onComplete(Exception ex, MobileResource mobileResource);
}
