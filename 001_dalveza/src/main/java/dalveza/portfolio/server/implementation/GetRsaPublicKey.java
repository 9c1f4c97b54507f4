/*
 * Returns the server's public key specification from PKEUtils; no session is checked, so any
 * caller can obtain it.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

public class GetRsaPublicKey implements Invocable<KeySpecification> {

	@Override
	public KeySpecification invoke() {
        return PKEUtils.getPublicKeySpecification();
    }
}
