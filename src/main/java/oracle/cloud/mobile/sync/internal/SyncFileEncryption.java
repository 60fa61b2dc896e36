/*
 * Encrypts and decrypts whole files in place with AES in CBC mode with PKCS5 padding, using a key
 * string and an on/off flag read from the synchronizer worker's settings. makeCipher builds a
 * cipher for either direction. encryptFile encrypts given bytes, or the file's current content,
 * and overwrites the file. decryptFile reads the file and returns the plain bytes without writing
 * anything. When encryption is disabled, both return early and leave the file untouched.
 */
package oracle.cloud.mobile.sync.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SyncFileEncryption {

    /**
     * The key string must yield exactly 16 bytes, giving AES-128; any other length throws
     * IllegalArgumentException before any file is opened.
     */
    private static Cipher makeCipher(String key, boolean encrypt) throws Exception {

        // Create AES encryption cipher.
        byte[] raw = key.getBytes();
        if (raw.length != 16) {
            throw new IllegalArgumentException("Invalid key size.");
        }

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (encrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
        }

        return cipher;
    }

    /**
     * Encrypts provided plain text or file content and store the encrypted data to file system.
     *
     * @param filePath  files path for storing encrypted stream
     * @param plainData plain data to be encrypted, or null if we only use file content for the encryption
     * @throws Exception exceptions from content encryption
     */
    public static void encryptFile(String filePath, byte[] plainData) throws Exception {

        //Get client's encryption key.
        String key = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getFileEncryptionKey();

        // When encryption is disabled nothing is written, so the file keeps its plain content even
        // when plainData was supplied.
        if (!SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isEnableEncryption()) return;

        File inFile = new File(filePath);

        // Create AES encryption cipher.
        Cipher cipher = makeCipher(key, true);

        // With no bytes given, the file's own content is the plain text; a missing or unreadable
        // file is skipped without an error.
        if (plainData == null) {
            // Check if the file specified exists and readable
            if (!inFile.canRead())
                return;

            FileInputStream inStream = null;
            try {
                // Open the file for reading and read into buffer
                inStream = new FileInputStream(inFile);
                plainData = new byte[(int) inFile.length()];
                inStream.read(plainData);
            } finally {
                // Close the stream.
                if (inStream != null)
                    inStream.close();
            }
        }

        // PKCS5 padding rounds the output up to the next multiple of 16 and adds a full block when
        // the input is already aligned: 20 plain bytes become 32, and 16 become 32.
        byte[] encData = cipher.doFinal(plainData);

        // Encrypted file is saved to the same location of the specified file
        FileOutputStream outStream = null;
        try {
            // Opening the output stream truncates the file, so the encrypted bytes replace the
            // plain content at the same path; the input stream is already closed by this point.
            outStream = new FileOutputStream(new File(filePath));
            outStream.write(encData);
        } finally {
            // Close the stream ...
            if (outStream != null)
                outStream.close();
        }
    }

    /**
     * Decrypt the content of the file with the configured key.
     *
     * @param filePath full path of the encrypted file
     * @return returns the decrypted file content, or null if encryption is disabled or the file is not readable
     * @throws Exception exceptions from content decryption
     */
    public static byte[] decryptFile(String filePath) throws Exception {

        //Get client's encryption key.
        String key = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getFileEncryptionKey();

        // Returns null both when encryption is disabled and when the file cannot be read, so the
        // return value alone does not tell these cases apart.
        if (!SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isEnableEncryption()) return null;

        File inFile = new File(filePath);

        // Check if the file specified exists and readable
        if (!inFile.canRead())
            return null;

        // Build decode cipher instance
        Cipher cipher = makeCipher(key, false);

        // Now decrypt the data with the cipher
        byte[] encData = null;
        FileInputStream inStream = null;

        try {
            // Open the file for reading and read into buffer
            inStream = new FileInputStream(inFile);
            encData = new byte[(int) inFile.length()];
            inStream.read(encData);
        } finally {
            // Close the stream ...
            if (inStream != null)
                inStream.close();
        }

        // doFinal removes the padding that encryptFile added; a file whose length is not a
        // multiple of 16 makes it throw instead of returning bytes.
        return cipher.doFinal(encData);
    }

}
