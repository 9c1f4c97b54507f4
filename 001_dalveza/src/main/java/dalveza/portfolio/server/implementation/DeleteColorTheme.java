/*
 * Deletes a named color theme. invoke validates the session and requires a non-empty name. It
 * looks the theme up first, so an unknown name yields ItemNotFound, and then runs the delete
 * inside a DB.Transaction. Checked failures are rewrapped as DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class DeleteColorTheme implements Invocable<Void>
{
	private String sessionId;
	private String name;
	
	public DeleteColorTheme(String theSessionId, String theName)
	{
		sessionId = theSessionId;
		name = theName;
	}
	
	
	@Override
	public Void invoke() throws DamEspException 
	{
		
		try {SessionFactory.getInstance().validate(sessionId);} catch (InvalidCredentialsException ice) {throw DamEspException.damEspExceptionForEspException(ice);}
		
		ValidationUtils.checkNullOrEmptyParameter(name, "name");
		
		String colorTheme;
		try 
		{
			colorTheme = new DB().getColorTheme(name);
		}
		catch (Exception e) {throw DamEspException.damEspExceptionForException(e);}
		
		// The lookup result is used only for this existence check; the theme's contents are not
		// needed for the delete.
		if (colorTheme == null) throw new DamEspException(FaultCode.ItemNotFound, "The color theme '" + name + "' was not found");

		
		try {new DeleteColorThemeTransaction(name).execute();} catch (Exception e) {throw DamEspException.damEspExceptionForException(e);}
		
		return null;
	}
	
	/**
	 * Transaction wrapper whose runDatabaseCommands issues the single delete through the db handle
	 * that the base class holds.
	 */
	public static class DeleteColorThemeTransaction extends DB.Transaction<Void>
	{
		private String name;
		
		DeleteColorThemeTransaction(String theName)
		{
			super(new DB());
			name = theName;
		}
		
		@Override
		public Void runDatabaseCommands() throws Exception 
		{
			db.deleteColorTheme(name);
			return null;
		}	
	}

}
