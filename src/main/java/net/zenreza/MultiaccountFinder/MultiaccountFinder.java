/*
 * Acts as the proxy plugin's entry point. On enable it loads settings.yml, fills in missing MySQL
 * connection defaults and copies the values into public fields. It then builds the MySQL helper
 * with this plugin as its argument, registers the login listener and the command under two names,
 * connects, creates the table and starts metrics. The command and listener reach the helper
 * through getMySQL on the shared plugin reference. getCon and setCon hold a JDBC Connection for
 * whichever code sets it.
 */
package net.zenreza.MultiaccountFinder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.zenreza.MultiaccountFinder.Commands.Command_AccountFinder;
import net.zenreza.MultiaccountFinder.Listener.LoginEvent_Listener;
import net.zenreza.MultiaccountFinder.Utils.Metrics;
import net.zenreza.MultiaccountFinder.Utils.MySQL;

public class MultiaccountFinder extends Plugin {
	
	private MultiaccountFinder instance;
	private MySQL mySQL;
	private Metrics metrics;
	
	public String prefix = "§f[§4AccountFinder§f] ";
	
	public String mysqlHost;
	public Integer mysqlPort;
	public String mysqlUser;
	public String mysqlDatabase;
	public String mysqlPassword;
	
	private Connection con;
	
	public File file;
	public Configuration config;
	
	@Override
	public void onEnable() {
		// Order matters: createConfig fills the mysql fields before the helper is built and
		// connect runs, and registerInstances creates mySQL before the listener or command can
		// call getMySQL.
		createConfig();
		registerInstances();
		registerListener();
		registerCommands();
		
        mySQL.connect();
        mySQL.createTable();
        
        // An IOException from creating or starting Metrics is caught, so enabling still finishes
        // and prints the banner.
        try {
            metrics = new Metrics(this);
            metrics.start();
        } catch(IOException e){
        }
		
		ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
		ProxyServer.getInstance().getConsole().sendMessage("§7The plugin was §asuccessfully §7activated");
		ProxyServer.getInstance().getConsole().sendMessage("§7Plugin by§8: §eKiro | Sam");
		ProxyServer.getInstance().getConsole().sendMessage("§7Plugin Version§8: §e" + this.getDescription().getVersion());
		ProxyServer.getInstance().getConsole().sendMessage("§8-----------===== " + prefix + "§8=====-----------");
	}
	
	@Override
	public void onDisable() {
		
	}
	
	/**
	 * instance is set to this plugin and returned by getInstance.
	 */
	private void registerInstances(){
		 instance = this;
         mySQL = new MySQL(this);		
	}
	
	private void registerListener(){
		new LoginEvent_Listener(this);
	}
	
	private void registerCommands(){
		// Both registrations use separate instances of the same class, so /af behaves exactly like
		// /accountfinder.
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new Command_AccountFinder("accountfinder", this));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new Command_AccountFinder("af", this));
	}
	
	private void createConfig(){
		try {
			if (!getDataFolder().exists()) {
				getDataFolder().mkdir();
			}

			file = new File(getDataFolder().getPath(), "settings.yml");
			if (!file.exists()) {
				file.createNewFile();
			}

			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
					
			// Defaults are set only for missing keys, so values already in the file are kept. The
			// save below then leaves a new install with a complete settings.yml to edit.
			if (!config.getKeys().contains("MySQL_Host")) {
				config.set("MySQL_Host", "localhost");
			}
			if (!config.getKeys().contains("MySQL_Port")) {
				config.set("MySQL_Port", 3306);
			}
			if (!config.getKeys().contains("MySQL_User")) {
				config.set("MySQL_User", "root");
			}
			if (!config.getKeys().contains("MySQL_Database")) {
				config.set("MySQL_Database", "servermanager_db");
			}
			if (!config.getKeys().contains("MySQL_Password")) {
				config.set("MySQL_Password", "passw0rd");
			}	
			
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
			
			mysqlHost = config.getString("MySQL_Host");
			mysqlPort = config.getInt("MySQL_Port");
			mysqlUser = config.getString("MySQL_User");
			mysqlDatabase = config.getString("MySQL_Database");
			mysqlPassword = config.getString("MySQL_Password");			
		} catch (Exception ex) {
			ProxyServer.getInstance().getConsole().sendMessages(prefix + "§cThe config could not be created! Please PM Samwise1999 with the following StackTrace on the SpigotForums!");
			ProxyServer.getInstance().getConsole().sendMessages(prefix + "§7================================§4COPY STACK TRACE FROM HERE§7================================");
			ex.printStackTrace();
			ProxyServer.getInstance().getConsole().sendMessages(prefix + "§7================================§4COPY STACK TRACE UP TO HERE§7================================");
		}
	}
	
	public MultiaccountFinder getInstance(){
		return instance;
	}
	
	public MySQL getMySQL(){
		return mySQL;
	}
	
	public void setCon(Connection con) {
		this.con = con;
	}
	
	public Connection getCon() {
		return con;
	}
}
