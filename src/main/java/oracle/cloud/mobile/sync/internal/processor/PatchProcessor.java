package oracle.cloud.mobile.sync.internal.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.handlers.AbstractHandler;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * <h1>PatchProcessor</h1>
 * This class provides methods to process resources obtained back from the PATCH REST method
 * via the Synchronizer
 * This class is an extension to the AbstractRestProcessor which in turn is an extension of
 * the AbstractProcessor.
 */
public class PatchProcessor extends AbstractRestProcessor
{
  /**
   * Strips the package and its dot, leaving "PatchProcessor".
   */
  private static String TAG = PatchProcessor.class.getName().substring( PatchProcessor.class.getPackage().getName().length() + 1 );

  /**
   * This field is never assigned here, so setHeaders always falls back to the cached resource's
   * ETag.
   */
  private String etag = null;

  /**
   * Class Constructor
   * @param uri
   * The URI on the Synchronizer
   *
   */
  public PatchProcessor( Identity identity, String uri, InputStream dataStream, SyncPolicy policy ) throws IOException

  {
    // Method code 5 is the code getRequestMethod in OfflineSyncProcessor gives for offline state
    // 3.
    super( identity, uri, policy, dataStream, 5, ResourceKind.ResourceKindUnknown );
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

    // If-Match is sent only when a non-empty tag is found. Otherwise the request goes without a
    // precondition header.
    if( _tag != null && _tag.length() != 0 )
    {
      headers.put( "If-Match", _tag );
    }
  }
}
