// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {
    private final List<HumanEntity> viewers = new ArrayList<>();

    public List<HumanEntity> getViewers() {
        return viewers;
    }
}
