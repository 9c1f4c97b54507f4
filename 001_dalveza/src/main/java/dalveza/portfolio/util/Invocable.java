/*
 * Declares a generic callback whose invoke returns a T or throws DamEspException.
 */
package dalveza.portfolio.util;

public interface Invocable<T> {
	public T invoke() throws DamEspException;
}
