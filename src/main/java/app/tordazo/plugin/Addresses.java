package app.tordazo.plugin;

import java.util.Locale;

/**
 * Normalises server addresses into a canonical {@code host:port} key, and splits
 * addresses into host + port.
 *
 * The key is the full address including port, lowercased, with a trailing dot
 * stripped from the host.
 */
public final class Addresses {

	/** Standard Minecraft port used when no explicit port is given. */
	public static final int DEFAULT_PORT = 25565;

	private Addresses() {
	}

	/**
	 * Normalises a host + port into the canonical lookup key: {@code host:port},
	 * lowercased, with any trailing dot removed from the host.
	 *
	 * @throws IllegalArgumentException if the host is empty or port is out of range
	 */
	public static String key(String host, int port) {
		// The host is checked before the port, so a blank host is reported even when the port is
		// also out of range.
		String h = normaliseHost(host);
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("port out of range: " + port);
		}
		return h + ":" + port;
	}

	/**
	 * Convenience overload that parses {@code host:port} (or just {@code host},
	 * which defaults to port 25565) and normalises it.
	 *
	 * @throws IllegalArgumentException if the address is malformed
	 */
	public static String key(String address) {
		Address parsed = parse(address);
		return key(parsed.host, parsed.port);
	}

	/**
	 * Parses an address like {@code mc.example.com:25566} into host + port. A
	 * missing port defaults to 25565. If a colon is present but the port is not
	 * numeric, or the host is empty, this throws.
	 *
	 * @throws IllegalArgumentException if the address is malformed
	 */
	public static Address parse(String address) {
		if (address == null) {
			throw new IllegalArgumentException("address is null");
		}
		String s = address.trim();
		if (s.isEmpty()) {
			throw new IllegalArgumentException("address is blank");
		}

		// Splits at the last colon, so "Mc.Example.com.:25566" gives host "mc.example.com" and
		// port 25566, and every earlier colon stays in the host.
		int colon = s.lastIndexOf(':');
		String host;
		int port;
		if (colon >= 0) {
			host = s.substring(0, colon);
			String p = s.substring(colon + 1);
			try {
				// An empty port, as in "host:", throws here too. A signed value such as "-1"
				// parses and is caught by the range check below.
				port = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("invalid port in address: " + address);
			}
		} else {
			host = s;
			port = DEFAULT_PORT;
		}
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("port out of range in address: " + address);
		}
		return new Address(normaliseHost(host), port);
	}

	private static String normaliseHost(String host) {
		if (host == null) {
			throw new IllegalArgumentException("host is null");
		}
		// Locale.ROOT keeps lowercasing the same whatever the JVM's default locale is, so keys
		// match across servers.
		String h = host.trim().toLowerCase(Locale.ROOT);
		// Only one trailing dot is removed: "a.." becomes "a.". The blank check comes after it, so
		// "." alone is rejected.
		if (h.endsWith(".")) {
			h = h.substring(0, h.length() - 1);
		}
		if (h.isEmpty()) {
			throw new IllegalArgumentException("host is blank");
		}
		return h;
	}

	/**
	 * A parsed address with a normalised host and validated port, keeping the host
	 * separate from the port so callers can use them as distinct fields.
	 */
	public static final class Address {
		/** Normalised host: lowercased, trailing dot stripped. */
		public final String host;
		/** Validated port in range 1..65535. */
		public final int port;

		/** Creates a parsed address value. */
		public Address(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}
}
