/*
 * Checks the layout of solsauthlogin-common.toml as written during mod load: each section with its
 * label, in order, the count of setting lines, and one message group's spacing. It also checks
 * that syncCommonConfigFile returns a changed maxLoginAttempts to 5. It checks that a jumbled file
 * is laid out again with its values kept, in a form a second run leaves unchanged. Each test
 * restores the file afterwards.
 */
package com.cysavex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavex.TestHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuthConfigTest extends TestHost {
    /**
     * The file lives in the temporary game folder, so these tests never touch a real config.
     */
    private static final Path FILE = GAME_DIR.resolve("config/solsauthlogin-common.toml");

    /**
     * Trimming lets the checks ignore indentation.
     */
    private static List<String> trimmedLines() throws Exception {
        return Files.readAllLines(FILE).stream().map(String::trim).toList();
    }

    @Test
    void theFileHasEverySectionAndIsCorrectedOnTheNextStart() throws Exception {
        String original = Files.readString(FILE);
        try {
            List<String> lines = trimmedLines();
            String[] sections = {"timeout", "security", "spawn", "notifications", "messages"};
            String[] labels = {"#Timeout Settings", "#Security Settings", "#Spawn and Teleport Settings",
                    "#Notification Settings", "#Message Settings"};
            for (int i = 0; i < sections.length; i++) {
                int header = lines.indexOf("[general." + sections[i] + "]");
                assertEquals(labels[i], lines.get(header - 1));
                assertTrue(i == 0 || header > lines.indexOf("[general." + sections[i - 1] + "]"));
            }
            // Counts non-comment lines containing " = ", that is, the settings; the file must hold
            // exactly 103.
            assertEquals(103, lines.stream().filter(line -> !line.startsWith("#") && line.contains(" = ")).count());
            // The group label needs a blank line above it, and its first setting sits two lines
            // below it.
            int group = lines.indexOf("#Credential Validation Messages");
            assertEquals("", lines.get(group - 1));
            assertTrue(lines.get(group + 2).startsWith("credentialAlreadyRegisteredMessage = "));

            // After writing 99 and syncing, the file must show 5 again.
            Files.writeString(FILE, original.replace("maxLoginAttempts = 5", "maxLoginAttempts = 99"));
            AuthConfig.syncCommonConfigFile();
            assertTrue(trimmedLines().contains("maxLoginAttempts = 5"));
        } finally {
            Files.writeString(FILE, original);
        }
    }

    @Test
    void aMessyFileIsLaidOutAgainWithItsValuesKept() throws Exception {
        String original = Files.readString(FILE);
        try {
            // The file has sections out of order, a run of blank lines, a stray comment, and a
            // label doubled beneath its header.
            Files.writeString(FILE, "[general]\n[general.messages]\n\n\nloginPromptMessage = \"Hi\"\n"
                    + "# Core Player Prompts\nregisterPromptMessage = \"Hello\"\n\n[general.timeout]\n"
                    + "#Timeout Settings\n#Timeout Settings\nloginTimeoutSeconds = 180\n", StandardCharsets.UTF_8);
            AuthConfig.syncCommonConfigFile();
            List<String> lines = trimmedLines();
            // After the sync, messages must follow notifications, the doubled label must become
            // one line above its header, registerPromptMessage must precede loginPromptMessage,
            // and one blank line must follow the messages header.
            assertTrue(lines.indexOf("[general.messages]") > lines.indexOf("[general.notifications]"));
            assertEquals(1, lines.stream().filter("#Timeout Settings"::equals).count());
            assertEquals("#Timeout Settings", lines.get(lines.indexOf("[general.timeout]") - 1));
            int register = lines.indexOf("registerPromptMessage = \"Hello\"");
            assertTrue(register < lines.indexOf("loginPromptMessage = \"Hi\""));
            assertEquals("", lines.get(lines.indexOf("[general.messages]") + 1));

            String laidOut = Files.readString(FILE);
            // A second sync must leave the laid-out file exactly the same.
            AuthConfig.syncCommonConfigFile();
            assertEquals(laidOut, Files.readString(FILE));
        } finally {
            Files.writeString(FILE, original);
        }
    }
}
