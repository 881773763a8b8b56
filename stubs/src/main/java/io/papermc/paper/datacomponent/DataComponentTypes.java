// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package io.papermc.paper.datacomponent;

public enum DataComponentTypes {
    DAMAGE,
    MAX_DAMAGE
}
