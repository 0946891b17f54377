package app.tordazo.plugin;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory short-TTL token issuer for enrol links. Each token is opaque 32-byte
 * random base64url and expires after 15 minutes. Tokens are single-use: the caller
 * consumes via {@link #consume(String)} on successful enrolment.
 *
 * Thread-safety: all methods are synchronized.
 */
public class TokenIssuer {

    /**
     * 15 × 60 × 1_000 = 900_000 ms.
     */
    public static final long TTL_MS = 15 * 60 * 1_000L;

    public static class Pending {
        public final UUID player;
        public final long expiresAtMs;
        Pending(UUID player, long expiresAtMs) {
            this.player = player; this.expiresAtMs = expiresAtMs;
        }
    }

    private final Clock clock;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new HashMap<>();

    public TokenIssuer(Clock clock) { this.clock = clock; }

    public synchronized String issue(UUID player) {
        byte[] b = new byte[32];
        random.nextBytes(b);
        // 32 bytes encode to 43 URL-safe characters without padding.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        pending.put(token, new Pending(player, clock.millis() + TTL_MS));
        return token;
    }

    /** Returns the pending entry if the token is known and still valid; otherwise null. */
    public synchronized Pending peek(String token) {
        Pending p = pending.get(token);
        if (p == null) return null;
        // Expiry is inclusive: at exactly expiresAtMs the token is already invalid. Expired
        // entries are not removed here.
        if (clock.millis() >= p.expiresAtMs) return null;
        return p;
    }

    /** Remove a successfully-enrolled token so it can't be replayed. */
    public synchronized void consume(String token) {
        // Removing an unknown token does nothing.
        pending.remove(token);
    }
}
