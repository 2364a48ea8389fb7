/*
 * Round-trip tests of DataEncryptionCrypto for files and texts in the "CBC" and "LEGACY" modes,
 * with checks of how a wrong password is reported and of the hash output format. The file tests
 * write into a temporary folder, so each test starts empty.
 */
package com.landetor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataEncryptionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Held through the DataEncryption type, so only what that type declares is called.
     */
    DataEncryption crypto = new DataEncryptionCrypto();

    @Test
    public void filesRoundTripInBothModesAndAWrongPasswordIsDetected() throws Exception {
        // The fixed seed makes the 5000 random bytes the same on every run.
        byte[] content = new byte[5000];
        new Random(7).nextBytes(content);
        File plain = folder.newFile("plain");
        Files.write(plain.toPath(), content);
        for (String mode : new String[] {"CBC", "LEGACY"}) {
            File encrypted = new File(folder.getRoot(), mode + ".enc");
            File decrypted = new File(folder.getRoot(), mode + ".dec");
            // A result of zero or more counts as success, and a wrong password must give zero or
            // less.
            assertTrue(crypto.encryptFile(encrypted.getPath(), plain.getPath(), "File@123", false, mode) >= 0);
            assertTrue(crypto.decryptFile(decrypted.getPath(), encrypted.getPath(), "File@123", false, mode) >= 0);
            assertArrayEquals(mode, content, Files.readAllBytes(decrypted.toPath()));
            File wrong = new File(folder.getRoot(), mode + ".wrong");
            assertTrue(mode, crypto.decryptFile(wrong.getPath(), encrypted.getPath(), "Other@123", false, mode) <= 0);
        }
        File cbc = new File(folder.getRoot(), "CBC.enc");
        // With the final flag true, the encrypted source is kept when decryption fails here, while
        // a successful decryption with the flag set removes it (see the empty-file test).
        crypto.decryptFile(new File(folder.getRoot(), "kept").getPath(), cbc.getPath(), "Other@123", true, "CBC");
        assertTrue(cbc.exists());
    }

    @Test
    public void anEmptyFileRoundTripsInCbc() throws Exception {
        File plain = folder.newFile("empty");
        File encrypted = new File(folder.getRoot(), "empty.enc");
        File decrypted = new File(folder.getRoot(), "empty.dec");
        crypto.encryptFile(encrypted.getPath(), plain.getPath(), "File@123", false, "CBC");
        // Even an empty input must yield a decryptable file that comes back as zero bytes.
        assertTrue(crypto.decryptFile(decrypted.getPath(), encrypted.getPath(), "File@123", true, "CBC") >= 0);
        assertEquals(0, Files.readAllBytes(decrypted.toPath()).length);
        assertTrue(!encrypted.exists());
    }

    @Test
    public void textsRoundTripInBothModesAndAWrongPasswordAnswersNull() {
        for (String mode : new String[] {"CBC", "LEGACY"}) {
            String cipher = crypto.encryptText("Meet at noon", "Text@123", mode);
            assertEquals("Meet at noon", crypto.decryptText(cipher, "Text@123", mode));
            assertNull(crypto.decryptText(cipher, "Other@123", mode));
        }
        // An empty password makes CBC encryption return null instead of a ciphertext.
        assertNull(crypto.encryptText("Meet at noon", "", "CBC"));
    }

    @Test
    public void hashesAreUpperCaseHex() {
        // The expected values are upper-case hex, 64 characters for SHA-256 and 40 for SHA-1.
        assertEquals("36994960F2F06BC8135444EDB794657A3F2BEB794AF791DCC0A505F612A3FA89", crypto.sha256("Secure Messaging"));
        assertEquals("C498300F6EEA9C6A02F0B0E11766C43BC926E309", crypto.sha1("Secure Messaging"));
    }
}
