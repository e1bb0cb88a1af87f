/*
 * Exercises XrayUserManager's command-line entry point against a fresh copy of stubs/config.json
 * in each test, checking what it prints and the clients left in the file. run captures main's
 * output in this JVM, clients reads every inbound's clients back as "email=id" strings in file
 * order, and assertFails starts a separate JVM so the exit status and stderr can be checked.
 */
package com.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XrayUserManagerTest {
    // SHA-256 hex of "secret", as printed by: printf %s secret | sha256sum
    static final String SECRET_SHA256 = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";
    /**
     * The root client is the one that survives delete and cleanup, compared whole as "email=id".
     */
    static final String ROOT = "root@email.com=0f8fad5b-d9cb-469f-a165-70867728950e";
    /**
     * Bob's two ids in the stub: the first sits in the first inbound with clients, the second in
     * the next, which is the order clients() lists them in.
     */
    static final String BOB_ID_1 = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    static final String BOB_ID_2 = "16fd2706-8baf-433b-82eb-8c7fada847da";

    /**
     * Each test gets a new directory, so one test's writes never reach the stub or another test.
     */
    @TempDir
    Path dir;
    String config;

    @BeforeEach
    void copyConfig() throws Exception {
        config = Files.copy(Path.of("stubs/config.json"), dir.resolve("config.json")).toString();
    }

    /** Runs main in this JVM and returns what it printed. */
    String run(String... args) {
        // The original stream is kept so the finally block restores it even if main throws;
        // otherwise later tests would print into a dead buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            XrayUserManager.main(args);
        } finally {
            System.setOut(out);
        }
        // Trimming drops the trailing newline, so a count compares directly as "2".
        return buffer.toString().trim();
    }

    /** "email=id" of every client, inbound after inbound. */
    List<String> clients() throws Exception {
        List<String> result = new ArrayList<>();
        JsonObject json = JsonParser.parseString(Files.readString(Path.of(config))).getAsJsonObject();
        for (JsonElement inbound : json.getAsJsonArray("inbounds")) {
            JsonObject settings = inbound.getAsJsonObject().getAsJsonObject("settings");
            // Inbounds without settings are skipped.
            if (settings == null) continue;
            for (JsonElement client : settings.getAsJsonArray("clients")) {
                JsonObject c = client.getAsJsonObject();
                // Every read also checks that each client has level 0.
                assertEquals(0, c.get("level").getAsInt());
                result.add(c.get("email").getAsString() + "=" + c.get("id").getAsString());
            }
        }
        return result;
    }

    @Test
    void helpPrintsTheOptions() {
        String help = run("-h");
        assertTrue(help.startsWith("-h showing this help"), help);
        assertTrue(help.contains("-change_to_new_id [username:password,username2:password2]"), help);
    }

    @Test
    void addGivesEveryInboundWithClientsTheUserOnce() throws Exception {
        // The expected id comes from the username and the SHA-256 hex of "secret", not from the
        // plain password.
        String id = XrayUserManager.generateXrayId("alice", SECRET_SHA256);
        // -config may follow the action.
        assertEquals("2", run("-add", "alice:secret", "-config", config));
        // Alice is appended after the existing clients of both inbounds, so the printed 2 is her
        // two new clients.
        assertEquals(List.of(ROOT, "bob@email.com=" + BOB_ID_1,
                "alice@email.com=" + id, "bob@email.com=" + BOB_ID_2, "alice@email.com=" + id), clients());
        // Adding a user that already exists prints 0 and changes nothing, even with another
        // password.
        assertEquals("0", run("-config", config, "-add", "alice:other"));
        assertEquals(5, clients().size());
    }

    @Test
    void deleteRemovesEveryClientOfTheUser() throws Exception {
        // The 2 is bob's two clients, one per inbound.
        assertEquals("2", run("-config", config, "-delete", "bob"));
        assertEquals(List.of(ROOT), clients());
    }

    @Test
    void lockAndUnlockRoundTripDashedAndShortIds() throws Exception {
        // Swapping one id for a non-UUID makes lock handle both id forms.
        Files.writeString(Path.of(config), Files.readString(Path.of(config)).replace(BOB_ID_2, "short"));
        assertEquals("2", run("-config", config, "-lock", "bob"));
        // Locking turns each dash of a dashed id into "A", while a short id gets a leading "!".
        assertTrue(clients().containsAll(List.of("bob@email.com=7c9e6679A7425A40deA944bAe07fc1f90ae7", "bob@email.com=!short")));
        assertEquals("2", run("-config", config, "-unlock", "bob"));
        // Unlock restores both ids exactly.
        assertTrue(clients().containsAll(List.of("bob@email.com=" + BOB_ID_1, "bob@email.com=short")));
    }

    @Test
    void changePasswordGivesLockedClientsTheNewDerivedId() throws Exception {
        // Locking first shows change_password also rewrites locked ids.
        run("-config", config, "-lock", "bob");
        assertEquals("2", run("-config", config, "-change_password", "bob:secret"));
        String id = XrayUserManager.generateXrayId("bob", SECRET_SHA256);
        assertEquals(List.of(ROOT, "bob@email.com=" + id,
                "bob@email.com=" + id), clients());
    }

    @Test
    void changeToNewIdKeepsOldClientsAndIsRerunSafe() throws Exception {
        String id = XrayUserManager.generateXrayId("bob", SECRET_SHA256);
        assertEquals("2", run("-config", config, "-change_to_new_id", "bob:" + SECRET_SHA256 + ",nobody:x"));
        assertEquals(List.of(ROOT, "bob@old.com=" + BOB_ID_1,
                "bob@email.com=" + id, "bob@old.com=" + BOB_ID_2, "bob@email.com=" + id), clients());
        // A second run finds the new ids already present, prints 0 and adds nothing.
        assertEquals("0", run("-config", config, "-change_to_new_id", "bob:" + SECRET_SHA256));
        // A user added with the plain password already holds the id that its SHA-256 hex derives.
        run("-config", config, "-add", "alice:secret");
        assertEquals("0", run("-config", config, "-change_to_new_id", "alice:" + SECRET_SHA256));
    }

    @Test
    void cleanupDropsClientsThatAreNoSystemUser() throws Exception {
        // The 2 is bob's two removed clients; root stays.
        assertEquals("2", run("-config", config, "-cleanup"));
        assertEquals(List.of(ROOT), clients());
    }

    @Test
    void mistakesExitWithStatusOneAndLeaveTheFile() throws Exception {
        String before = Files.readString(Path.of(config));
        assertFails("No args are specified");
        assertFails("No action is specified", "-config", config);
        assertFails("You must specify username after -lock option", "-config", config, "-lock");
        // None of the three failures may write to the file.
        assertEquals(before, Files.readString(Path.of(config)));
    }

    /**
     * A child JVM, started with this JVM's java binary and classpath, lets the test read the exit
     * status and stderr.
     */
    void assertFails(String message, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.example.XrayUserManager"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        // Stderr is read fully before waiting, so a child that fills the pipe cannot block
        // forever.
        String err = new String(process.getErrorStream().readAllBytes()).trim();
        assertEquals(1, process.waitFor());
        assertEquals(message, err);
    }
}
