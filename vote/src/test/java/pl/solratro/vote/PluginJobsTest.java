/*
 * Checks the plugin's lifecycle through TestServer in a temporary folder: enabling creates the
 * data files, the command labels, the API service and one repeating poll task. A first enable
 * copies files from an older data folder, and the rewards subcommands change rewards.yml. Reload
 * swaps the poll task, non-admin players are refused, and disabling cancels polling and removes
 * the service. Each test starts its own server and closes it before ending.
 */
package pl.solratro.vote;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.file.*;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.solratro.vote.api.SolraTroVoteApi;

class PluginJobsTest {
    @TempDir
    Path folder;

    /**
     * Resolves a file inside the plugin's data folder under the temporary server folder.
     */
    private Path data(String name) {
        return folder.resolve("plugins/GlosujMCVote/" + name);
    }

    @Test
    void enableWritesFilesAndRegistersCommandAliasesApiAndPolling() throws Exception {
        try (TestServer test = new TestServer(folder)) {
            assertTrue(test.output().contains("włączony (Paper/Folia)"));
            for (String name : List.of("config.yml", "messages.yml", "rewards.yml")) assertTrue(Files.isRegularFile(data(name)), name);
            // Each label must reach the same command, shown by all of them printing the help
            // header.
            for (String label : List.of("glosujmc", "mcvote", "glosuj", "vote", "nagroda")) {
                assertTrue(test.console(label + " help").contains("[GłosujMC] Komendy:"), label);
            }
            assertNotNull(test.server.getServicesManager().load(SolraTroVoteApi.class));
            // Exactly one repeating task after enable, the polling job.
            assertEquals(1, test.server.repeatingTasks.size());
        }
    }

    @Test
    void firstEnableCopiesLegacyFilesAndLaterEnablesKeepTheirOwn() throws Exception {
        // The older folder is filled before the first start so the first enable finds files to
        // copy. It has no messages.yml, yet one is still created.
        Path legacy = Files.createDirectories(folder.resolve("plugins/SolraTroVote"));
        Files.writeString(legacy.resolve("config.yml"), "server_id: legacy-7\n");
        Files.writeString(legacy.resolve("rewards.yml"), "vip:\n  commands:\n  - say legacy\n");
        try (TestServer test = new TestServer(folder)) {
            assertTrue(test.console("glosujmc status").contains("ID serwera: legacy-7"));
            assertTrue(test.console("glosujmc rewards list vip").contains("- say legacy"));
            assertTrue(Files.isRegularFile(data("messages.yml")));
        }
        // Changing the older config after the first run must not matter: status still shows the
        // first copied server id, so the files already in the data folder are kept.
        Files.writeString(legacy.resolve("config.yml"), "server_id: legacy-8\n");
        try (TestServer test = new TestServer(folder)) {
            assertTrue(test.console("glosujmc status").contains("ID serwera: legacy-7"));
        }
    }

    @Test
    void rewardsAddListClearChangeRewardsFile() throws Exception {
        try (TestServer test = new TestServer(folder)) {
            // The key is added as VIP and listed as vip, so keys are compared without case. The
            // listed entry shows the command without its leading slash.
            assertTrue(test.console("glosujmc rewards add VIP /give {player} emerald 3").contains("Dodano komendę do nagrody VIP"));
            assertTrue(Files.readString(data("rewards.yml")).contains("give {player} emerald 3"));
            assertTrue(test.console("glosujmc rewards list vip").contains("- give {player} emerald 3"));
            test.console("glosujmc rewards clear vip");
            assertFalse(Files.readString(data("rewards.yml")).contains("emerald"));
            // A key with a space and "!" is refused by the catalog, and its
            // IllegalArgumentException text is shown through rewards-error.
            assertTrue(test.console("glosujmc rewards list Bad Key!").contains("Błąd: Reward key must match"));
        }
    }

    @Test
    void reloadRereadsConfigAndSchedulesPollingAgain() throws Exception {
        try (TestServer test = new TestServer(folder)) {
            // The site address in the config is changed on disk before reload, so status can show
            // that the file was read again.
            Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("localhost:8000", "localhost:9000"));
            assertTrue(test.console("glosujmc reload").contains("Przeładowano konfigurację."));
            assertTrue(test.console("glosujmc status").contains("Adres serwisu: http://localhost:9000"));
            // After reload the first task is cancelled and a second, live one exists: one old poll
            // stopped, one new poll scheduled.
            assertEquals(List.of(true, false), test.server.repeatingTasks.stream().map(ScheduledTask::isCancelled).toList());
        }
    }

    @Test
    void statusShowsConfigurationToAdminsAndRefusesOtherPlayers() throws Exception {
        // The data folder and its config are written before enable, so the plugin uses these
        // values instead of creating defaults.
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), "api_key: key\nsecret: secret\nserver_id: srv-1\n");
        try (TestServer test = new TestServer(folder)) {
            assertTrue(test.console("vote status").contains("Skonfigurowany: tak\nAdres serwisu: http://localhost:8000\n"
                    + "ID serwera: srv-1\nOczekujące nagrody (ostatnio): 0"));
            // Adds a player; later "as" lines run a command as that player, whose replies are
            // prefixed with the name in brackets.
            test.console("join Alex");
            assertTrue(test.console("as Alex glosujmc status").contains("[Alex] Nie masz uprawnień do tej komendy."));
            assertTrue(test.console("as Alex glosujmc help").contains("[Alex] [GłosujMC] Komendy:"));
        }
    }

    @Test
    void disableCancelsPollingAndUnregistersApi() throws Exception {
        // No try-with-resources here, because the assertions must run after close.
        TestServer test = new TestServer(folder);
        test.close();
        assertTrue(test.server.repeatingTasks.get(0).isCancelled());
        assertNull(test.server.getServicesManager().load(SolraTroVoteApi.class));
    }
}
