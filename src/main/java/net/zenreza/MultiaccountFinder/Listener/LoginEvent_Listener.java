/*
 * Records each player who finishes logging in through the proxy. On every PostLoginEvent, an async
 * task makes sure an account row exists for the player's uuid, or updates the stored name if it
 * differs from the current one. It then adds a login entry for the player.
 */
package net.zenreza.MultiaccountFinder.Listener;

import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.zenreza.MultiaccountFinder.MultiaccountFinder;

public class LoginEvent_Listener implements Listener {
	
	private final MultiaccountFinder plugin;
		
	public LoginEvent_Listener(MultiaccountFinder multiaccountFinder) {
		this.plugin = multiaccountFinder;
		// The constructor registers the listener itself, so creating an instance is all the plugin
		// has to do.
		plugin.getProxy().getPluginManager().registerListener(plugin, this);
	}
	
	@EventHandler
	public void onLogin(final PostLoginEvent e) {
		ProxyServer.getInstance().getScheduler().runAsync(plugin, new Runnable() {
			
			@Override
			public void run() {
				ProxiedPlayer p = e.getPlayer();
				String name = p.getName();
				UUID uuid = p.getUniqueId();
				
				// keep the stored name in sync with the current one
				if (!plugin.getMySQL().hasAccount(uuid)) {
					plugin.getMySQL().createAccount(uuid, name);
				} else {
					if (!plugin.getMySQL().getName(uuid.toString()).equals(name)) {
						plugin.getMySQL().setName(uuid, name);
					}
				}
				plugin.getMySQL().createEntry(p);
			}
		});
	}
}
