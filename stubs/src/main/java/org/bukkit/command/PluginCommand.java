// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.command;

import java.util.List;

/** A command from plugin.yml; until an executor or tab completer is set, the plug-in itself answers. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, TabExecutor owner) {
        super(name);
        this.executor = owner;
        this.tabCompleter = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(CommandSender sender, String[] args) {
        return executor.onCommand(sender, this, getName(), args);
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        return tabCompleter.onTabComplete(sender, this, getName(), args);
    }
}
