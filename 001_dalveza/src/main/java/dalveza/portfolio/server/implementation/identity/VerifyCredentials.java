/*
 * Checks a user name and password against the database with no session or admin check, and reports
 * a mismatch by throwing an InvalidCredentials fault.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Completes without error only if the user credentials are valid.
 *
 */
public class VerifyCredentials implements Invocable<Void>{

	public VerifyCredentials(String userName, String password){
		this.userName = userName;
		this.password = password;
	}
	
	@Override
	public Void invoke() throws DamEspException{
		DB db = new DB();
		if (!db.checkLogin(userName, password)){
			// The message does not say whether the name or the password was wrong.
			throw new DamEspException(FaultCode.InvalidCredentials, "Invalid credentials.");
		}
		return null;
	}

	private String userName;
	private String password;
}
