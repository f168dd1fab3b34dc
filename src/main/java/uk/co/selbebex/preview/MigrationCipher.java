package uk.co.selbebex.preview;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The .lt3d backup format: the header "LT3D" and a 4-byte big-endian format number, a 16-byte
 * salt, a 12-byte nonce, then AES-256-GCM ciphertext with its 16-byte tag, the header being the
 * associated data. The key comes from the password by PBKDF2 with HMAC-SHA1 (the SHA-256 variant
 * needs API 26).
 */
final class MigrationCipher {
    private static final byte[] HEADER = ByteBuffer.allocate(8).put("LT3D".getBytes(StandardCharsets.US_ASCII)).putInt(1).array();
    private static final int SALT = 16, NONCE = 12, TAG = 16;

    private MigrationCipher() {
    }

    static byte[] encrypt(byte[] plain, char[] password) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT], nonce = new byte[NONCE];
        random.nextBytes(salt); random.nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, nonce).doFinal(plain);
        return ByteBuffer.allocate(HEADER.length + SALT + NONCE + sealed.length).put(HEADER).put(salt).put(nonce).put(sealed).array();
    }

    static byte[] decrypt(byte[] file, char[] password) throws GeneralSecurityException {
        if (file.length < HEADER.length + SALT + NONCE + TAG || !Arrays.equals(HEADER, Arrays.copyOf(file, HEADER.length))) {
            throw new GeneralSecurityException("Not a backup file");
        }
        byte[] salt = Arrays.copyOfRange(file, HEADER.length, HEADER.length + SALT);
        byte[] nonce = Arrays.copyOfRange(file, HEADER.length + SALT, HEADER.length + SALT + NONCE);
        int start = HEADER.length + SALT + NONCE;
        return cipher(Cipher.DECRYPT_MODE, password, salt, nonce).doFinal(file, start, file.length - start);
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] nonce) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, 210_000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, nonce));
            cipher.updateAAD(HEADER);
            return cipher;
        } finally {
            spec.clearPassword();
            Arrays.fill(key, (byte) 0);
        }
    }
}
