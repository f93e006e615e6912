/*
 * Stand-in for the plugin's usage-statistics reporter. Its statistics server can't be reached
 * from here and no registry serves the class, so this one only lets onEnable run: it reports
 * nothing.
 */
package net.zenreza.MultiaccountFinder.Utils;

import java.io.IOException;

import net.md_5.bungee.api.plugin.Plugin;

public class Metrics {
	
	public Metrics(Plugin plugin) throws IOException {
	}
	
	public void start() {
	}
}
