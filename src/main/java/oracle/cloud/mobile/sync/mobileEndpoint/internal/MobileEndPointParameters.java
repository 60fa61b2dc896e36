package oracle.cloud.mobile.sync.mobileEndpoint.internal;

import android.net.Uri;

import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.mobileEndpoint.FetchCollectionBuilder;

/**
 * Describes how one mobile object maps to its server endpoint: object name and Java type, resource
 * type, endpoint name and path, and the collection fetch setup.
 */
public class MobileEndPointParameters
{

    private String mobileObjectName;    // name of the mobile object
    private Class mobileObjectType;     // Java Type of the mobile object

    private boolean isFirstPageRequest; // Returned for paginated collections to indicate the first page
    private boolean synchronizingPinnedResources; // indicates if we're looping on the pinned resources

    // Properties that describe the object on the server, or information used to query it
    private ResourceType resourceType;  // type of resource being sync'ed
    private String mobileEndpointName; // endpoint name
    private String mobileEndpointPath;   // the base HTTP path for CRUD operations on this object
    private FetchCollectionBuilder collectionFetch;

    private Uri mobileObjectUri;        // The mobile object URI

    public MobileEndPointParameters(
	    String mobileObjectName,
	    String mobileObjectType)
    {
	super();
	this.mobileObjectName = mobileObjectName;
	// The endpoint name starts out equal to the object name. setMobileEndpointName can replace it
	// later.
	this.mobileEndpointName = this.mobileObjectName;
	try
	{
	    // The type is looked up by fully qualified class name. If no such class exists, the trace
	    // is printed and mobileObjectType stays null.
	    this.mobileObjectType = Class.forName(mobileObjectType);
	} catch (ClassNotFoundException e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Leaves every field null or false. Callers fill it in through the setters.
     */
    public MobileEndPointParameters()
    {
    }

    public void setResourceType(ResourceType resourceType)
    {
	this.resourceType = resourceType;
    }

    public void setMobileObjectName(String mobileObjectName)
    {
	this.mobileObjectName = mobileObjectName;
    }

    public void setMobileObjectType(Class mobileObjectType)
    {
	this.mobileObjectType = mobileObjectType;
    }

    public void setMobileEndpointName(String mobileEndpointName)
    {
	this.mobileEndpointName = mobileEndpointName;
    }

    public void setMobileEndpointPath(String mobileEndpointPath)
    {
	this.mobileEndpointPath = mobileEndpointPath;
    }

    public void setCollectionFetch(FetchCollectionBuilder collectionFetch)
    {
	this.collectionFetch = collectionFetch;
    }

    public Class getMobileObjectType()
    {
	return mobileObjectType;
    }

    public String getMobileObjectName()
    {
	return mobileObjectName;
    }

    public FetchCollectionBuilder getCollectionFetch()
    {
	return collectionFetch;
    }

}
