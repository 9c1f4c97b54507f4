/*
 * Lists the configurable ports, each tied to the property name used to refer to it, with the two
 * HTTP ports flagged as JBoss ports.
 */
package dalveza.esp.admin.system;

public enum PortType {
    esp_http_port("esp.port.http", true),
    esp_https_port("esp.port.https", true),
    esp_admin_web_app_port("esp.port.admin-web-app"),
    esp_admin_web_app_ssl_port("esp.port.admin-web-app-ssl");

    /**
     * Defaults to false, so entries built with the one-argument constructor are not JBoss ports.
     */
    private boolean jbossPort = false;
    private String property;

    PortType(String property) {
        this.property = property;
    }

    PortType(String property, boolean isJbossPort) {
        this.property = property;
        jbossPort = isJbossPort;
    }

    public String getProperty() {
        return this.property;
    }

    public boolean isJbossPort() {
        return this.jbossPort;
    }

    public static PortType valueForProperty(final String property) {

        if (null == property) {
            throw new IllegalArgumentException("property cannot be null.");
        }

        // Lookup is a linear, case-sensitive exact match, so "esp.port.http" yields esp_http_port.
        for (PortType t : PortType.values()) {
            if (property.equals(t.getProperty())) {
                return t;
            }
        }

        throw new IllegalArgumentException("No port type associated with property: " + property);
    }

    /**
     * Null and unknown names both give false, because valueForProperty throws for each.
     */
    public static boolean isValidType(String propertyName) {
        try {
            PortType.valueForProperty(propertyName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
