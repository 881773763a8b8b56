// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {

    /** A plug-in's key takes the plug-in's name, lowercased, as its namespace. */
    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "ns:key", or a key without ':' in the minecraft namespace. */
    public static NamespacedKey fromString(String text) {
        int sep = text.indexOf(':');
        return sep < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, sep), text.substring(sep + 1));
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
