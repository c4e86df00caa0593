package pelrorix.pelrorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import discord.Discord;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the built jar through the server stand-in; the Discord stand-in accepts "good-token". */
class PelrorixTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final String USAGE = "/pelrorix settoken|setshowamountofplayers|setshowplayernames <value>\n";
    static final String TOKEN = "BotToken: good-token\npluginversion: 4.2\n";
    @TempDir
    File dir;
    Server server;

    @BeforeAll
    static void startDiscord() throws Exception {
        System.setOut(new PrintStream(out, true));
        // Standard error joins the buffer so that printed stack traces, such as the LoginException
        // checked in refusedTokenLeavesTheBotOffline, can be asserted on.
        System.setErr(System.out);
        new Discord(List.of("good-token"));
        // Waits for onStart's line so that no test tries to log in before the gateway listens.
        await("Discord stand-in ready");
    }

    static void await(String text) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds, and stops as soon as the text
        // appears.
        for (int i = 0; i < 300 && !out.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        // Checks again after the loop so that a timeout fails with the whole captured output in
        // its message.
        assertTrue(out.toString().contains(text), text + " not in:\n" + out);
    }

    Path config() {
        return dir.toPath().resolve("plugins/Pelrorix/config.yml");
    }

    void start(String config) throws Exception {
        Files.createDirectories(config().getParent());
        // The temporary folder is new for each test, which matters because Files.copy throws if
        // the target already exists.
        Files.copy(Path.of("target/pelrorix.jar"), dir.toPath().resolve("plugins/pelrorix.jar"));
        // Null leaves no config file, so the plugin has to write its defaults.
        if (config != null) {
            Files.writeString(config(), config);
        }
        // Reset just before the constructor, which loads and enables the plugin, so that out holds
        // only this server's startup output.
        out.reset();
        server = new Server(dir);
    }

    /** Runs a console line, then waits for the bot to come online with the given status. */
    void status(String line, String status) throws Exception {
        // Reset first so that await cannot match a status line from an earlier login.
        out.reset();
        server.console(line);
        // The closing quote and newline make the match exact, so awaiting "Players online:0" is
        // not satisfied by a longer status that starts the same way.
        await("Discord: bot online, status: \"" + status + "\"\n");
    }

    @AfterEach
    void stop() throws Exception {
        server.console("stop");
    }

    @Test
    void startWithoutTokenWritesTheDefaults() throws Exception {
        start(null);
        // With no config present, the written file must equal the bundled default byte for byte.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(config()));
        assertTrue(out.toString().contains("Insert the discord bot token"));
        assertFalse(out.toString().contains("Plugin update detected"));
    }

    @Test
    void settokenLogsTheBotIn() throws Exception {
        start(null);
        status("pelrorix settoken good-token", "Players online:0");
        assertTrue(out.toString().contains("BotToken is set to: good-token\n") && !out.toString().contains(USAGE));
        assertTrue(Files.readString(config()).contains("BotToken: good-token"));
    }

    @Test
    void refusedTokenLeavesTheBotOffline() throws Exception {
        start(null);
        // No await follows, so the assertions read out right after these console calls return.
        server.console("pelrorix settoken bad-token");
        server.console("join Alice");
        assertTrue(out.toString().contains("LoginException") && out.toString().contains("set to: bad-token"));
        assertFalse(out.toString().contains("bot online"));
    }

    @Test
    void reloadLogsInWithTheTokenWrittenByHand() throws Exception {
        start(null);
        // Written after startup, so only the reload can pick up the token.
        Files.writeString(config(), TOKEN);
        status("reload", "Players online:0");
    }

    @Test
    void setCommandsSaveTheFlags() throws Exception {
        start(null);
        // The assertions pin that the upper-case TRUE ends up as false in both the saved file and
        // the reply.
        server.console("pelrorix setshowamountofplayers false");
        server.console("pelrorix setshowplayernames TRUE");
        assertTrue(Files.readString(config()).contains("showamountofplayers: false\nshowplayernames: false"));
        assertTrue(out.toString().contains("showamountofplayers is set to: false\nsetshowplayernames\n"));
        assertTrue(out.toString().endsWith("showplayernames is set to: false\n"));
    }

    @Test
    void setCommandRebuildsTheStatus() throws Exception {
        start(TOKEN);
        // Waits for the first login so that the status awaited next can only come from the
        // rebuild.
        await("Players online:0");
        status("pelrorix setshowamountofplayers false", "There are 0 players online");
    }

    @Test
    void joinAndQuitRebuildTheStatus() throws Exception {
        start(TOKEN);
        server.console("join Alice");
        server.console("join Bob");
        // Only the third join is awaited; the expected strings fix ", " as the separator after
        // joins and "," after quits.
        status("join Carol", "Players online:3 : Alice, Bob, Carol");
        status("quit Bob", "Players online:2 : Alice,Carol");
        status("quit Alice", "Players online:1 : Carol");
        status("quit Carol", "Players online:0");
    }

    @Test
    void configFromAnotherVersionIsRewritten() throws Exception {
        start("BotToken: old-token\nshowplayernames: false\n");
        // The old token and flag survive, the missing key gets its default, and pluginversion is
        // added.
        assertEquals("BotToken: old-token\nshowamountofplayers: true\nshowplayernames: false\npluginversion: 4.2\n",
                Files.readString(config()));
        assertTrue(out.toString().contains("Plugin update detected"));
    }

    @Test
    void missingArgumentChangesNothing() throws Exception {
        start(null);
        String before = Files.readString(config());
        out.reset();
        server.console("pelrorix");
        server.console("pelrorix settoken");
        assertEquals(before, Files.readString(config()));
        // The whole output is compared exactly, so any extra line from the plugin fails the test.
        assertEquals("\n" + USAGE + "settoken\n" + USAGE, out.toString());
    }

    @Test
    void stopTakesTheBotOffline() throws Exception {
        start(TOKEN);
        await("Players online:0");
        out.reset();
        server.console("stop");
        await("Discord: bot offline");
    }
}
