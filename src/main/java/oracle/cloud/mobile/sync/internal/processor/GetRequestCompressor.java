package oracle.cloud.mobile.sync.internal.processor;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.cloud.mobile.sync.internal.rest.Request;

/**
 * Merges concurrent GETs to the same URI. The first one proceeds; later ones wait until
 * completeNetworkRequest releases them.
 */
public class GetRequestCompressor {

	private static String TAG = GetRequestCompressor.class
			.getName().substring(GetRequestCompressor.class.getPackage().getName().length() + 1);

	private static GetRequestCompressor compressor;

	/**
	 * Maps a request URI to its waiting callbacks. A key present means a GET to that URI is in
	 * flight. Guarded by lock.
	 */
	HashMap outstandingGets = new HashMap();
	Object lock = new Object();

	/**
	 * Lazily created singleton. The method is synchronized so that all threads get the same
	 * instance.
	 */
	public static synchronized GetRequestCompressor getCompressor() {
		if (compressor == null) {
			compressor = new GetRequestCompressor();
		}
		return compressor;
	}

	/*
	 * @param request The request to be performed
	 * 
	 * @param continueRequest Callback to indicate the request is completed
	 * 
	 * @return Returns @e true if the request can continue now, false if the
	 * request has been queued
	 * 
	 * @brief Request to make a get request. If another GET request to the same
	 * URI is in progress, the GetRequestCompressor will return 'false', and
	 * queue the continueRequest() callback. Once the original request has
	 * completed, the GetRequestCompressor will complete the call to
	 * continueRequest, allowing the request to be executed on the network.
	 */
	boolean tryStartNetworkRequest(Request request, GetRequestCompressorCallback continueRequest) throws Exception {
		// Compression only takes place on GET requests
		if (request.getMethod() != 1)
			return true;

		synchronized (lock) {
			// An empty list is stored so that later requests see the URI as in flight.
			if (!outstandingGets.containsKey(request.getRequestUri())) {
				// This is a new request. We can make it.
				outstandingGets.put(request.getRequestUri(), new ArrayList());
				return true;
			}
			// Another request of the same URI has been made.
			// Queue the callback
			((ArrayList) outstandingGets.get(request.getRequestUri())).add(continueRequest);

			// The caller must hold off until continueRequest is called.
			return false;
		}

	}

	/*
	 * @param request The request that has been completed
	 * 
	 * @brief Indicates to the GetRequestCompressor that a request has been
	 * completed. This method should be called any time a Get request otherwise
	 * could have been made, even if it is decided one wont be.
	 */
	void completeNetworkRequest(Request request) throws Exception {
		// Compression only takes place on GET requests
		if (request.getMethod() != 1)
			return;

		synchronized (lock) {
			if (!outstandingGets.containsKey(request.getRequestUri()))
				return;

			ArrayList getsToNotify = (ArrayList) outstandingGets.get(request.getRequestUri());

			// Callbacks run while the lock is held, so they must not wait on work that needs this
			// compressor.
			for (int i = 0; i < getsToNotify.size(); i++) {
				((GetRequestCompressorCallback) getsToNotify.get(i)).continueRequest();
			}

			// All waiters are released together. Removing the entry lets the next GET to this URI
			// start a new round.
			outstandingGets.remove(request.getRequestUri());
		}
	}

	public interface GetRequestCompressorCallback {
		public void continueRequest();
	}

}
