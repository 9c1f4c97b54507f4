package dalveza.portfolio.server.service.rest.v1;

/**
 * Maps a value of one type to another, for a REST request or response body.
 */
public interface JSONMapper<T, U> {

	U map(T t) throws Exception;
}
