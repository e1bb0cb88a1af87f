/*
 * Edits the clients lists inside a JSON config file's "inbounds" entries from the command line,
 * finding users by the part of their email before "@". It can lock, unlock, add, delete, re-key or
 * prune those users. main parses the options into one Action plus its arguments, then calls a
 * single worker. Each worker reads the file with getConfigObject, changes the tree in memory, has
 * writeJson overwrite the file only if something changed, and prints the change count to standard
 * output. Client ids come from generateXrayId, whose result depends only on the username and
 * encrypted password, and lock and unlock rewrite an id in place.
 */
package com.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * No instance state is kept; every method is static and works only on the file path it is given,
 * so each run is one read-modify-write of the config.
 */
public class XrayUserManager {
    /**
     * Only one action runs per invocation, chosen by the last action option on the command line.
     */
    enum Action {
        LOCK, UNLOCK, ADD, DELETE, CHANGE_PASSWORD, CHANGE_TO_NEW_ID, CLEANUP, HELP
    }

    /**
     * Options may come in any order, and each value-taking option consumes the next argument by
     * advancing i. Unknown arguments fall through the switch and are ignored. Any exception,
     * including a malformed option value, ends the program with its message on standard error and
     * exit status 1.
     */
    public static void main(String[] args) {
        try {
            String username = null;
            Action action = null;
            String password = null;
            Map<String, String> users = null;
            // Used unless -config appears; all options are parsed before dispatch, so -config may
            // come before or after the action.
            String configFile = "/usr/local/etc/xray/config.json";
            if (args.length <= 0) {
                throw new IllegalArgumentException("No args are specified");
            }
            for (int i = 0; i < args.length; i++) {
                String command = args[i];
                // Repeating an action option overwrites username, password or action, so for
                // "-lock a -delete b" only deleting b runs.
                switch (command) {
                    case "-lock":
                        // checkArgs either returns true or throws, so this body always runs when
                        // control gets past it, and args[++i] never reads past the end.
                        if (checkArgs(args, i, "You must specify username after -lock option")) {
                            username = args[++i];
                            action = Action.LOCK;
                        }
                        break;
                    case "-unlock":
                        if (checkArgs(args, i, "You must specify username after -unlock option")) {
                            username = args[++i];
                            action = Action.UNLOCK;
                        }
                        break;
                    case "-config":
                        if (checkArgs(args, i, "You must specify file address after -config option")) {
                            configFile = args[++i];
                        }
                        break;
                    case "-add":
                        if (checkArgs(args, i, "You must specify username:password after -add option")) {
                            String userpass = args[++i];
                            // Splits at ":" and keeps the first two pieces: "bob:pw" gives
                            // username "bob" and password "pw". An argument with no ":" makes
                            // index 1 out of bounds and aborts through the catch in main, and
                            // "bob:p:w" gives password "p".
                            username = userpass.split(":")[0].trim();
                            password = userpass.split(":")[1].trim();
                            action = Action.ADD;
                        }
                        break;
                    case "-delete":
                        if (checkArgs(args, i, "You must specify username after -delete option")) {
                            username = args[++i];
                            action = Action.DELETE;
                        }
                        break;
                    case "-cleanup":
                        action = Action.CLEANUP;
                        break;
                    case "-change_password":
                        if (checkArgs(args, i, "You must specify username:password after -change_password option")) {
                            String userpass = args[++i];
                            username = userpass.split(":")[0].trim();
                            password = userpass.split(":")[1].trim();
                            action = Action.CHANGE_PASSWORD;
                        }
                        break;
                    case "-change_to_new_id":
                        if (checkArgs(args, i, "You must specify list of user and passwords after -change_to_new_id option " +
                                "list must be in this format : username:encrypetdpassword,username2:password2")) {
                            // A fresh map per occurrence, so only the last -change_to_new_id list
                            // is used; within one list a repeated username keeps the last
                            // password, e.g. "a:x,a:y" maps a to y.
                            users = new HashMap<>();
                            String listOfUsers = args[++i];
                            String[] userpassSplit = listOfUsers.split(",");
                            for (String s : userpassSplit) {
                                String[] splits = s.split(":");
                                users.put(splits[0].trim(), splits[1].trim());
                            }
                            action = Action.CHANGE_TO_NEW_ID;
                        }
                        break;
                    case "-h":
                        action = Action.HELP;
                        break;
                }
            }
            // Null only when no recognised action option was given, e.g. just "-config path".
            if (action == null) {
                throw new IllegalArgumentException("No action is specified");
            }
            switch (action) {
                case LOCK:
                    lockUser(username, configFile);
                    break;
                case UNLOCK:
                    unlockUser(username, configFile);
                    break;
                case ADD:
                    addUser(username, password, configFile);
                    break;
                case DELETE:
                    deleteUser(username, configFile);
                    break;
                case CHANGE_PASSWORD:
                    changePassword(username, password, configFile);
                    break;
                case CHANGE_TO_NEW_ID:
                    updateToNewId(users, configFile);
                    break;
                case CLEANUP:
                    cleanUp(configFile);
                    break;
                case HELP:
                    showHelp();
                    break;
            }
        } catch (Exception e) {
            // Only the message is printed; an exception without a message prints "null".
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Rewrites through lock the id of every client, in all inbounds, whose email user part equals
     * username. The printed number is how many clients changed, so 0 means no match and no write.
     */
    public static void lockUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            // Inbounds without settings or without a clients array are skipped rather than
            // failing; the other workers follow the same rule.
            if (inbound != null && inbound.has("settings")) {
                JsonObject settings = inbound.getAsJsonObject("settings");
                if (settings != null && settings.has("clients")) {
                    JsonArray clients = settings.getAsJsonArray("clients");
                    int size = clients.size();
                    for (int j = 0; j < size; j++) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        // The user part is the text before the first "@", trimmed; an email with
                        // no "@" is compared whole.
                        String emailUsername = email.split("@")[0].trim();
                        if (Objects.equals(emailUsername, username)) {
                            String id = client.get("id").getAsString();
                            client.addProperty("id", lock(id));
                            updateCount++;
                        }
                    }
                }
            }
        }
        // When nothing matched, the file is left untouched, including its original formatting.
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Mirror of lockUser that restores ids through unlock; a matching client whose id unlock does
     * not recognise is put back unchanged but still counted.
     */
    public static void unlockUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            if (inbound != null && inbound.has("settings")) {
                JsonObject settings = inbound.getAsJsonObject("settings");
                if (settings != null && settings.has("clients")) {
                    JsonArray clients = settings.getAsJsonArray("clients");
                    int size = clients.size();
                    for (int j = 0; j < size; j++) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if (Objects.equals(emailUsername, username)) {
                            String id = client.get("id").getAsString();
                            client.addProperty("id", unlock(id));
                            updateCount++;
                        }
                    }
                }
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Ids longer than 28 characters lose their dashes and get an "A" inserted after 8, 12, 16 and
     * 20 characters. A dashed 36-character UUID becomes 32 hex digits and then 36 characters with
     * "A" where each dash was. Shorter ids get a "!" prefix.
     */
    public static String lock(String value) {
        if (value.length() > 28) {
            String noDash = value.replaceAll("-", "");
            // A 36-character value with no dashes, such as one already locked, is returned
            // unchanged, so locking twice does not alter it further.
            if (noDash.length() == 36) return noDash;
            return noDash.substring(0, 8) +
                    "A" +
                    noDash.substring(8, 12) +
                    "A" +
                    noDash.substring(12, 16) +
                    "A" +
                    noDash.substring(16, 20) +
                    "A" +
                    noDash.substring(20);
        }
        // e.g. "abc" becomes "!abc"; locking such a value again adds another "!" while it stays
        // within 28 characters.
        return "!" + value;
    }

    /**
     * Picks a reversal by length and prefix. A 36-character value has every "A" turned into "-",
     * which restores a locked id from UUID.toString because its hex digits are lowercase, so the
     * only uppercase A's are the inserted ones. A dashed UUID is also 36 characters with no "A",
     * so unlocking it leaves it unchanged.
     */
    public static String unlock(String value) {
        if (value.length() == 36) return value.replaceAll("A", "-");
        // A 35-character value gets a dash inserted after its eighth character.
        if (value.length() == 35) return value.substring(0, 8) + "-" + value.substring(8);
        // Strips one "!" only, undoing a single lock of a short id; values matching no rule are
        // returned as they are.
        if (value.startsWith("!")) return value.substring(1);
        return value;
    }

    /**
     * Appends a new client to each inbound's clients list that lacks this username, so the printed
     * count is the number of inbounds that gained the user, not a count of users.
     */
    private static void addUser(String username, String password, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            if (inbound != null && inbound.has("settings")) {
                JsonObject settings = inbound.getAsJsonObject("settings");
                if (settings != null && settings.has("clients")) {
                    JsonArray clients = settings.getAsJsonArray("clients");
                    boolean userExists = false;
                    int size = clients.size();
                    for (int j = 0; j < size; j++) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if (Objects.equals(emailUsername, username)) {
                            userExists = true;
                            break;
                        }
                    }
                    if (!userExists) {
                        JsonObject newClient = new JsonObject();
                        // The id is derived from the username and
                        // PasswordUtil.encryptPassword(password), so changePassword with the same
                        // password reproduces this id.
                        newClient.addProperty("id", generateXrayId(username, PasswordUtil.encryptPassword(password)));
                        // The host part is fixed; matching everywhere uses only the part before
                        // "@".
                        newClient.addProperty("email", username + "@email.com");
                        newClient.addProperty("level", 0);
                        clients.add(newClient);
                        updateCount++;
                    }
                }
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    private static void updateToNewId(Map<String, String> users, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            if (inbound != null && inbound.has("settings")) {
                JsonObject settings = inbound.getAsJsonObject("settings");
                if (settings != null && settings.has("clients")) {
                    JsonArray clients = settings.getAsJsonArray("clients");
                    Set<String> usernames = users.keySet();
                    // size is fixed before the loop, so clients appended in this pass are not
                    // visited again. Rerunning with the same list changes nothing, because old
                    // clients now carry "old.com" and new ones already have the derived id.
                    int size = clients.size();
                    for (int j = 0; j < size; j++) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        // Every client email reaching this line must contain "@"; one without it
                        // throws here and the run stops before any write.
                        String emailHost = email.split("@")[1].trim();
                        if (usernames.contains(emailUsername) && !Objects.equals("old.com", emailHost)) {
                            String newId = generateXrayId(emailUsername, users.get(emailUsername));
                            // An id already equal to the derived value means the user was
                            // migrated, so no duplicate is added.
                            if (!Objects.equals(client.get("id").getAsString(), newId)) {
                                client.addProperty("email", emailUsername + "@old.com");
                                JsonObject newClient = new JsonObject();
                                newClient.addProperty("id", newId);
                                newClient.addProperty("email", emailUsername + "@email.com");
                                newClient.addProperty("level", 0);
                                clients.add(newClient);
                                updateCount++;
                            }
                        }
                    }
                }
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Removes every client whose user part equals username from all inbounds; the count is the
     * number of removed entries.
     */
    private static void deleteUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            if (inbound != null && inbound.has("settings")) {
                JsonObject settings = inbound.getAsJsonObject("settings");
                if (settings != null && settings.has("clients")) {
                    JsonArray clients = settings.getAsJsonArray("clients");
                    int size = clients.size();
                    // Going from the end keeps the indexes of unvisited clients valid when
                    // remove(j) shifts later elements left; a forward loop would skip the element
                    // after each removal.
                    for (int j = size - 1; j >= 0; j--) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if (Objects.equals(emailUsername, username)) {
                            clients.remove(j);
                            updateCount++;
                        }
                    }
                }
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Replaces the id of every matching client in place with the one derived from the new
     * password. Clients keep their email and level, and the count is the number of clients
     * updated.
     */
    private static void changePassword(String username, String password, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            if (inbound != null && inbound.has("settings")) {
                JsonObject settings = inbound.getAsJsonObject("settings");
                if (settings != null && settings.has("clients")) {
                    JsonArray clients = settings.getAsJsonArray("clients");
                    int size = clients.size();
                    for (int j = 0; j < size; j++) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if (Objects.equals(username, emailUsername)) {
                            client.addProperty("id", generateXrayId(username, PasswordUtil.encryptPassword(password)));
                            updateCount++;
                        }
                    }
                }
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);

    }

    // removes clients whose username is not a user on this system (checked with the "id" command)
    public static void cleanUp(String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            if (inbound != null && inbound.has("settings")) {
                JsonObject settings = inbound.getAsJsonObject("settings");
                if (settings != null && settings.has("clients")) {
                    JsonArray clients = settings.getAsJsonArray("clients");
                    int size = clients.size();
                    for (int j = size - 1; j >= 0; j--) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        // Starts one "id" process per client and waits for each before the next,
                        // so run time grows with the number of clients; only its exit status is
                        // used.
                        ProcessBuilder builder = new ProcessBuilder("id", emailUsername);
                        Process process = builder.start();
                        process.waitFor();
                        // A nonzero exit status, as "id" gives for an unknown user, removes the
                        // client; the loop runs backward for the same index reason as deleteUser.
                        if (process.exitValue() != 0) {
                            clients.remove(j);
                            updateCount++;
                        }
                    }
                }
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Builds a name-based version 3 UUID from "smart-xray-username=<user>&encryptedPassword=<pw>",
     * so equal inputs give the same id. The id is in the lowercase dashed 36-character form that
     * lock and unlock expect. getBytes uses the platform default charset.
     */
    public static String generateXrayId(String username, String encryptedPassword) {
        String id = null;
        try {
            id = UUID.nameUUIDFromBytes(String.format("smart-xray-username=%s&encryptedPassword=%s", username, encryptedPassword).getBytes()).toString();
        } catch (Exception e) {
            // On failure the error is printed and null is returned to the caller.
            System.err.println("invalid username " + username);
        }
        return id;
    }

    /**
     * Serializes the whole tree with pretty printing; FileWriter truncates the existing file, so
     * the written tree replaces its full contents.
     */
    private static void writeJson(JsonObject configJson, String xrayConfigPath) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (FileWriter writer = new FileWriter(xrayConfigPath)) {
            gson.toJson(configJson, writer);
        }
    }

    /**
     * Parses the whole file into a JsonObject tree that the workers edit in place before passing
     * it to writeJson. Pretty printing has no effect on reading, and every worker expects a
     * top-level "inbounds" array.
     */
    private static JsonObject getConfigObject(String configPath) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (FileReader reader = new FileReader(configPath)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }


    /**
     * Prints the usage lines to standard output; the exit status stays 0.
     */
    private static void showHelp() {
        System.out.println("-h showing this help");
        System.out.println("-lock username locks username in xray config if there is in it");
        System.out.println("-unlock username unlocks username in xray config if there is in it");
        System.out.println("-add username:password add new client in xray config if there is in it");
        System.out.println("-delete username delete username in xray config if there is in it");
        System.out.println("-change_password username:password changes client id in xray config if there is in it");
        System.out.println("-change_to_new_id [username:password,username2:password2] changes client old id to password base id in xray config if there is in it");
    }


    /**
     * Throws when the option at index is the last argument, so it has no value after it; otherwise
     * returns true. The value itself is not checked, so "-lock -h" takes "-h" as the username.
     */
    private static boolean checkArgs(String[] args, int index, String message) {
        if (args.length == index + 1) {
            throw new IllegalArgumentException(message);
        }
        return true;
    }

}
