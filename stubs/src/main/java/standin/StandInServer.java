// Stand-in for the Paper server (a host program, not rebuilt): it loads the plug-in jar, runs its tasks,
// events, services and commands, and reads console lines. There is no game.
package standin;

import io.papermc.paper.command.brigadier.*;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    /** Every repeating task scheduled, cancelled or not. */
    public final List<ScheduledTask> repeatingTasks = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String name) { return true; }
    };
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) server.console(line);
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in from a jar or classes folder, enables it and registers its commands. */
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = Class.forName((String) description.get("main"), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        PluginMeta meta = () -> String.valueOf(description.get("version"));
        plugin.init(this, meta, new File(folder, "plugins/" + name), logger);
        Commands registrar = (label, summary, aliases, command) -> {
            aliases.forEach(alias -> commands.put(alias, command));
            commands.put(label, command);
            // Paper returns only the labels this call registered, with their namespaced forms, but
            // here every label known so far is returned.
            return Set.copyOf(commands.keySet());
        };
        onServerThread(() -> {
            plugin.onEnable();
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar);
        });
        return plugin;
    }

    /** Runs one console line on the server thread. */
    public void console(String line) {
        onServerThread(() -> {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> players.put(words[1].toLowerCase(Locale.ROOT), new OnlinePlayer(this, words[1], words.length > 2 && words[2].equals("op")));
                    case "quit" -> players.remove(words[1].toLowerCase(Locale.ROOT));
                    case "as" -> dispatchCommand(Objects.requireNonNull(getPlayerExact(words[1]), "no player " + words[1]), words[2]);
                    default -> dispatchCommand(console, line.trim());
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace(out);
            }
        });
    }

    public void stop() {
        if (serverThread.isShutdown()) return;
        onServerThread(plugin::onDisable);
        serverThread.shutdownNow();
        async.shutdownNow();
    }

    private void print(String text) {
        out.println(text.replaceAll("§.", ""));
    }

    private void onServerThread(Runnable task) {
        try {
            serverThread.submit(task).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getCause() != null ? ex.getCause() : ex);
        }
    }

    /**
     * This is a fixed value here, while Paper returns the version of the game it runs.
     */
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Paper runs the task on a later tick of the global region, but here it is queued on the
     * single server thread.
     */
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return (owner, run) -> serverThread.execute(run); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        BasicCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("[server] ran: " + commandLine);
        } else {
            command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        }
        return true;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return new AsyncScheduler() {
            @Override
            public ScheduledTask runNow(Plugin owner, Consumer<ScheduledTask> task) {
                Task handle = new Task();
                handle.future = async.submit(() -> task.accept(handle));
                return handle;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin owner, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
                Task handle = new Task();
                handle.future = async.scheduleAtFixedRate(() -> task.accept(handle), initialDelay, period, unit);
                repeatingTasks.add(handle);
                return handle;
            }
        };
    }

    private static final class Task implements ScheduledTask {
        private volatile Future<?> future;

        @Override public void cancel() { future.cancel(false); }
        @Override public boolean isCancelled() { return future.isCancelled(); }
    }

    private record OnlinePlayer(StandInServer server, String name, boolean op) implements Player {
        @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }
        /**
         * Ops get every permission here and others get none, while Paper also honours each
         * registered permission's declared default, such as true for everyone.
         */
        @Override public boolean hasPermission(String permission) { return op; }
        @Override public boolean isOnline() { return server.players.get(name.toLowerCase(Locale.ROOT)) == this; }
    }
}
