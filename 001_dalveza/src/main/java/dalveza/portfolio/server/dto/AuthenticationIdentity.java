package dalveza.portfolio.server.dto;

/**
 * The sign-in identity of a user: the name the user signs in with and the credential
 * (password) stored for it.
 */
public class AuthenticationIdentity {

	private String identity;
	private String credential;

	public AuthenticationIdentity() {
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}
}
