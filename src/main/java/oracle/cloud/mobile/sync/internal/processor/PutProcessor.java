package oracle.cloud.mobile.sync.internal.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.handlers.AbstractHandler;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

import org.json.JSONException;

/**
 * <h1>PutProcessor</h1>
 * This class provides methods to process resources obtained back from the PUT REST method
 * via the Synchronizer
 * This class is an extension to the AbstractRestProcessor which in turn is an extension of
 * the AbstractProcessor.
 */
public class PutProcessor extends AbstractRestProcessor
{
  private static String TAG = PutProcessor.class.getName().
    substring( PutProcessor.class.getPackage().getName().length() + 1 );

  /**
   * Set only by the constructor that takes a SyncResource.
   */
  private String etag = null;

  /**
   * Class Constructor
   * @param uri
   * The URI on the Synchronizer
   *
   */
  public PutProcessor( Identity identity, SyncResource resource, SyncPolicy policy, int resourceKind ) throws JSONException, IOException
  {
    // The body comes from the resource's persistence state, and its ETag is kept for If-Match.
    super( identity, resource.getUri(), policy, resource.getPersistenceState().getDataStream() , 3, resourceKind);
    etag = resource.getETag();
  }

  public PutProcessor( Identity identity, String uri, InputStream dataStream, SyncPolicy policy) throws IOException

  {
	  super( identity, uri, policy, dataStream, 3, ResourceKind.ResourceKindUnknown);
  }

  @Override
  protected RestMethodResult serviceFromCache() throws Exception
  {
    // nothing in cache
    return null;
  }

  @Override
  protected void setHeaders( Map headers ) throws Exception
  {
    // use the stored etag, else the etag of the cached resource
    String _tag = etag;

    if(( _tag == null ) || ( _tag.length() == 0))
    {
      AbstractHandler handler = getHandler();
      SyncResource resource = handler != null ? handler.getCachedResource() : null;
      _tag = resource != null ? resource.getETag() : null;
    }

    // The header is added only when a tag is found. With policy 500 the value is "*" instead of
    // the tag, but only when some tag exists.
    if( _tag != null && _tag.length() != 0 )
    {
      // if ForceReplace flag is set, update existing resource on server regardless of whether resource is in cache previously.
      if( getPolicy().getConflictResolutionPolicy() == SyncPolicy.CONFLICT_RESOLUTION_POLICY_CLIENT_WINS )
      {
        headers.put( "If-Match", "*" );
      }
      else
      {
        headers.put( "If-Match", _tag );
      }
    }
  }
}
