// Stand-in for the maker's com.ixdeto.kit.prop.PropConstants (ixdeto kit library).
package com.ixdeto.kit.prop;

import java.util.Properties;

import org.springframework.core.env.PropertyResolver;

/**
 * Static access to the application's properties. Once PropConstantsProcessor has handed over the
 * Spring Environment, properties are read from it; before that (or in an app that declares no
 * PropConstantsProcessor) they are read from the JVM system properties.
 */
public class PropConstants {

    /**
     * Key of the application id.
     */
    private static final String APP_ID_KEY = "app.id";

    /**
     * Key of the environment name (e.g. -Denv=local).
     */
    private static final String ENV_KEY = "env";

    private static volatile PropertyResolver resolver;

    /**
     * Called by PropConstantsProcessor.
     */
    public static void setPropertyResolver(PropertyResolver propertyResolver) {
        resolver = propertyResolver;
    }

    /**
     * The property's value, or null when it is not set.
     */
    public static String getProperties(String key) {
        PropertyResolver current = resolver;
        if (current != null) {
            return current.getProperty(key);
        }
        return System.getProperty(key);
    }

    /**
     * The application id: the property "app.id".
     */
    public static String getAppId() {
        return getProperties(APP_ID_KEY);
    }

    /**
     * The environment name held by the given properties under "env", or null.
     */
    public static String getEnv(Properties properties) {
        return properties.getProperty(ENV_KEY);
    }
}
