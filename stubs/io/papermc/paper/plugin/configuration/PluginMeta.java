// Stand-in for the server's API (Paper): only the members the plug-in calls.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plug-in's plugin.yml says about it. */
public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();

    String getDescription();

    List<String> getAuthors();

    String getWebsite();
}
