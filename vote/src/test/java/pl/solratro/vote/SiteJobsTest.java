/*
 * Runs the plugin against a VoteSite HTTP server on a free local port. start() launches the site
 * with an api key, secret, verify token and reported latest version, writes a config.yml pointing
 * at it, then starts a TestServer. After each test both are stopped. list() asks the site to print
 * its reward states and returns only that printout. The tests cover a reward cycle with
 * placeholders, cancelled and unconfirmed claims, the API service's cap, rewards without commands,
 * a wrong secret, verification and the update check.
 */
package pl.solratro.vote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import pl.solratro.vote.api.SolraTroVoteApi;
import pl.solratro.vote.api.event.VoteRewardClaimEvent;
import standin.VoteSite;

class SiteJobsTest {
    /**
     * Matches the secret the site is started with; a test passes a different value to get rejected
     * requests.
     */
    private static final String SECRET = "secret: secret";
    @TempDir
    Path folder;
    private final ByteArrayOutputStream siteOutput = new ByteArrayOutputStream();
    private VoteSite site;
    private TestServer test;

    private TestServer start(String latest, String config) throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed before the site binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        site = new VoteSite(("--port " + port + " --api-key key --secret secret --token tok --latest " + latest).split(" "),
                new PrintStream(siteOutput, true, UTF_8));
        site.start();
        Path data = Files.createDirectories(folder.resolve("plugins/GlosujMCVote"));
        // The config always gets the site address and api key, and the config argument appends the
        // secret and any other keys.
        Files.writeString(data.resolve("config.yml"), "site_url: http://localhost:" + port + "\napi_key: key\n" + config);
        return test = new TestServer(folder);
    }

    private String list() {
        // The length before the call marks where this printout begins, so earlier output is
        // skipped.
        int start = siteOutput.toString(UTF_8).length();
        site.console("list");
        return siteOutput.toString(UTF_8).substring(start);
    }

    private void awaitList(String expected) throws InterruptedException {
        TestServer.await(() -> list().contains(expected), this::list);
    }

    @AfterEach
    void stop() {
        test.close();
        site.stop();
    }

    @Test
    void rewardCycleRunsCommandsWithPlaceholdersAndClaims() throws Exception {
        start("1.0.0", SECRET).console("join Steve");
        test.console("glosujmc rewards add vip give {player} emerald {reward} {claim}");
        site.console("vote Steve vip");
        site.console("vote Steve");
        test.console("glosujmc check");
        // Waits for both rewards to be claimed. Two occurrences of "claimed" split the printout
        // into three parts when text follows the last one.
        TestServer.await(() -> list().split("claimed").length == 3, this::list);
        // (?s) lets .* cross lines; {claim} must have become 32 hex characters.
        assertTrue(test.output().matches("(?s).*\\[server] ran: give Steve emerald vip [0-9a-f]{32}\n.*"), test.output());
        // A vote without a reward key falls back to the default reward's command.
        assertTrue(test.output().contains("[server] ran: say Steve zagłosował na serwer i odbiera nagrodę default ("));
    }

    @Test
    void cancelledRewardIsNeitherRunNorReportedAndUnconfirmedClaimDoesNotRunAgain() throws Exception {
        // The listener cancels one player's claim and stops the site while another player's claim
        // is being handled, so that claim cannot be confirmed.
        start("1.0.0", SECRET).server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onClaim(VoteRewardClaimEvent event) {
                event.setCancelled(event.getReward().player().equals("Bob"));
                if (event.getReward().player().equals("Olaf")) site.stop();
            }
        }, test.plugin);
        test.console("join Bob");
        test.console("join Steve");
        site.console("vote Bob");
        site.console("vote Steve");
        test.console("glosujmc check");
        awaitList("Steve default claimed");
        // The cancelled reward stays pending on the site and its command never ran.
        assertTrue(list().contains("Bob default pending"));
        assertFalse(test.output().contains("ran: say Bob"));
        test.console("join Olaf");
        site.console("vote Olaf");
        test.console("glosujmc check");
        // With the site stopped mid-claim, the plugin logs a connection failure.
        test.awaitOutput("connection failed");
        site.start();
        site.console("vote Steve");
        test.console("glosujmc check");
        // After restarting the site and a new vote, the first player's command has run twice in
        // all. The next assertion shows the unconfirmed reward's command ran only once.
        TestServer.await(() -> test.output().split("ran: say Steve").length == 3, test::output);
        assertEquals(2, test.output().split("ran: say Olaf").length);
    }

    @Test
    void apiFromServicesManagerGivesPendingRewardsUpToTheCapAndLastCount() throws Exception {
        // max_rewards_per_cycle of 1 caps how many pending rewards are taken from the site.
        start("1.0.0", SECRET + "\nmax_rewards_per_cycle: 1");
        site.console("vote Alex");
        site.console("vote Olaf");
        SolraTroVoteApi api = test.server.getServicesManager().load(SolraTroVoteApi.class);
        // Two votes are pending, but the cap lets the API future return only the first.
        assertEquals("Alex", api.pendingRewards().get(10, TimeUnit.SECONDS).get(0).player());
        assertEquals(1, api.pendingRewards().get(10, TimeUnit.SECONDS).size());
        api.pollNow();
        // pollNow runs a cycle asynchronously, so the test waits until the capped count of 1 is
        // recorded.
        TestServer.await(() -> api.lastPendingCount() == 1, () -> "last count 1");
    }

    @Test
    void rewardWithoutCommandsFailsAndOfflinePlayersRewardWaits() throws Exception {
        // With the default reward's commands cleared, no fallback commands are left.
        start("1.0.0", SECRET).console("glosujmc rewards clear default");
        test.console("join Steve");
        site.console("vote Olaf");
        site.console("vote Steve nothing");
        test.console("glosujmc check");
        // A key without commands is reported to the site as failed, with the plugin's reason. The
        // player who never joined keeps a pending reward.
        awaitList("Steve nothing failed No local commands configured for reward key nothing");
        assertTrue(list().contains("Olaf default pending"));
    }

    @Test
    void wrongSecretIsRejectedBySiteAndIssuesNothing() throws Exception {
        start("1.0.0", "secret: wrong").console("join Steve");
        site.console("vote Steve");
        test.console("glosujmc check");
        // A mismatched secret makes the site answer 401, and no reward command runs.
        test.awaitOutput("pending rewards failed with HTTP 401");
        assertTrue(list().contains("Steve default pending"));
        assertFalse(test.output().contains("ran:"));
    }

    @Test
    void verifyAnswersRightWrongAndBlankTokensAndSiteDown() throws Exception {
        start("1.0.0", SECRET).console("glosujmc verify tok");
        test.awaitOutput("[GłosujMC] Weryfikacja udana: Serwer zweryfikowany.");
        test.console("glosujmc verify wrong");
        test.awaitOutput("[GłosujMC] Weryfikacja nieudana: Nieprawidłowy token weryfikacji.");
        // The written config sets no verify token, so the blank-token reply comes back at once
        // instead of through the future.
        assertTrue(test.console("glosujmc verify").contains("Podaj token"));
        site.stop();
        test.console("glosujmc verify tok");
        // With the site down, the failure reply carries HTTP 599.
        test.awaitOutput("Weryfikacja nieudana: HTTP 599");
        site.start();
    }

    @Test
    void updateLogsNewerVersionAtEnableAndTellsAskingAdmin() throws Exception {
        // The site reports a newer version, which the plugin logs during enable.
        start("9.9.9", SECRET).awaitOutput("Najnowsza: 9.9.9");
        // The op argument gives the player the rights that update needs.
        test.console("join Admin op");
        test.console("as Admin glosujmc update");
        test.awaitOutput("[Admin] [GłosujMC] Dostępna nowa wersja pluginu: 9.9.9");
    }

    @Test
    void updateTellsAskingAdminWhenVersionIsCurrent() throws Exception {
        // Takes the version from the built plugin.yml so the site reports exactly the plugin's own
        // version.
        String version = YamlConfiguration.loadConfiguration(new File("target/classes/plugin.yml")).getString("version", "");
        start(version, SECRET).console("join Admin op");
        test.console("as Admin glosujmc update");
        test.awaitOutput("[Admin] [GłosujMC] Masz najnowszą wersję pluginu (" + version + ").");
    }
}
