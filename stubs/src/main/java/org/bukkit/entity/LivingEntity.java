// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.entity;

public class LivingEntity extends Entity {
    private final Player killer;

    public LivingEntity(EntityType type, Player killer) {
        super(type);
        this.killer = killer;
    }

    public Player getKiller() {
        return killer;
    }
}
