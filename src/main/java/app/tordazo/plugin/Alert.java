package app.tordazo.plugin;

import com.google.gson.JsonObject;

/**
 * One staff alert: a {@code staffAlert} or a player {@code report}. Pure data
 * (no Bukkit); {@link AlertService} owns creation, storage and delivery.
 *
 * <p>{@code target} is a player name, set only for a {@code report} (empty
 * otherwise). A null target is stored as "".</p>
 */
public class Alert {

	/** 16 lowercase-hex characters, generated at creation. */
	public final String aid;
	/** Unix seconds. */
	public final long ts;
	/** "staffAlert" or "report". */
	public final String source;
	/** The reporting player's name. */
	public final String from;
	/** Sanitised, bounded message. */
	public final String text;
	/** The reported player's name, or "" (non-report, or malformed). */
	public final String target;

	/** @param target the reported player's name, or null/"" for a non-report */
	public Alert(String aid, long ts, String source, String from, String text, String target) {
		this.aid = aid;
		this.ts = ts;
		this.source = source;
		this.from = from;
		this.text = text;
		// A null target becomes "", so toJson always writes a string for target, never JSON null.
		this.target = target == null ? "" : target;
	}

	/** The wire JSON for this alert: aid, ts, source, from, text, target. */
	public JsonObject toJson() {
		// Every field is written, so the wire object always has all six keys.
		JsonObject o = new JsonObject();
		o.addProperty("aid", aid);
		o.addProperty("ts", ts);
		o.addProperty("source", source);
		o.addProperty("from", from);
		o.addProperty("text", text);
		o.addProperty("target", target);
		return o;
	}
}
