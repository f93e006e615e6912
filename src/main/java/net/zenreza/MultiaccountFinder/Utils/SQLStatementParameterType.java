package net.zenreza.MultiaccountFinder.Utils;

/**
 * Which setter MySQL uses to bind a SQLStatementParameter.
 */
public enum SQLStatementParameterType {
	STRING, INT, DOUBLE, BOOL, LONG
}
