/*
 * Drives the built plugin jar end to end: startProxy empties the plugin's two tables and the
 * plugins folder, starts StandInProxy on that folder with a PrintStream that records every printed
 * line in output, and logs in an admin player. Each test feeds console lines through proxy.handle,
 * then checks the database through query or the lines printed since the command through run.
 * Results can arrive on other threads, so login and run poll with await and fail after ten
 * seconds. All tests share one proxy, one connection and one output list, so each test uses its
 * own names, uuids and addresses to keep its row counts apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.mysql.cj.jdbc.JdbcConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job of the plugin through the stand-in proxy, which loads target/MultiaccountFinder.jar
 * from a fresh plugins folder, against the MariaDB server that .ci/run sets up.
 */
public class MultiaccountFinderTest {

	private static final List<String> output = new CopyOnWriteArrayList<String>();
	private static final File plugins = new File("target/test-plugins");
	private static Connection db;
	private static StandInProxy proxy;

	@BeforeClass
	public static void startProxy() throws Exception {
		// Same host, port, database, user and password that the first test expects in
		// settings.yml.
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/servermanager_db", "root", "passw0rd");
		// Dropping both tables lets the plugin create them again when enabled and makes the admin
		// login below the only row for its uuid.
		db.createStatement().executeUpdate("DROP TABLE IF EXISTS multiaccountmanager_logins, multiaccountmanager_users");
		if (plugins.exists()) {
			// Reverse order deletes children before their folders, because File.delete fails on a
			// folder that is not empty.
			Files.walk(plugins.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		plugins.mkdirs();
		// Files.copy without REPLACE_EXISTING throws if the jar is already there, which is why the
		// folder is wiped first.
		Files.copy(Paths.get("target/MultiaccountFinder.jar"), plugins.toPath().resolve("MultiaccountFinder.jar"));
		// Only println(String) is captured; text printed through other overloads reaches standard
		// output but not the output list.
		proxy = new StandInProxy(plugins, new PrintStream(System.out) {
			@Override
			public void println(String line) {
				output.add(line);
				super.println(line);
			}
		});
		proxy.start();
		// The trailing "admin" makes every permission check pass for Admin, which the later "Admin
		// af ..." commands rely on.
		login("Admin 00000000-0000-0000-0000-00000000000a 127.0.0.10 admin", 1);
	}

	@Test
	public void startWritesSettingsCreatesTablesAndRegistersCommands() throws Exception {
		assertEquals(Arrays.asList("MySQL_Host: localhost", "MySQL_Port: 3306", "MySQL_User: root",
				"MySQL_Database: servermanager_db", "MySQL_Password: passw0rd"),
				Files.readAllLines(new File(plugins, "MultiaccountFinder/settings.yml").toPath()));
		// The LIKE pattern matches both tables, and the expected list is in name order.
		assertEquals(Arrays.asList("multiaccountmanager_logins", "multiaccountmanager_users"),
				query("SHOW TABLES LIKE ?", "multiaccountmanager%"));
		List<String> commands = new ArrayList<String>();
		proxy.getPluginManager().getCommands().forEach(command -> commands.add(command.getKey()));
		assertTrue(commands.containsAll(Arrays.asList("accountfinder", "af")));
		assertTrue(output.contains("The plugin was successfully activated"));
		assertTrue(output.contains("Plugin Version: 1.0"));
	}

	@Test
	public void loginAddsTheAccountAndKeepsItsNameInStep() throws Exception {
		String uuid = "00000000-0000-0000-0000-00000000000b";
		// The second login keeps the uuid but changes the name. The users table must then hold one
		// row with the new name, while logins gets a second row, which is why the count waited for
		// rises to 2.
		login("Bob " + uuid + " 127.0.0.2", 1);
		assertEquals(Arrays.asList("Bob"), query("SELECT playername FROM multiaccountmanager_users WHERE uuid = ?", uuid));
		login("Bobby " + uuid + " 127.0.0.2", 2);
		assertEquals(Arrays.asList("Bobby"), query("SELECT playername FROM multiaccountmanager_users WHERE uuid = ?", uuid));
		assertEquals(Arrays.asList("Bob " + uuid + " 127.0.0.2", "Bobby " + uuid + " 127.0.0.2"),
				query("SELECT playername, uuid, ip FROM multiaccountmanager_logins WHERE uuid = ? ORDER BY id", uuid));
	}

	@Test
	public void afAloneShowsHelp() throws Exception {
		// run stops at the last help line, so this compares the whole help text.
		assertEquals(Arrays.asList("Admin < [AccountFinder] The following commands are available to you: [optional] <needed>",
				"Admin < /accountfinder count - Count of all logins in the database",
				"Admin < /accountfinder namelist - <name> List the last 5 logins of a player",
				"Admin < /accountfinder altaccounts <name> - Lists possible alt accounts (Based on ip's, wich normaly change about every 24 hours)",
				"Admin < /accountfinder lastlogin <Name> - Shows the last login of the player"),
				run("Admin af", "Admin < /accountfinder lastlogin <Name> - Shows the last login of the player"));
	}

	@Test
	public void countTellsAllLoginsAndNoStatementIsLeftOpen() throws Exception {
		// Read just before the command because logins from other tests accumulate, so no fixed
		// number can be expected.
		String count = query("SELECT COUNT(*) FROM multiaccountmanager_logins").get(0);
		run("Admin af count", "Admin < [AccountFinder] There were " + count + " logins on your network");
		Object plugin = proxy.getPluginManager().getPlugin("MultiaccountFinder");
		// getCon is reached by reflection since the test does not compile against the plugin's
		// class. The MySQL driver's active statement count must be 0 after the command.
		Connection con = (Connection) plugin.getClass().getMethod("getCon").invoke(plugin);
		assertEquals(0, con.unwrap(JdbcConnection.class).getActiveStatementCount());
	}

	@Test
	public void namelistNumbersTheLoginsFromTheCountDown() throws Exception {
		String uuid = "00000000-0000-0000-0000-00000000000d";
		login("Dana " + uuid + " 127.0.0.3", 1);
		login("Dana " + uuid + " 127.0.0.4", 2);
		// Times are read back from the table because the expected lines must match the stored
		// strings exactly.
		List<String> times = query("SELECT time FROM multiaccountmanager_logins WHERE uuid = ? ORDER BY id", uuid);
		String last = "Admin < 1. - As: Dana at: " + times.get(1) + " from the IP Address: 127.0.0.4";
		// Oldest login first, numbered 2, then a line holding a single space, then the newest,
		// numbered 1.
		assertEquals(Arrays.asList("Admin < [AccountFinder] Logins of Dana (Last 24 hours) :",
				"Admin < 2. - As: Dana at: " + times.get(0) + " from the IP Address: 127.0.0.3", "Admin <  ", last),
				run("Admin af namelist Dana", last));
		run("Admin af namelist Nobody", "Admin < [AccountFinder] The player was'nt fount in the database");
	}

	@Test
	public void altaccountsListsEachAccountOfTheLastIpOnce() throws Exception {
		// Erik logs in twice and Fay once, all from 127.0.0.5. The result must list each account
		// once: 2 accounts give "1 possible alt accounts".
		login("Erik 00000000-0000-0000-0000-00000000000e 127.0.0.5", 1);
		login("Fay 00000000-0000-0000-0000-00000000000f 127.0.0.5", 1);
		login("Erik 00000000-0000-0000-0000-00000000000e 127.0.0.5", 2);
		assertEquals(Arrays.asList("Admin < [AccountFinder] The system found 1 possible alt accounts (Last 24 hours)",
				"Admin < 1. - Erik", "Admin <  ", "Admin < 2. - Fay"), run("Admin af altaccounts Erik", "Admin < 2. - Fay"));
		login("Gus 00000000-0000-0000-0000-000000000001 127.0.0.6", 1);
		run("Admin af altaccounts Gus", "Admin < [AccountFinder] No alt accounts were found");
	}

	@Test
	public void lastloginTellsTimeAndIpOfTheNewestLogin() throws Exception {
		String uuid = "00000000-0000-0000-0000-000000000002";
		login("Hana " + uuid + " 127.0.0.7", 1);
		login("Hana " + uuid + " 127.0.0.8", 2);
		// DESC puts the newest login's time first.
		String time = query("SELECT time FROM multiaccountmanager_logins WHERE uuid = ? ORDER BY id DESC", uuid).get(0);
		run("Admin af lastlogin Hana", "Admin < [AccountFinder] At: " + time + " from the IP Address: 127.0.0.8");
	}

	@Test
	public void playersWithoutPermissionAndTheConsoleAreRefused() throws Exception {
		// Ivan logs in without "admin", so his permission check fails.
		login("Ivan 00000000-0000-0000-0000-000000000003 127.0.0.9", 1);
		run("Ivan af count", "Ivan < [AccountFinder] You don't have permission to execute this command");
		run("af count", "Only ingame executable");
	}

	@Test
	public void loginsOlderThanADayAreLeftOut() throws Exception {
		String uuid = "00000000-0000-0000-0000-000000000004";
		PreparedStatement old = db.prepareStatement("INSERT INTO multiaccountmanager_logins (playername, uuid, ip, time, millitime) VALUES(?, ?, ?, ?, ?)");
		old.setString(3, "127.0.0.11");
		old.setString(4, "01.01.2000 00:00:00");
		old.setLong(5, System.currentTimeMillis() - 25 * 3600 * 1000);
		for (String[] login : new String[][] {{"Jo", uuid}, {"Kim", "00000000-0000-0000-0000-000000000005"}}) {
			old.setString(1, login[0]);
			old.setString(2, login[1]);
			old.executeUpdate();
		}
		// Waits for 2 rows: the inserted old one plus this login.
		login("Jo " + uuid + " 127.0.0.11", 2);
		String last = "Admin < 1. - As: Jo at: " + query("SELECT time FROM multiaccountmanager_logins WHERE uuid = ? ORDER BY id DESC", uuid).get(0)
				+ " from the IP Address: 127.0.0.11";
		assertEquals(Arrays.asList("Admin < [AccountFinder] Logins of Jo (Last 24 hours) :", last), run("Admin af namelist Jo", last));
		run("Admin af altaccounts Jo", "Admin < [AccountFinder] No alt accounts were found");
	}

	/** Logs a player in and waits until the uuid (the second word) has that many login rows. */
	private static void login(String player, int logins) throws Exception {
		// handle returns before the row may be written, hence the wait.
		proxy.handle("login " + player);
		String count = String.valueOf(logins);
		// The second word of the line is the uuid. COUNT(*) comes back as text, so it is compared
		// with the count as a string.
		await(() -> query("SELECT COUNT(*) FROM multiaccountmanager_logins WHERE uuid = ?", player.split(" ")[1]).get(0).equals(count));
	}

	/** Runs a console line and returns what was printed from then on, once the given line is there. */
	private static List<String> run(String line, String until) throws Exception {
		// The position before the command marks where its lines start.
		int from = output.size();
		proxy.handle(line);
		await(() -> printedSince(from).contains(until));
		List<String> printed = printedSince(from);
		// Everything after the awaited line is dropped.
		return printed.subList(0, printed.indexOf(until) + 1);
	}

	private static List<String> printedSince(int from) {
		// Copying first keeps the view stable while other threads append.
		List<String> printed = new ArrayList<String>(output);
		return printed.subList(from, printed.size());
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Checks the condition before each 10 ms sleep and fails with "timed out" once 10 s have
		// passed.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Each row's columns, joined by spaces. */
	private static List<String> query(String sql, String... parameters) {
		List<String> rows = new ArrayList<String>();
		try {
			PreparedStatement statement = db.prepareStatement(sql);
			for (int i = 0; i < parameters.length; i++) {
				// Every parameter is bound as a string.
				statement.setString(i + 1, parameters[i]);
			}
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				List<String> columns = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Every column is read with getString, so numbers and times come back as text,
					// e.g. "2" for a count of 2.
					columns.add(rs.getString(i));
				}
				rows.add(String.join(" ", columns));
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return rows;
	}
}
