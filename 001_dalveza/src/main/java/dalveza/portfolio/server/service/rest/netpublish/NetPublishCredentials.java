/*
 * Plain holder for a user name and password with public fields.
 */
package dalveza.portfolio.server.service.rest.netpublish;

public class NetPublishCredentials {
	public String userName;
	public String password;
}
