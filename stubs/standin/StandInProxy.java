/*
 * Stand-in for the BungeeCord proxy, which no registry here serves. It loads plug-in jars with the
 * API's own PluginManager and holds only what they and the PluginManager call: a logger, the online
 * players, the console and the commands. Players and the console keep every message they are sent.
 * Every other member throws UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager;
	/** Online players by name, found ignoring case as the proxy finds them. */
	private final Map<String, ProxiedPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final CommandSender console = sender(CommandSender.class, "CONSOLE");

	/** Sets itself as the proxy instance, which can be done once a JVM, and loads the jars of the folder. */
	public StandInProxy(File pluginsFolder) {
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/**
	 * Arguments: the plug-in folder, then the players who are online. Each line of standard input is
	 * "<player|console> <command line>", "+Name" for a player who joins or "-Name" for one who leaves.
	 */
	public static void main(String[] args) throws Exception {
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		for (int i = 1; i < args.length; i++) {
			proxy.join(args[i]);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] parts = line.trim().split(" ", 2);
			CommandSender sender = parts[0].equalsIgnoreCase("console") ? proxy.getConsole() : proxy.getPlayer(parts[0]);
			if (line.startsWith("+")) {
				proxy.join(line.substring(1));
			} else if (line.startsWith("-")) {
				proxy.leave(line.substring(1));
			} else if (sender == null || parts.length < 2
					|| !proxy.getPluginManager().dispatchCommand(sender, parts[1].replaceFirst("^/", ""))) {
				System.out.println("Not understood: " + line);
			}
		}
	}

	public ProxiedPlayer join(String name) {
		ProxiedPlayer player = sender(ProxiedPlayer.class, name);
		players.put(name, player);
		return player;
	}

	public void leave(String name) {
		players.remove(name);
	}

	/** Every message that the player or the console was sent, in order. */
	public static List<String> messages(CommandSender sender) {
		return ((Sender) Proxy.getInvocationHandler(sender)).messages;
	}

	private static <T extends CommandSender> T sender(Class<T> type, String name) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Sender(name)));
	}

	/** A player or the console: has a name, keeps what it is sent and prints it as "name <- text". */
	private static class Sender implements InvocationHandler {
		private final String name;
		private final List<String> messages = new ArrayList<>();

		Sender(String name) {
			this.name = name;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getName().equals("getName")) {
				return name;
			}
			// Only sendMessage(String) is recorded. The BaseComponent overloads throw here, while
			// the proxy's own players and console accept them.
			if (method.getName().equals("sendMessage") && args[0] instanceof String) {
				messages.add((String) args[0]);
				System.out.println(name + " <- " + args[0]);
				return null;
			}
			// equals, hashCode, toString and hasPermission also end up here and throw. A sender
			// therefore cannot be a hash key or be printed, unlike the proxy's own senders.
			throw new UnsupportedOperationException(method.getName());
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return Collections.emptyList();
	}

	/** The PluginManager asks it whether to log players' commands: it does not. */
	@Override
	public ProxyConfig getConfig() {
		return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] { ProxyConfig.class },
				(proxy, method, args) -> {
					if (method.getName().equals("isLogCommands")) {
						return false;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTranslation(String name, Object... args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(String reason) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public File getPluginsFolder() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TaskScheduler getScheduler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}
}
