/*
 * Loads plug-in jars from the target folder into one StandInProxy for the whole class and copies
 * every message its logger publishes into a shared list. Each test joins players, sends command
 * lines as a player or as the console through the PluginManager, and then checks three things: the
 * last message each sender received with colour codes removed, the newest log entry, or whether
 * the log grew at all.
 */
package me.minovia.bungeemessages;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.Test;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import standin.StandInProxy;

/** Runs the commands of target/BungeeMessages.jar, loaded by the stand-in proxy as the proxy loads it. */
public class MainTest {

	/**
	 * Static and built once, so players who join in one test stay online for the later tests; each
	 * test therefore joins players under names that no other test uses.
	 */
	private static StandInProxy proxy;
	private static final List<String> log = new ArrayList<>();

	@BeforeClass
	public static void loadPlugin() {
		// The constructor sets the global proxy instance, which can be done only once per JVM, so
		// this runs in @BeforeClass and not before each test.
		proxy = new StandInProxy(new File("target"));
		proxy.getLogger().addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only the message text is kept, not the level or the parameters.
				log.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	private static void run(CommandSender sender, String commandLine) {
		proxy.getPluginManager().dispatchCommand(sender, commandLine);
	}

	/** The last message the sender got, without colour codes. */
	private static String last(CommandSender sender) {
		List<String> messages = StandInProxy.messages(sender);
		// Throws IndexOutOfBoundsException if the sender has received nothing yet, because size 0
		// gives get(-1).
		return ChatColor.stripColor(messages.get(messages.size() - 1));
	}

	@Test
	public void loadingRegistersTheCommands() {
		Set<String> names = new HashSet<>();
		for (Map.Entry<String, Command> command : proxy.getPluginManager().getCommands()) {
			names.add(command.getKey());
		}
		assertEquals(new HashSet<>(Arrays.asList("msg", "tell", "w", "r")), names);
	}

	@Test
	public void playerMessagesPlayer() {
		for (String command : new String[] { "msg", "tell", "w" }) {
			// The names carry the command, for example "Frommsg" and "Tomsg", so each pass gets
			// fresh players.
			ProxiedPlayer from = proxy.join("From" + command);
			ProxiedPlayer to = proxy.join("To" + command);
			// The target name is typed in lower case ("tomsg") but still finds "Tomsg", because
			// player lookup ignores case.
			run(from, command + " to" + command + " ahoj &ajak");
			assertEquals("[BMSG] Poslal jsi zpravu to" + command + " » ahoj jak ", last(from));
			assertEquals("[BMSG] Dostal jsi zpravu od From" + command + " » ahoj jak ", last(to));
			// The log entry keeps the colour code, "&a" turned into "§a", while players' messages
			// are compared with colour stripped.
			assertEquals("BungeeMessages -->From" + command + " to To" + command + " >> ahoj §ajak ", log.get(log.size() - 1));
		}
	}

	@Test
	public void consoleMessagesPlayer() {
		CommandSender console = proxy.getConsole();
		for (String command : new String[] { "msg", "tell", "w" }) {
			ProxiedPlayer to = proxy.join("Console" + command);
			int logged = log.size();
			run(console, command + " Console" + command + " hi");
			assertEquals("[BMSG] Poslal jsi zpravu " + (command.equals("tell") ? "hraci " : "") + "Console" + command + " » hi ",
					last(console));
			assertEquals("[BMSG] Dostal jsi zpravu » hi ", last(to));
			// An unchanged log size shows that a message sent by the console is not logged.
			assertEquals(logged, log.size());
		}
	}

	@Test
	public void replyGoesToTheLastPartner() {
		CommandSender console = proxy.getConsole();
		ProxiedPlayer anna = proxy.join("Anna");
		ProxiedPlayer ben = proxy.join("Ben");
		run(anna, "msg Ben hi");
		run(ben, "r hello &aAnna");
		assertEquals("[BMSG] Poslal jsi zpravu Anna » hello Anna ", last(ben));
		assertEquals("[BMSG] Dostal jsi zpravu od Ben » hello Anna ", last(anna));
		assertEquals("BungeeMessages -->Ben to Anna >> hello §aAnna ", log.get(log.size() - 1));

		run(console, "msg Anna question");
		run(anna, "r answer");
		assertEquals("[BMSG] Poslal jsi zpravu » answer ", last(anna));
		// The reply to the console is expected as the newest log entry, with its colour codes
		// intact.
		assertEquals("§8[§aBMSG§8] §eDostal §7jsi zpravu Anna §7» §ranswer ", log.get(log.size() - 1));

		// The console last wrote to Anna, so its reply goes to her.
		run(console, "r thanks");
		assertEquals("[BMSG] Poslal jsi zpravu Anna » thanks ", last(console));
		assertEquals("[BMSG] Dostal jsi zpravu od CONSOLE » thanks ", last(anna));
	}

	@Test
	public void refusals() {
		CommandSender console = proxy.getConsole();
		ProxiedPlayer carl = proxy.join("Carl");
		for (String command : new String[] { "msg", "tell", "w" }) {
			String usage = "[BMSG] Zkus pouzit /" + command + " <player> <message>";
			run(carl, command);
			assertEquals(usage, last(carl));
			run(carl, command + " Nobody");
			assertEquals(usage, last(carl));

			run(console, command + " proxy hi");
			assertEquals("[BMSG] Nemuzes napsat zpravu sam sobe!", last(console));
			int logged = log.size();
			// "cARL" matches Carl ignoring case, so this is refused as writing to oneself and logs
			// nothing.
			run(carl, command + " cARL hi");
			assertEquals("[BMSG] Nemuzes napsat zpravu sam sobe!", last(carl));
			assertEquals(logged, log.size());

			run(carl, command + " Nobody hi");
			assertEquals("[BMSG] Hrac nebyl nalezen!", last(carl));
		}
		run(carl, "r");
		assertEquals("[BMSG] Zkus pouzit /r <message>", last(carl));
		// Every send Carl has tried so far was refused, so he has no partner to reply to yet.
		run(carl, "r hi");
		assertEquals("[BMSG] Nemuzes odpovedet, dokud ti nikdo nenapise prvni!", last(carl));

		proxy.join("Dora");
		run(carl, "msg Dora hi");
		run(console, "msg Dora hi");
		// Carl and the console both wrote last to Dora, so once she leaves, both of their replies
		// are refused.
		proxy.leave("Dora");
		run(carl, "r hi");
		assertEquals("[BMSG] Tento Hrac neni online!", last(carl));
		run(console, "r hi");
		assertEquals("[BMSG] Tento Hrac neni online!", last(console));
	}
}
