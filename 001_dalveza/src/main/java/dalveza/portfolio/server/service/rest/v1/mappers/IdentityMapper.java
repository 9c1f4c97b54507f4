/*
 * Returns its input unchanged, for places that need a JSONMapper but no conversion.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

public class IdentityMapper<T> implements JSONMapper <T, T> {

    @Override
    public T map(T t) {
        return t;
    }
}
