/*
 * Stand-in for the BungeeCord proxy program, which no registry serves. It does the proxy's part
 * for the plugin and no more: it loads the jars in its plugins folder through the API's own
 * PluginManager and reads console lines from standard input:
 *   login <name> <uuid> <ip> [admin]   a player joins; "admin" grants multiaccountfinder.admin
 *   <name> <command line>              a player who logged in runs a command, e.g. "Alice af count"
 *   <command line>                     the console runs a command, e.g. "af"
 * A player's messages print as "<name> < <text>", the console's as they are, colours stripped.
 * Members that neither the plugin nor the PluginManager call throw UnsupportedOperationException.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final File pluginsFolder;
	private final PrintStream out;
	private final Logger logger = Logger.getLogger("StandInProxy");
	private final ExecutorService async = Executors.newCachedThreadPool();
	private final Map<String, ProxiedPlayer> players = new HashMap<String, ProxiedPlayer>();
	private final CommandSender console;
	private final TaskScheduler scheduler;
	private final ProxyConfig config;
	private final PluginManager pluginManager;

	public StandInProxy(File pluginsFolder, PrintStream out) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
		ProxyServer.setInstance(this);
		console = standIn(CommandSender.class, "CONSOLE", null, null, true);
		scheduler = standIn(TaskScheduler.class, null, null, null, false);
		config = standIn(ProxyConfig.class, null, null, null, false);
		pluginManager = new PluginManager(this);
	}

	public static void main(String[] args) throws Exception {
		StandInProxy proxy = new StandInProxy(new File("plugins"), System.out);
		proxy.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			proxy.handle(line);
		}
		System.exit(0);
	}

	public void start() {
		pluginsFolder.mkdirs();
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public void handle(String line) {
		String command = line.trim();
		String[] words = command.split("\\s+");
		if (words[0].equals("login") && words.length >= 4) {
			ProxiedPlayer player = standIn(ProxiedPlayer.class, words[1], UUID.fromString(words[2]),
					new InetSocketAddress(words[3], 25565), words.length > 4 && words[4].equals("admin"));
			players.put(words[1], player);
			pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> {
			}));
		} else if (players.containsKey(words[0]) && words.length > 1) {
			pluginManager.dispatchCommand(players.get(words[0]), command.substring(words[0].length()).trim());
		} else if (!command.isEmpty()) {
			pluginManager.dispatchCommand(console, command);
		}
	}

	/** A player, the console, the config or the scheduler: only the members that are called. */
	private <T> T standIn(Class<T> type, String name, UUID uuid, InetSocketAddress address, boolean admin) {
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
				return name;
			case "getUniqueId":
				return uuid;
			case "getAddress":
				return address;
			// Every permission node gives the same flag, set by "admin" at login and true for the
			// console. BungeeCord instead checks the node against the sender's granted
			// permissions.
			case "hasPermission":
				return admin;
			// Prints the text instead of sending chat to a client. A player's lines are prefixed
			// by "name < " so senders can be told apart.
			case "sendMessage":
			case "sendMessages":
				for (String text : args[0] instanceof String[] ? (String[]) args[0] : new String[] {(String) args[0]}) {
					out.println((uuid == null ? "" : name + " < ") + ChatColor.stripColor(text));
				}
				return null;
			// Never logs commands, whatever a BungeeCord config would say.
			case "isLogCommands":
				return false;
			// Runs the task at once on a cached pool and returns null. BungeeCord's runAsync
			// returns a ScheduledTask instead.
			case "runAsync":
				async.execute((Runnable) args[1]);
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	@Override
	public Logger getLogger() {
		return logger;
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
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}


	// Called by neither the plugin nor the PluginManager.
	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
