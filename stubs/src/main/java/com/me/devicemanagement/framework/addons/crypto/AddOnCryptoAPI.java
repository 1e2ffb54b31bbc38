/*
 * Stand-in for the host's add-on cipher: AES-GCM under a 256-bit key made once and kept in the
 * server home (conf/addon-crypto.key). Text out is URL-safe Base64 without padding, so it
 * survives java.util.Properties files. It encrypts and decrypts; it grants nothing.
 */
package com.me.devicemanagement.framework.addons.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AddOnCryptoAPI {
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static AddOnCryptoAPI instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private AddOnCryptoAPI(SecretKey key) {
        this.key = key;
    }

    public static synchronized AddOnCryptoAPI getInstance() {
        if (instance == null) {
            instance = new AddOnCryptoAPI(loadOrCreateKey());
        }
        return instance;
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    /** The plain text; throws IllegalArgumentException when the text was not made by encrypt under this key. */
    public String decrypt(String cipherText) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot decrypt", e);
        }
    }

    private static SecretKey loadOrCreateKey() {
        Path keyFile = Paths.get(System.getProperty("server.home", "target/server-home"), "conf", "addon-crypto.key");
        try {
            if (Files.exists(keyFile)) {
                byte[] raw = Base64.getDecoder().decode(Files.readString(keyFile, StandardCharsets.US_ASCII).trim());
                return new SecretKeySpec(raw, "AES");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey created = generator.generateKey();
            Files.createDirectories(keyFile.getParent());
            Files.writeString(keyFile, Base64.getEncoder().encodeToString(created.getEncoded()), StandardCharsets.US_ASCII);
            return created;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read or make the add-on key " + keyFile, e);
        }
    }
}
