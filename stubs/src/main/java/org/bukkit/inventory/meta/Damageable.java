// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.inventory.meta;

public interface Damageable {
    int getDamage();

    void setDamage(int damage);
}
