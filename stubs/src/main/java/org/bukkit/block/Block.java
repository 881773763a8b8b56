// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Block {
    private final Material type;
    private final BlockData blockData;

    public Block(Material type, BlockData blockData) {
        this.type = type;
        this.blockData = blockData;
    }

    public Material getType() {
        return type;
    }

    public BlockData getBlockData() {
        return blockData;
    }
}
