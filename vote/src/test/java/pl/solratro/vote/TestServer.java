/*
 * Keeps everything the server prints in a byte buffer and loads the built plugin from
 * target/classes. console() returns only the output of one command line, await polls a condition
 * until a deadline, and close stops the server.
 */
package pl.solratro.vote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.*;
import java.nio.file.Path;
import java.util.function.*;

import standin.StandInServer;

/** The plug-in loaded by the stand-in server in a test's folder, with all that the server prints kept. */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final StandInServer server;
    final SolraTroVotePlugin plugin;

    TestServer(Path folder) throws Exception {
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, UTF_8));
        plugin = (SolraTroVotePlugin) server.load(new File("target/classes"));
    }

    String console(String line) {
        // The buffer length before the command marks where its output starts.
        int start = output().length();
        server.console(line);
        return output().substring(start);
    }

    String output() {
        return output.toString(UTF_8);
    }

    static void await(BooleanSupplier condition, Supplier<String> what) throws InterruptedException {
        // Checks the condition first, then every 50 ms, for up to 15 seconds. The description is
        // only built on timeout, when fail ends the test.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what.get());
        }
    }

    void awaitOutput(String expected) throws InterruptedException {
        await(() -> output().contains(expected), () -> expected + " in:\n" + output());
    }

    @Override
    public void close() {
        server.stop();
    }
}
