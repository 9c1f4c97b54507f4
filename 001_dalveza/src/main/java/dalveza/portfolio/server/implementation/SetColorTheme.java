/*
 * Saves a named color theme. The session is validated and both name and colors must be non-empty.
 * The save then runs as a DB transaction that creates the theme or updates an existing one with
 * that name. Any error from the transaction is converted into a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class SetColorTheme implements Invocable<Void> {
	private String sessionId;
	private String name;
	private String colors;
	
	public SetColorTheme(String sessionId, String name, String colors) {
		this.sessionId = sessionId;
		this.name = name;
		this.colors = colors;
	}
	
	public Void invoke() throws DamEspException {
        try {
            // Only a valid session is required here; no catalog or permission check is made.
            SessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException ice) {
            throw DamEspException.damEspExceptionForEspException(ice);
        }
		ValidationUtils.checkNullOrEmptyParameter(name, "name");		
		ValidationUtils.checkNullOrEmptyParameter(colors, "colors");
		
		try {
			SetColorThemeTransaction t;
			t = new SetColorThemeTransaction(name, colors);
			t.execute();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		return null;
	}
	
	/**
	 * Wraps one createOrUpdateColorTheme call in a DB.Transaction, so the write runs through the
	 * transaction's execute.
	 */
	public static class SetColorThemeTransaction extends DB.Transaction<Void> {
		private String name;
		private String colors;
		
		public SetColorThemeTransaction(String name, String colors) {
			super(new DB());
			this.name = name;
			this.colors = colors;
		}

		public Void runDatabaseCommands() throws Exception {
			db.createOrUpdateColorTheme(name, colors);
			return null;
		}
	};
}
