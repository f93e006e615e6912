/*
 * Stores player logins and known accounts in two MySQL tables for a BungeeCord proxy, and answers
 * lookups used to spot several accounts behind one IP. All database work goes through one shared
 * connection held by the plugin: connect opens it, writes go through update, which commits each
 * statement, and reads go through getResult, which returns detached row copies. Every other method
 * builds its positional parameter list, calls one of those two, and turns the rows into
 * player-facing strings colored with § codes. createTable must run after a connection exists; it
 * calls connect itself when none is stored.
 */
package net.zenreza.MultiaccountFinder.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.zenreza.MultiaccountFinder.MultiaccountFinder;

public class MySQL {
	
	/**
	 * Owner of the shared connection and of the MySQL settings and message prefix read here.
	 */
	private final MultiaccountFinder plugin;
	
	/**
	 * Replaces any stored connection rather than reusing it, so calling it again reconnects. On
	 * failure the stored connection is left as it was and only console output is produced.
	 */
	public void connect() {
		if (isConnected()) {
			close();
		}
		
		try {
			Connection con = DriverManager.getConnection(
					"jdbc:mysql://" + plugin.mysqlHost + ":" + plugin.mysqlPort + "/" + plugin.mysqlDatabase
							+ "?autoReconnect=true",
					plugin.mysqlUser, plugin.mysqlPassword);
            // Auto-commit is off, so writes stay pending until update commits or rolls back.
            con.setAutoCommit(false);
			plugin.setCon(con);
			ProxyServer.getInstance().getConsole().sendMessages(plugin.prefix + "§7MySQL §asuccessfully §7connected to the database");
		} catch (Exception ex) {
			ProxyServer.getInstance().getConsole().sendMessages(plugin.prefix + "§cCould not connect to MySQL!"
					+ " Plugin doesn't work! Please PM ExampleAuthor with the following StackTrace on the SpigotForums, if you belive this is a plugin error!");
			ProxyServer.getInstance().getConsole().sendMessages(plugin.prefix + "§7================================§4COPY STACK TRACE FROM HERE§7================================");
			ex.printStackTrace();
			ProxyServer.getInstance().getConsole().sendMessages(plugin.prefix + "§7================================§4COPY STACK TRACE UP TO HERE§7================================");
		}
	}
	
	public void close() {
		if (isConnected()) {
			try {
				plugin.getCon().close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports only whether a connection object has been stored, not whether it is still open.
	 */
	public boolean isConnected() {
		return plugin.getCon() != null;
	}
	
	/**
	 * Runs both CREATE TABLE IF NOT EXISTS statements, so repeated calls leave existing tables and
	 * rows untouched. Any failure is reduced to one console line without a stack trace.
	 */
	public void createTable() {
		if (!isConnected()) {
			connect();
		}

		try {
			PreparedStatement create1 = plugin.getCon().prepareStatement(
					"CREATE TABLE IF NOT EXISTS multiaccountmanager_logins("
							+ "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
							+ "playername VARCHAR(100), " + "uuid VARCHAR(100), "
							+ "ip VARCHAR(100), " + "time VARCHAR(100), " + "millitime BIGINT)");
			PreparedStatement create2 = plugin.getCon().prepareStatement(
					"CREATE TABLE IF NOT EXISTS multiaccountmanager_users("
							+ "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
							+ "uuid VARCHAR(100), " + "playername VARCHAR(100))");
			create1.executeUpdate();
			create2.executeUpdate();
			create1.close();
			create2.close();
		} catch (Exception ex) {
			plugin.getProxy().getConsole().sendMessage(plugin.prefix + "§cCould not create the MySQL Table!");
		}

	}
	
	public synchronized void update(String qry, ArrayList<SQLStatementParameter> parameters) {
		// Synchronized so that one call's commit or rollback never ends another call's statement
		// on the shared connection.
		try (PreparedStatement ps = this.plugin.getCon().prepareStatement(qry)) {
			// Each parameter is bound at its own 1-based index with the setter matching its
			// declared type. The value must be of the boxed class for that type, or the cast
			// fails. A type with no case here is skipped, leaving its placeholder unbound.
			for (SQLStatementParameter parameter : parameters) {
				switch (parameter.type) {
				case STRING:
					ps.setString(parameter.index, (String) parameter.value);
					break;
				case INT:
					ps.setInt(parameter.index, (Integer) parameter.value);
					break;
				case DOUBLE:
					ps.setDouble(parameter.index, (Double) parameter.value);
					break;
				case BOOL:
					ps.setBoolean(parameter.index, (Boolean) parameter.value);
					break;
				case LONG:
					ps.setLong(parameter.index, (Long) parameter.value);
					break;
				default:
					break;
				}

			}
			ps.executeUpdate();
			// Commits right after the single statement, so each call is its own transaction.
			plugin.getCon().commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				// Undoes the failed statement so it does not linger in the open transaction for
				// the next commit.
				this.plugin.getCon().rollback();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Same binding rules as update, but for SELECTs and without synchronization or commit. Returns
	 * null when preparing or running the query throws SQLException.
	 */
	public ResultSet getResult(String qry, ArrayList<SQLStatementParameter> parameters) {
		try (PreparedStatement ps = this.plugin.getCon().prepareStatement(qry)) {

			for (SQLStatementParameter parameter : parameters) {
				switch (parameter.type) {
				case STRING:
					ps.setString(parameter.index, (String) parameter.value);
					break;
				case INT:
					ps.setInt(parameter.index, (Integer) parameter.value);
					break;
				case DOUBLE:
					ps.setDouble(parameter.index, (Double) parameter.value);
					break;
				case BOOL:
					ps.setBoolean(parameter.index, (Boolean) parameter.value);
					break;
				case LONG:
					ps.setLong(parameter.index, (Long) parameter.value);
					break;
				default:
					break;
				}

			}
			// The rows are copied out, so the statement and its result set are closed on return.
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			// populate reads every row into memory, so large tables cost memory in proportion to
			// their size.
			rows.populate(ps.executeQuery());
			return rows;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True when at least one users row has this UUID; any exception, including a null result,
	 * yields false.
	 */
	public boolean hasAccount(UUID uuid) {

		try {
			ResultSet rs = getResult("SELECT * FROM multiaccountmanager_users WHERE uuid = ?", new ArrayList<SQLStatementParameter>() {
				{
					add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, uuid.toString()));
				}
			});
			return rs.next();
		} catch (Exception ex) {
		}
		return false;

	}
	
	public void createEntry(final ProxiedPlayer p) {
		String[] ipsplit = p.getAddress().toString().split(":");
		String ip = ipsplit[0];
		ip = ip.replace("/", "");
		Date zeitstempel = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// The readable time is kept only for display; ordering and time windows use millitime.
		String time = simpleDateFormat.format(zeitstempel);

		final ArrayList<SQLStatementParameter> parameters = new ArrayList<SQLStatementParameter>();
		parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, p.getName()));
		parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 2, p.getUniqueId().toString()));
		parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 3, ip));
		parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 4, time));
		// Epoch milliseconds, read by the ORDER BY and 24-hour filters below.
		parameters.add(new SQLStatementParameter(SQLStatementParameterType.LONG, 5, System.currentTimeMillis()));

		update("INSERT INTO multiaccountmanager_logins (playername, uuid, ip, time, millitime) VALUES(?, ?, ?, ?, ?)",
				parameters);

	}
	
	/**
	 * Inserts a users row only when none exists for the UUID, so one login adds at most one row;
	 * an existing row keeps its old name. Exceptions are swallowed and nothing is written.
	 */
	public void createAccount(UUID uuid, String name) {
		try {

			ResultSet test = this.getResult("SELECT uuid FROM multiaccountmanager_users WHERE uuid = ?",
					new ArrayList<SQLStatementParameter>() {
						{
							add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, uuid.toString()));
						}
					});

			if (!test.next()) {
				ArrayList<SQLStatementParameter> parameters = new ArrayList<SQLStatementParameter>();
				parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, uuid.toString()));
				parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 2, name));
				update("INSERT INTO multiaccountmanager_users (uuid, playername) VALUES(?, ?)", parameters);
			}

		} catch (Exception e) {

		}
	}
	
	/**
	 * Counts by copying every login row and stepping through them, returning 0 if reading fails.
	 */
	public Integer getLoginCount() {
		int count = 0;
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_logins", new ArrayList<SQLStatementParameter>());
		try {
			while (rs.next())
				count++;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}
	
	/**
	 * Newest login for the UUID by millitime; null when the UUID has no logins or reading fails.
	 */
	public String getLastLoginIP(final String uuid) {
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_logins WHERE uuid = ? ORDER BY millitime DESC LIMIT 1", new ArrayList<SQLStatementParameter>() {
			{
				add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, uuid));
			}
		});
		try {
			if (rs.next())
				return rs.getString("ip");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same query as getLastLoginIP, formatted as a time and IP line; null when there is no login.
	 */
	public String getLastLogin(final String uuid) {
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_logins WHERE uuid = ? ORDER BY millitime DESC LIMIT 1",
						new ArrayList<SQLStatementParameter>() {
							{
								add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, uuid));
							}
						});
		try {
			if (rs.next())
				return "§7At§8: §e" + rs.getString("time") + " §7from the IP Address§8: §e" + rs.getString("ip");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Despite the name, the argument is matched against the uuid column.
	 */
	public ArrayList<String> getLoginsByName(final String uuid) {
		ArrayList<String> logins = new ArrayList<String>();
		// only logins from the last 24 hours
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_logins WHERE uuid = ? AND millitime > ?",
				new ArrayList<SQLStatementParameter>() {
					{
						add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, uuid));
						// 86400000 is 24 × 60 × 60 × 1000 milliseconds, so a login at now minus 25
						// hours fails millitime > cutoff.
						add(new SQLStatementParameter(SQLStatementParameterType.LONG, 2, System.currentTimeMillis() - 86400000));
					}
				});
		try {
			while (rs.next())
				logins.add("§7As§8: §c" + rs.getString("playername") + " §7at§8: §e" + rs.getString("time")
						+ " §7from the IP Address§8: §e" + rs.getString("ip"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return logins;

	}
	
	/**
	 * Returns every login from the IP with no time limit, one formatted line per row.
	 */
	public ArrayList<String> getLoginsByIP(final String ip) {
		ArrayList<String> logins = new ArrayList<String>();
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_logins WHERE ip = ?",
				new ArrayList<SQLStatementParameter>() {
					{
						add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, ip));
					}
				});
		try {
			while (rs.next())
				logins.add("§7As§8: §e" + rs.getString("playername") + " §7at§8: §e" + rs.getString("time"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return logins;

	}
	
	public ArrayList<String> getSecondAccounts(final String ip) {
		ArrayList<String> uuids = new ArrayList<String>();
		// distinct uuids that logged in from this IP in the last 24 hours
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_logins WHERE ip = ? AND millitime > ?",
				new ArrayList<SQLStatementParameter>() {
					{
						add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, ip));
						add(new SQLStatementParameter(SQLStatementParameterType.LONG, 2,
								System.currentTimeMillis() - 86400000));
					}
				});
		try {
			while (rs.next()) {
				String uuid = rs.getString("uuid");
				// Keeps the first occurrence only, so a UUID with five recent logins from the IP
				// appears once, in order of first appearance.
				if (!uuids.contains(uuid))
					uuids.add(uuid);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return uuids;

	}
	
	/**
	 * When several rows share the UUID the last row read wins; null when none match.
	 */
	public String getName(String uuid) {
		String name = null;
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_users WHERE uuid = ?",
				new ArrayList<SQLStatementParameter>() {
					{
						add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, uuid));
					}
				});
		try {
			while (rs.next())
				name = rs.getString("playername");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return name;

	}
	
	/**
	 * Reverse of getName: last matching row's UUID, or null if the name is unknown.
	 */
	public String getUUID(String name) {
		String uuid = null;
		ResultSet rs = getResult("SELECT * FROM multiaccountmanager_users WHERE playername = ?",
				new ArrayList<SQLStatementParameter>() {
					{
						add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, name));
					}
				});
		try {
			while (rs.next())
				uuid = rs.getString("uuid");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return uuid;

	}
	
	public void setName(UUID uuid, String name) {
		ArrayList<SQLStatementParameter> parameters = new ArrayList<SQLStatementParameter>();
		parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 1, name));
		// Indices follow the placeholder order in the SQL: name first, then the UUID in the WHERE
		// clause.
		parameters.add(new SQLStatementParameter(SQLStatementParameterType.STRING, 2, uuid.toString()));
		update("UPDATE multiaccountmanager_users SET playername = ? WHERE uuid = ?", parameters);
	}

	public MySQL(MultiaccountFinder plugin) {
		this.plugin = plugin;
	}
	
}
