// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.attribute;

import java.util.UUID;

import org.bukkit.inventory.EquipmentSlot;

public record AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlot slot) {
    public enum Operation {
        ADD_NUMBER
    }
}
