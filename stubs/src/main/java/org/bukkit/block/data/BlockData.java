// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.block.data;

public class BlockData {
    private final String text;

    public BlockData(String text) {
        this.text = text;
    }

    /** The id with its states, e.g. "minecraft:wheat[age=7]". */
    public String getAsString() {
        return text;
    }
}
