/*
 * Unit tests for PlatformOperationsFactory.makeOperations(String): bare "Win" and "Mac" names must
 * yield an implementation, while an unknown name and null must each throw
 * IllegalArgumentException.
 */
package dalveza.esp.admin.system;

import junit.framework.TestCase;

public class PlatformOperationsFactoryTest extends TestCase {
    /**
     * Only non-null is asserted, not which platform class was returned.
     */
    public void testMakeOperationsWin() {

        // Arrange
        String osName = "Win";

        // Act
        PlatformOperationsIF ops = PlatformOperationsFactory.makeOperations(osName);

        // Assert
        assertNotNull(ops);
    }

    public void testMakeOperationsMac() {

        // Arrange
        String osName = "Mac";

        // Act
        PlatformOperationsIF ops = PlatformOperationsFactory.makeOperations(osName);

        // Assert
        assertNotNull(ops);
    }

    public void testMakeOperationsUnknown() {

        try {
            // Arrange
            String osName = "Zyx";

            // Act
            PlatformOperationsFactory.makeOperations(osName);
        } catch (IllegalArgumentException e) {
            // Returning from the catch passes the test; falling through to fail means no exception
            // was thrown.
            return;
        }

        fail("Did not get expected exception");
    }

    /**
     * Null must be rejected before any substring matching.
     */
    public void testMakeOperationsNull() {

        try {
            // Arrange
            String osName = null;

            // Act
            PlatformOperationsFactory.makeOperations(osName);
        } catch (IllegalArgumentException e) {
            return;
        }

        fail("Did not get expected exception");
    }
}
