package net.zenreza.MultiaccountFinder.Utils;

/**
 * One value bound to a PreparedStatement by MySQL.update and MySQL.getResult: its type tag, its
 * 1-based index in the statement and the value itself.
 */
public class SQLStatementParameter {
	
	public final SQLStatementParameterType type;
	public final int index;
	public final Object value;
	
	/**
	 * Nothing here checks that value suits type or that index is at least 1.
	 */
	public SQLStatementParameter(SQLStatementParameterType type, int index, Object value) {
		this.type = type;
		this.index = index;
		this.value = value;
	}
}
