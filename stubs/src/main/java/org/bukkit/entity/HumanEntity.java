// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.entity;

public class HumanEntity extends LivingEntity {
    public HumanEntity(EntityType type) {
        super(type, null);
    }
}
