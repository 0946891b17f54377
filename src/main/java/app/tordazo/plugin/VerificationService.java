package app.tordazo.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.UUID;

/**
 * Drives the verification round trip: {@link #start} registers the server with the
 * backend and returns the link to show the operator, and the matching verify plugin
 * message from that operator completes it by storing the credentials.
 *
 * State is in-memory only; a stale or mismatched token does not consume the
 * pending state.
 */
public class VerificationService {

    private final BackendClient backend;
    private final Clock clock;
    private final CredentialStore credentials;

    private Pending pending;

    public VerificationService(BackendClient backend, Clock clock, CredentialStore credentials) {
        if (backend == null || clock == null || credentials == null) {
            throw new IllegalArgumentException("backend, clock and credentials are required");
        }
        this.backend = backend;
        this.clock = clock;
        this.credentials = credentials;
    }

    /**
     * Registers with the backend, caches the pending token and returns the link URL
     * to show the operator. Throws IOException when the backend gives no token; no
     * state is updated then, so verification may be retried.
     */
    public synchronized String start(UUID operator, String host, int port) throws IOException {
        BackendClient.RegisterResult r = backend.register(host, port, operator);
        if (r == null || r.token == null || r.token.isEmpty()) {
            throw new IOException("backend returned no verification token");
        }
        // Only one verification can be pending. A new start replaces it, so the earlier token no
        // longer matches.
        this.pending = new Pending(r.token, operator, r.expiresAt);
        return r.link;
    }

    /**
     * Reacts to an inbound verify plugin message. Returns true if this message
     * completed a verification (credentials saved, pending cleared). Any mismatch,
     * expiry or backend error returns false.
     */
    public synchronized boolean onChannelMessage(UUID sender, byte[] payload) {
        if (sender == null || payload == null || payload.length == 0) return false;
        String token = new String(payload, StandardCharsets.UTF_8);
        Pending p = this.pending;
        // A wrong token or sender leaves pending untouched, so a stray message cannot cancel the
        // operator's verification.
        if (p == null || !p.token.equals(token)) return false;
        // Only the operator who started verification may complete it.
        if (!sender.equals(p.operator)) return false;
        // expiresAt is in seconds: at 5_999 ms the clock reads 5 s, so an expiresAt of 5 has
        // already passed. Expiry is the only rejection that clears pending.
        if (clock.millis() / 1_000L >= p.expiresAt) {
            this.pending = null;
            return false;
        }
        try {
            BackendClient.SeenResult r = backend.seen(token, sender);
            // A reply without a key also leaves the verification pending.
            if (r == null || r.key == null) return false;
            credentials.save(r.affiliationId, r.key);
            this.pending = null;
            return true;
        } catch (IOException e) {
            // Stays pending so a later message retries.
            return false;
        }
    }

    private static final class Pending {
        final String token;
        final UUID operator;
        final long expiresAt;
        Pending(String token, UUID operator, long expiresAt) {
            this.token = token;
            this.operator = operator;
            this.expiresAt = expiresAt;
        }
    }
}
