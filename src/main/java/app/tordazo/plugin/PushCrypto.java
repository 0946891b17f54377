package app.tordazo.plugin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals a push for the phone: the plaintext JSON, padded with spaces to a multiple of
 * {@value #BLOCK} bytes so its length tells little, encrypted with AES-256-GCM under a fresh
 * 12-byte nonce and the associated data.
 */
final class PushCrypto {

    private static final int BLOCK = 256;

    private PushCrypto() {}

    /** The size {@link #encrypt} pads a plaintext of {@code raw} bytes to. */
    static int paddedLength(int raw) {
        return Math.max(1, (raw + BLOCK - 1) / BLOCK) * BLOCK;
    }

    /**
     * The envelope {@code {"v":1,"alg":"A256GCM","nonce":...,"ct":...}}, both base64url.
     *
     * @throws IllegalStateException where this Java has no AES-256-GCM
     */
    static JsonObject encrypt(byte[] key, byte[] aad, JsonObject content) {
        byte[] raw = content.toString().getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(raw, paddedLength(raw.length));
        Arrays.fill(padded, raw.length, padded.length, (byte) ' ');
        byte[] nonce = NotifyKeys.randomBytes(12);
        byte[] sealed;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            sealed = cipher.doFinal(padded);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-256-GCM is not available: " + e, e);
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("v", 1);
        envelope.addProperty("alg", "A256GCM");
        envelope.addProperty("nonce", NotifyKeys.b64url(nonce));
        envelope.addProperty("ct", NotifyKeys.b64url(sealed));
        return envelope;
    }
}
