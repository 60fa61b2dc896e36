package oracle.cloud.mobile.sync.internal.rest;

import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.utils.Constants;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndpointResult;

/**
 * The {@link RestMethodResult} object contains the result of a REST method.
 */
public final class RestMethodResult {
    /**
     * Results built from an Exception use -1 here.
     */
    private int mStatusCode;
    private Exception mException;
    private String mErrorMessage;
    private SyncResource mResource;
    private String mResponseString;
    /**
     * This is set only through its setter; no constructor fills it.
     */
    private MobileEndpointResult mobileEndpointResult;
    /**
     * This defaults to false until setNewLocalEntry is called.
     */
    private boolean newLocalEntry;

    /**
     * Construct an instance of the {@link RestMethodResult}.
     *
     * @param statusCode
     *              The HTTP status
     * @param resource
     *              A {@link SyncResource} related to the result (may be null)
     */
    public RestMethodResult(int statusCode, SyncResource resource) {
        // resource is typed SyncResource, so this resolves to the private four-argument
        // constructor without a cast.
        this(statusCode, null, null, resource);
    }

    /**
     * Construct an instance of the {@link RestMethodResult}.
     *
     * @param statusCode
     *              The HTTP status
     * @param errorMessage
     *              The error message associated with the request
     */
    public RestMethodResult(int statusCode, String errorMessage) {
        // The cast is needed because a bare null would match both four-argument constructors,
        // the SyncResource one and the MobileResource one.
        this(statusCode, null, errorMessage, (SyncResource)null);
    }

    /**
     * Construct an instance of the {@link RestMethodResult}.
     *
     * @param exception
     *              The exception causing the result
     */
    public RestMethodResult(Exception exception) {
        // exception must not be null, since its toString becomes the error message.
        this(Constants.REQUEST_FAILED, exception, exception.toString(), (SyncResource)null);
    }

    private RestMethodResult(int statusCode, Exception exception, String errorMessage, SyncResource resource) {
        mStatusCode = statusCode;
        mException = exception;
        mErrorMessage = errorMessage;
        mResource = resource;
    }

    
    public RestMethodResult(int statusCode, Exception exception, String errorMessage, MobileResource resource) {
        mStatusCode = statusCode;
        mException = exception;
        mErrorMessage = errorMessage;
    }
    
    
    /**
     * Construct an instance of the {@link RestMethodResult}.
     *
     * @param responseString
     *              The response string
     * @param statusCode
     *              The HTTP status
     */
    public RestMethodResult(String responseString, int statusCode) {
        // Only status and response string come from the arguments.
        this(statusCode, null, null, null, responseString);
    }

    private RestMethodResult(int statusCode, Exception exception, String errorMessage, SyncResource resource, String responseString) {
        mStatusCode = statusCode;
        mException = null;
        mErrorMessage = null;
        mResource = null;
        mResponseString = responseString;
    }

    
    /**
     * Gets an error message for the REST result.
     *
     * @return
     *              The error message for the REST result or null if no error.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Sets an error message for the REST result.
     *
     * @param errorMessage
     *              The error message for the REST result.
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Gets the status code for the REST result.
     *
     * @return
     *              The status code for the REST result.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Sets the status code for the REST result.
     *
     * @param statusCode
     *              The status code for the REST result.
     */
    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Gets the {@link Exception} for the REST result.
     *
     * @return
     *              The {@link Exception} for the REST result
     *              or null if no exception.
     */
    public Exception getException() {
        return mException;
    }

    public String getResponseString() {
    	return mResponseString;
    }
    
    /**
     * Sets the {@link Exception} for the REST result.
     *
     * @param exception
     *              The {@link Exception} for the REST result.
     */
    public void setException(Exception exception) {
        mException = exception;
    }

    public SyncResource getResource() {
        return mResource;
    }

    public void setNewLocalEntry(boolean newLocalEntryValue) {
        newLocalEntry = newLocalEntryValue;
    }

    public boolean isNewLocalEntry() {
        return newLocalEntry;
    }

    public void setResource(SyncResource resource) {
        mResource = resource;
    }

    public void setMobileEndpointResult(MobileEndpointResult endpointResult) {
        mobileEndpointResult = endpointResult;
    }

    public MobileEndpointResult getMobileEndpointResult() {
        return mobileEndpointResult;
    }
}
