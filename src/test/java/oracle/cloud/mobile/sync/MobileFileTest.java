/*
 * Tests custom-API files from end to end: upload from a stream, replace, fetch into the file
 * cache, read back and delete. It also covers encryption of the cache and offline updates replayed
 * when going online. The helpers wrap the callback API with Result and reach the cached file
 * through its FilePersistenceState. backend records what the service stored, keyed by the path
 * below baseUrl. The offline tests register an offlineResourceSynchronized callback before going
 * offline and count replays with a latch.
 */
package oracle.cloud.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.sync.internal.concrete.SynchronizerFactory;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileEndpoint;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileFile;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

import org.junit.Test;

/** J5 (custom-API files) and J16 (encrypted file cache) against the backend stand-in. */
public class MobileFileTest extends BackendTestBase {

    /** Bytes that are not valid UTF-8, so a string round trip would change them. */
    private static final byte[] BINARY = {(byte) 0xff, (byte) 0xfe, 0, (byte) 0x80, (byte) 0xc3, 0x28, 'z'};
    /**
     * This is the content type sent with every upload except where a test passes another.
     */
    private static final String BIN = "application/octet-stream";

    /**
     * Drains the stream in reads of up to 256 bytes until read returns -1; the stream is not
     * closed here.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Returns the resource the callback delivered, which callers use for its backend-assigned URI.
     */
    static MobileFile save(MobileFile file, byte[] bytes) throws Exception {
        Result<MobileFile> saved = new Result<>();
        file.saveResource(new ByteArrayInputStream(bytes), BIN, saved);
        return saved.get();
    }

    static MobileFile fetch(MobileEndpoint endpoint, String uri) throws Exception {
        Result<MobileFile> fetched = new Result<>();
        // fromService makes the fetch go to the backend, not the cache.
        endpoint.fetchFile(uri.substring(uri.lastIndexOf('/') + 1)).fromService().execute(fetched);
        return fetched.get();
    }

    private static File cachedFile(MobileFile file) {
        return new File(((FilePersistenceState) file.getSyncResource().getPersistenceState()).getFilePath());
    }

    @Test
    public void createFromAFileChangeFetchReadDelete() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "files", null);
        File upload = File.createTempFile("upload", ".bin");
        Files.write(upload.toPath(), BINARY);
        Result<MobileFile> created = new Result<>();
        endpoint.createFile().saveResource(new FileInputStream(upload), BIN, created);
        MobileFile saved = created.get();
        // The backend path is the URI with baseUrl cut off the front.
        String path = saved.getUri().substring(baseUrl.length());
        assertArrayEquals(BINARY, backend.get(path).body);
        assertEquals(BIN, backend.get(path).contentType);

        byte[] changed = {1, (byte) 0xff, 2};
        Result<MobileFile> put = new Result<>();
        // Saving under application/pdf changes the stored content type as well as the body.
        saved.saveResource(new ByteArrayInputStream(changed), "application/pdf", put);
        put.get();
        assertArrayEquals(changed, backend.get(path).body);
        assertEquals("application/pdf", backend.get(path).contentType);

        MobileFile copy = fetch(endpoint, saved.getUri());
        assertArrayEquals(changed, read(copy.openDataStream()));
        File cached = cachedFile(copy);
        assertTrue(cached.getPath().startsWith(SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath()));
        // The cached name takes its extension from the content type, so application/pdf gives
        // .pdf.
        assertTrue(cached.getName().endsWith(".pdf"));
        assertArrayEquals(changed, Files.readAllBytes(cached.toPath()));

        Result<MobileFile> deleted = new Result<>();
        copy.deleteResource(deleted);
        deleted.get();
        assertNull(backend.get(path));
    }

    @Test
    public void encryptedFileCache() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "secret", null);
        // Encryption is switched on in the shared settings before the fetch, so the copy written
        // to the cache is the encrypted one.
        SynchronizerFactory.getSynchronizer().getSettings().setEnableEncryption(true);
        MobileFile copy = fetch(endpoint, save(endpoint.createFile(), BINARY).getUri());
        // The bytes on disk differ from BINARY, while openDataStream returns the original bytes.
        assertFalse(Arrays.equals(BINARY, Files.readAllBytes(cachedFile(copy).toPath())));
        assertArrayEquals(BINARY, read(copy.openDataStream()));
    }

    /** A file never saved is a file: reloading it from the cache answers (nothing cached). */
    @Test
    public void reloadingANewFileAnswers() throws Exception {
        Result<MobileFile> reloaded = new Result<>();
        // The file was never saved, so reloadResource delivers null rather than an error.
        sync.openMobileEndpoint("shop", "unsaved", null).createFile().reloadResource(reloaded);
        assertNull(reloaded.get());
    }

    /** A queued file update meets a newer server copy: the stored resource's conflict policy decides. */
    @Test
    public void offlineFileConflictFollowsTheResourcePolicy() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "conflicts", null);
        // preserved keeps the default SyncPolicy, while serverWins gets SERVER_WINS before its
        // first save, so its stored resource carries that policy.
        MobileFile preserved = save(endpoint.createFile(), new byte[] {1});
        MobileFile serverWins = endpoint.createFile();
        SyncPolicy policy = new SyncPolicy();
        policy.setConflictResolutionPolicy(SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS);
        serverWins.setSyncPolicy(policy);
        serverWins = save(serverWins, new byte[] {1});

        // The count is two: one callback for each replayed file.
        final CountDownLatch synced = new CountDownLatch(2);
        final Map<String, MobileFile> after = new HashMap<>();
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            @Override
            public void onResourceUpdated(String uri, MobileResource resource) {
                after.put(uri, (MobileFile) resource);
                synced.countDown();
            }
        });
        sync.setOfflineMode(true);
        for (MobileFile file : new MobileFile[] {preserved, serverWins}) {
            // Offline, the save is queued with offline updates; the backend then gets the newer
            // body {3} at the same path, so the replay meets a conflict.
            assertTrue(save(file, new byte[] {2}).hasOfflineUpdates());
            backend.put(file.getUri().substring(baseUrl.length()), new byte[] {3}, BIN);
        }
        sync.setOfflineMode(false);
        assertTrue(synced.await(20, TimeUnit.SECONDS));

        // Under the default policy, the conflict is flagged on the kept copy and the queued update
        // is cleared.
        MobileFile kept = after.get(preserved.getUri());
        assertTrue(kept.hasConflict());
        assertFalse(kept.hasOfflineUpdates());
        // Under SERVER_WINS, there is no conflict flag, and the cached data is the server's {3}.
        MobileFile server = after.get(serverWins.getUri());
        assertFalse(server.hasConflict());
        assertFalse(server.hasOfflineUpdates());
        assertArrayEquals(new byte[] {3}, read(server.openDataStream()));
    }

    /** A file created offline is read back from the cache once the replay has sent it. */
    @Test
    public void fileCreatedOfflineIsReadableAfterReplay() throws Exception {
        MobileEndpoint endpoint = sync.openMobileEndpoint("shop", "offline", null);
        final CountDownLatch synced = new CountDownLatch(1);
        final MobileFile[] after = new MobileFile[1];
        sync.offlineResourceSynchronized(new SyncResourceUpdatedCallback() {
            @Override
            public void onResourceUpdated(String uri, MobileResource resource) {
                after[0] = (MobileFile) resource;
                synced.countDown();
            }
        });
        sync.setOfflineMode(true);
        // Created offline, the file has a queued update and no server copy yet.
        assertTrue(save(endpoint.createFile(), new byte[] {8, (byte) 0xff}).hasOfflineUpdates());
        sync.setOfflineMode(false);
        assertTrue(synced.await(20, TimeUnit.SECONDS));
        // The replayed resource carries the URI the backend assigned, and both the backend body
        // and the cached read hold the same two bytes.
        assertArrayEquals(new byte[] {8, (byte) 0xff}, backend.get(after[0].getUri().substring(baseUrl.length())).body);
        assertArrayEquals(new byte[] {8, (byte) 0xff}, read(after[0].openDataStream()));
    }
}
