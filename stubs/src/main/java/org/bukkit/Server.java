// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;

import java.util.Collection;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.*;

public interface Server {
    String getMinecraftVersion();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
}
