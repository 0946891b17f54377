/*
 * Handles the appeal subcommand: it joins the arguments after the first, passes them through
 * NotifyText.clean, and rejects empty or over-long text right away on the calling thread. Accepted
 * text is sent to the backend on the async executor with the stored credentials. The outcome is
 * then reported to the sender through the main-thread executor. send returns null on success or a
 * failure code, which onCommand turns into a message.
 */
package app.tordazo.plugin;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/** "/tordazo appeal <text>": sends an appeal text to the backend. */
class AppealCommand implements CommandExecutor {

	static final String USAGE = "Usage: /tordazo appeal <text>. Explain what your server sends"
			+ " and why. Don't include player names or other player data.";

	/** The longest appeal sent, in code points. */
	private static final int MAX_LENGTH = 1000;

	private final BackendClient backend;
	private final CredentialStore credentials;
	private final Executor async;
	private final Executor mainThread;
	private final Logger logger;

	AppealCommand(BackendClient backend, CredentialStore credentials,
			Executor async, Executor mainThread,
			Logger logger) {
		this.backend = backend;
		this.credentials = credentials;
		this.async = async;
		this.mainThread = mainThread;
		this.logger = logger;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Joining starts at index 1 so the subcommand word in args[0] is left out;
		// Integer.MAX_VALUE leaves the length limit to the code-point check below.
		String text = NotifyText.clean(NotifyCommand.join(args, 1), Integer.MAX_VALUE);
		if (text.isEmpty()) {
			Msg.warn(sender, USAGE);
			return true;
		}
		// codePointCount, not length: an emoji is 2 UTF-16 units but counts once
		if (text.codePointCount(0, text.length()) > MAX_LENGTH) {
			NotifyMessages.notSent(sender, "the text is too long");
			return true;
		}
		// Loading credentials and calling the backend happen off the main thread, and the sender
		// is messaged only from mainThread.
		async.execute(() -> {
			String failure = send(text);
			// Answer the sender back on the main thread.
			mainThread.execute(() -> {
				if (failure == null) {
					Msg.ok(sender, "Appeal sent. You'll see the result in /tordazo status.");
				} else if (failure.equals("bad_credentials")) {
					Msg.error(sender, "This server is not verified with TordaZo yet"
							+ " (/tordazo verify).");
				} else {
					NotifyMessages.notSent(sender, NotifyMessages.reason(failure, null, null));
				}
			});
		});
		return true;
	}

	/** Null on success, otherwise the failure code for the message. */
	private String send(String text) {
		try {
			CredentialStore.Credentials creds = credentials.load();
			// Missing credentials give the same "bad_credentials" code, so the sender is told to
			// run /tordazo verify.
			if (creds == null) {
				return "bad_credentials";
			}
			backend.appeal(creds.affiliationId, creds.key, text);
			return null;
		} catch (BackendClient.HttpException e) {
			logger.warning("[TordaZo] the appeal was not accepted: HTTP " + e.getStatus());
			// HTTP rejections map through failureCode; any other IOException becomes "network".
			return NotifyCommand.failureCode(e);
		} catch (IOException e) {
			logger.warning("[TordaZo] the appeal was not sent: network or credentials.yml error");
			return "network";
		}
	}
}
