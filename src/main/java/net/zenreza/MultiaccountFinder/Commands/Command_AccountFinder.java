/*
 * Handles the accountfinder command for in-game players with the multiaccountfinder.admin
 * permission, dispatching on the argument count and the first argument to queries on the plugin's
 * MySQL helper. The sender and permission checks run on the calling thread. Every query and its
 * replies run inside one task on the proxy scheduler's async pool, so database calls happen away
 * from the thread that delivered the command. With no arguments it prints the help lines;
 * otherwise it answers count, namelist, altaccounts or lastlogin.
 */
package net.zenreza.MultiaccountFinder.Commands;

import java.util.ArrayList;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.command.PlayerCommand;
import net.zenreza.MultiaccountFinder.MultiaccountFinder;

/**
 * The plugin registers two separate instances of this class, under accountfinder and af, and both
 * share the same plugin reference.
 */
public class Command_AccountFinder extends PlayerCommand {

	private final MultiaccountFinder plugin;
	
	public Command_AccountFinder(String name, MultiaccountFinder multiaccountFinder) {
		super(name);
		this.plugin = multiaccountFinder;
	}

	@Override
	public void execute(CommandSender sender, final String[] args) {
		if (sender instanceof ProxiedPlayer) {
			final ProxiedPlayer p = (ProxiedPlayer) sender;

			if (p.hasPermission("multiaccountfinder.admin")) {
				ProxyServer.getInstance().getScheduler().runAsync(plugin, new Runnable() {
					
					@Override
					public void run() {
						// Only the first help line carries the prefix; the rest are sent bare.
						if (args.length == 0) {
							p.sendMessage(plugin.prefix + "§7The following commands are available to you§8: §e[optional] <needed>");
							p.sendMessage("§e/accountfinder count §8- §7Count of all logins in the database");
							p.sendMessage("§e/accountfinder namelist §8- §7<name> §7List the last 5 logins of a player");
							p.sendMessage("§e/accountfinder altaccounts <name> §8- §7Lists possible alt accounts §c(Based on ip's, wich normaly change about every 24 hours)");
							p.sendMessage("§e/accountfinder lastlogin <Name> §8- §7Shows the last login of the player");
						} else if (args.length == 1) {
							if (args[0].equalsIgnoreCase("count")) {
								p.sendMessage(plugin.prefix + "§7There were §e" + plugin.getMySQL().getLoginCount() + " §7logins on your network");
							}
						} else if (args.length == 2) {
							if (args[0].equalsIgnoreCase("namelist")) {
								String playername = args[1];
								
								// getUUID is called once for this check and again for each use
								// below. The header shows the stored name for that uuid rather
								// than the spelling the sender typed.
								if (plugin.getMySQL().getUUID(playername) != null) {
									p.sendMessage(plugin.prefix + "§7Logins of §e" + plugin.getMySQL().getName(plugin.getMySQL().getUUID(playername)) + " §7(Last 24 hours) §8:");
									
									int i = 1;
									
									ArrayList<String> loginlist = plugin.getMySQL().getLoginsByName(plugin.getMySQL().getUUID(playername));
									
									for (String login : loginlist) {
										// Numbering counts down from size to 1. With 5 logins
										// the lines read 5, 4, 3, 2, 1.
										p.sendMessage("§e" + (loginlist.size()-i+1) + ". §7- " + login);
										// A blank line follows each entry as spacing.
										p.sendMessage(" ");
										i++;
									}
									
									
								} else {
									p.sendMessage(plugin.prefix + "§cThe player was'nt fount in the database");
								}
							} else if (args[0].equalsIgnoreCase("altaccounts")) {
								String name = args[1];
								
								if (plugin.getMySQL().getUUID(name) != null) {
									// The search keys on the IP that getLastLoginIP returns for
									// this uuid; a null IP ends with the no-ip notice instead.
									String ip = plugin.getMySQL().getLastLoginIP(plugin.getMySQL().getUUID(name));
									
									if (ip != null) {
										ArrayList<String>alts = plugin.getMySQL().getSecondAccounts(ip);
																				
										// the list contains the looked-up player as well
										if (alts.size() >= 2) {
											// Worked example: if three uuids come back, the header
											// reports 2 alt accounts, and the loop below prints
											// all three numbered 1 to 3.
											p.sendMessage(plugin.prefix + "§7The system found §e" + (alts.size()-1) + " §cpossible §7alt accounts (Last 24 hours)");
											
											int i = 1;
											
											for (String uuid : alts) {
												// Each uuid is turned back into a name by its own
												// getName call.
												p.sendMessage("§e" + i + ". §8- §7" + plugin.getMySQL().getName(uuid));
												p.sendMessage(" ");
												i++;
											}
										} else {
											p.sendMessage(plugin.prefix + "§cNo alt accounts were found");
										}
										
									} else {
										p.sendMessage(plugin.prefix + "§cNo ip found");
									}
								} else {
									p.sendMessage(plugin.prefix + "§cThe player was'nt fount in the database");
								}
							} else if (args[0].equalsIgnoreCase("lastlogin")) {
								String name = args[1];
								// An unknown name has no uuid, so getLastLogin finds no login and
								// returns null, which gets the same notice as in namelist.
								String lastlogin = plugin.getMySQL().getLastLogin(plugin.getMySQL().getUUID(name));
								p.sendMessage(plugin.prefix + (lastlogin != null ? lastlogin : "§cThe player was'nt fount in the database"));
							}
						}
					}
				});
		} else {
			// The refusal is sent directly and no async task is scheduled.
			p.sendMessage(plugin.prefix + "§cYou don't have permission to execute this command");
		}
		} else {
			sender.sendMessage("§cOnly ingame executable");
		}
	}
}
