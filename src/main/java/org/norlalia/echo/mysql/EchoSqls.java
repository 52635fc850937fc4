package org.norlalia.echo.mysql;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.protobuf.Message;

import java.util.List;

import org.norlalia.echo.protobuf.Protobufs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchoSqls {

	private static final Logger logger = LoggerFactory.getLogger(EchoSqls.class);
	
	/**
	 * returns an SQL SELECT statement for the provided message and field 
	 * list. does not contain WHERE or any other statements.
	 * @param message sample message to inspect for fields/types.
	 * @param fields list of field names in the sample message to be selected.
	 * @return SQL string for SELECT statement
	 */
	public static String getSqlSelectFieldsForMessage(Message message, List<String> fields) {
		
		// Fields are checked against the message before any SQL is built, so only names the
		// message defines reach the statement.
		logger.debug("getSqlSelectFieldsForMessage(message,fields,tableName)");
		Preconditions.checkArgument(message != null, "null message");
		Preconditions.checkArgument(fields != null && ! fields.isEmpty(), "null/empty fields");
		
		List<String> allFields = Protobufs.getAllFieldNamesToUpperCase(message);
		for (String field : fields) {
			// Check ignores case, but the field is joined into the SQL exactly as the caller
			// spelled it.
			Preconditions.checkArgument(allFields.contains(field.toUpperCase()), "invalid field: " + field);
		}
		
		StringBuilder sqlStringBuilder = new StringBuilder();
		// Order follows the fields list; e.g. ["id","name"] gives "SELECT id,name".
		sqlStringBuilder.append("SELECT ").append(Joiner.on(",").join(fields));

		String sql = sqlStringBuilder.toString();
		
		logger.debug("sql: {}", sql);
		return sql;
	}
	
	/**
	 * not implemented; always returns null.
	 */
	public static String getSqlCreateTableForMessage(Message message) {
		return null;
	}
	
	/**
	 * Returns null.
	 */
	public static String getSqlReplaceIntoForMessage(Message message) {
		return null;
	}
	
}
