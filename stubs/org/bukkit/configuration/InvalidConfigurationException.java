// Stand-in for the server's API (Bukkit): only the members the plug-in calls.
package org.bukkit.configuration;

/** A configuration file that is not valid YAML or not a map at its top. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
