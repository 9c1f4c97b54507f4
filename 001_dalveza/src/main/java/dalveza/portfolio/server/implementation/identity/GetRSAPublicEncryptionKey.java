/*
 * Returns the server's RSA public key specification from PKEUtils; it holds no state, takes no
 * session and makes no permission check.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

public class GetRSAPublicEncryptionKey
  implements Invocable<KeySpecification> {

    @Override
    public KeySpecification invoke()
      throws DamEspException {
        return PKEUtils.getPublicKeySpecification();
    }
}
