/*
 * Declares the mod's server settings as a NeoForge ModConfigSpec and keeps the matching TOML file
 * in the config directory in a fixed, readable layout. A static block runs the ServerConfig
 * constructor through the spec builder, which builds the spec and fills the value handles.
 * syncCommonConfigFile loads the file with NightConfig, corrects it against the spec and saves it.
 * Only if that succeeds does it rework the raw text: it moves the [general.messages] section after
 * the other [general.*] sections, puts known section comments back above their headers, and sorts
 * message keys into MESSAGE_KEY_ORDER with blank lines between groups. Key lines are moved but
 * their text is left as it was.
 */
package com.cysavex.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.cysavex.CysaVexMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * All state is static and set once. The spec and its ServerConfig come from the static block, the
 * three lists are fixed lookup tables, and each layout helper only maps one file text to another,
 * so the helpers need no setup before they are called.
 */
public class AuthConfig {
    
    /**
     * The built spec. Its isCorrect and correct calls decide whether the loaded file matches the
     * schema declared in the ServerConfig constructor.
     */
    public static final ModConfigSpec SERVER_SPEC;
    /**
     * The ServerConfig instance whose constructor declared every entry of SERVER_SPEC; its public
     * fields are the handles returned for those entries.
     */
    public static final ServerConfig SERVER;

    /**
     * Message group names, compared against comment lines inside [general.messages] after the
     * leading '#' and surrounding spaces are removed. A match marks where a blank separator line
     * belongs. The same names are passed to builder.comment in ServerConfig before each group of
     * message defines.
     */
    private static final List<String> MESSAGE_GROUP_HEADERS = Arrays.asList(
            "Core Player Prompts",
            "Join and Authentication Gate",
            "Command Flow Messages",
            "Post-Auth and Teleport Flow",
            "Admin Command Messages",
            "Relative Time Labels",
            "Credential Validation Messages"
    );

    /**
     * The first key of each message group, listed in the same order as MESSAGE_GROUP_HEADERS and
     * matching where each group opens in MESSAGE_KEY_ORDER. The code only tests whether a key is
     * in this list, so a key listed here starts a blank-separated group even when no group header
     * comment sits above it.
     */
    private static final List<String> MESSAGE_GROUP_FIRST_KEYS = Arrays.asList(
            "registerPromptMessage",
            "duplicateLoginMessage",
            "notPlayerCommandMessage",
            "registerSuccessNoTeleportMessage",
            "adminReloadSuccessMessage",
            "timeNeverMessage",
            "credentialAlreadyRegisteredMessage"
    );

    /**
     * Canonical order for entries in [general.messages], following the order in which ServerConfig
     * defines its message values. reorderMessageEntries emits listed keys in this order, then any
     * unlisted key in file order. A new message define therefore belongs here as well, and also in
     * MESSAGE_GROUP_FIRST_KEYS if it opens a group.
     */
    private static final List<String> MESSAGE_KEY_ORDER = Arrays.asList(
            "registerPromptMessage",
            "loginPromptMessage",
            "loginSuccessMessage",
            "registerSuccessMessage",
            "actionBlockedMessage",
            "timeoutKickMessage",
            "kickWrongPasswordMessage",
            "duplicateLoginMessage",
            "requireClientModMessage",
            "loginPromptTitleMessage",
            "loginPromptSubtitleMessage",
            "registerPromptTitleMessage",
            "registerPromptSubtitleMessage",
            "authChatBlockedMessage",
            "authReminderLoginActionBarMessage",
            "authReminderRegisterActionBarMessage",
            "notPlayerCommandMessage",
            "alreadyLoggedInMessage",
            "passwordMismatchMessage",
            "registrationFailedTitle",
            "registrationFailedSubtitle",
            "changePasswordRequireLoginMessage",
            "newPasswordMismatchMessage",
            "loginKickTooManyAttemptsMessage",
            "registerSuccessNoTeleportMessage",
            "loginSuccessNoTeleportMessage",
            "postAuthRegisterTitleMessage",
            "postAuthLoginTitleMessage",
            "postAuthTeleportSubtitleMessage",
            "postAuthReadySubtitleMessage",
            "teleportBackCountdownActionBarMessage",
            "teleportBackSuccessMessage",
            "teleportBackTitleMessage",
            "teleportBackSubtitleMessage",
            "autoLoginSuccessMessage",
            "autoLoginTitleMessage",
            "autoLoginSubtitleMessage",
            "adminReloadSuccessMessage",
            "adminResetPasswordSuccessMessage",
            "adminResetPasswordNotifyMessage",
            "adminPlayerNotRegisteredMessage",
            "adminUnregisterSuccessMessage",
            "adminUnregisterKickMessage",
            "adminPlayerNotOnlineMessage",
            "adminPlayerAlreadyLoggedInMessage",
            "adminForceLoginNotifyMessage",
            "adminForceLoginTitle",
            "adminForceLoginSubtitle",
            "adminForceLoginSuccessMessage",
            "adminPlayerNotLoggedInMessage",
            "adminForceLogoutNotifyMessage",
            "adminForceLogoutTitle",
            "adminForceLogoutSubtitleLogin",
            "adminForceLogoutSubtitleRegister",
            "adminForceLogoutSuccessMessage",
            "adminInfoTemplateMessage",
            "adminInfoYesText",
            "adminInfoNoText",
            "adminInfoUnknownText",
            "adminListHeaderMessage",
            "adminListStatusLoggedIn",
            "adminListStatusNotLoggedIn",
            "adminListStatusNotRegistered",
            "timeNeverMessage",
            "timeJustNowMessage",
            "timeDaysAgoMessage",
            "timeHoursAgoMessage",
            "timeMinutesAgoMessage",
            "credentialAlreadyRegisteredMessage",
            "credentialNotRegisteredMessage",
            "credentialTooManyFailedWaitMessage",
            "credentialWrongPasswordLockedMessage",
            "credentialWrongPasswordRemainingMessage",
            "credentialChangePasswordNotRegisteredMessage",
            "credentialCurrentPasswordIncorrectMessage",
            "credentialPasswordChangedMessage",
            "credentialPasswordMinLengthMessage",
            "credentialPasswordMaxLengthMessage",
            "credentialPasswordRequireNumberMessage",
            "credentialPasswordRequireSpecialCharMessage"
    );

    static {
        // configure passes a fresh builder to the ServerConfig constructor, builds the spec from
        // everything that constructor declared, and returns both as a pair. The constructor
        // therefore runs once, during class initialization.
        final Pair<ServerConfig, ModConfigSpec> specPair = new ModConfigSpec.Builder()
                .configure(ServerConfig::new);

        // The right side of the pair is the spec and the left side is the ServerConfig. Both
        // fields are static final, so they have to be assigned here in the static block.
        SERVER_SPEC = specPair.getRight();
        SERVER = specPair.getLeft();
    }

    /**
     * Keeps the visible config file aligned with this mod's expected schema,
     * correcting it through the spec when needed.
     */
    public static void syncCommonConfigFile() {
        // The path is fixed under the game's config directory. The later normalization pass reads
        // and rewrites this same file.
        final Path configPath = FMLPaths.CONFIGDIR.get().resolve("solsauthlogin-common.toml");
        // Stays false unless load, correction and save all finish, so a file that failed to parse
        // or write is never passed to the text pass.
        boolean synced = false;
        // sync makes save block until the write completes, autosave writes the file back whenever
        // the config is modified, and WritingMode.REPLACE replaces the existing file content on
        // save instead of appending to it.
        final CommentedFileConfig configData = CommentedFileConfig.builder(configPath)
            .sync()
            .autosave()
            .writingMode(WritingMode.REPLACE)
            .build();

        try {
            // Reads the current file contents into configData, so the spec check runs against what
            // is actually on disk.
            configData.load();
            // Correction runs only when the spec reports a mismatch, so a file that already fits
            // keeps every value. correct edits configData in memory, and the save below writes the
            // result.
            if (!SERVER_SPEC.isCorrect(configData)) {
                SERVER_SPEC.correct(configData);
                CysaVexMod.LOGGER.info("SolsAuthLogin: Auto-updated the common config file.");
            }
            // Saved in both branches, so the file on disk holds the loaded and possibly corrected
            // data before the raw-text pass reads it back.
            configData.save();
            synced = true;
        } catch (final Exception e) {
            // Any failure in load, check, correct or save is logged and swallowed. The caller
            // carries on, and synced stays false.
            CysaVexMod.LOGGER.error("SolsAuthLogin: Failed to auto-sync config file {}", configPath, e);
        } finally {
            // Closed before normalizeLegacyLayout runs, so the NightConfig handle is released
            // before the text pass reads and replaces the same file.
            configData.close();
        }

        // Only a file that loaded and saved without an exception gets its layout rewritten.
        if (synced) {
            normalizeLegacyLayout(configPath);
        }
    }

    /**
     * Normalizes file ordering and spacing without rewriting values.
     * - Moves the [general.messages] section to the end of the [general.*] sections.
     * - Reorders message keys into canonical key order for readability.
     * - Injects missing section header comments and single blank-line separators.
     */
    private static void normalizeLegacyLayout(final Path configPath) {
        // A missing file has nothing to reorder, so the method returns quietly instead of letting
        // readAllBytes throw.
        if (!Files.exists(configPath)) {
            return;
        }

        try {
            // The whole file is read and later written as UTF-8, so the section-sign colour codes
            // in message values keep their bytes when the file is UTF-8.
            final String original = new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8);
            final String normalized = normalizeConfigLayout(original);
            // Writes only when the text actually changed, so an already-normalized file is not
            // touched and no info line is logged.
            if (!original.equals(normalized)) {
                Files.write(configPath, normalized.getBytes(StandardCharsets.UTF_8));
                CysaVexMod.LOGGER.info("SolsAuthLogin: Normalized config layout (section order and spacing).");
            }
        } catch (final Exception e) {
            // Failures here produce only a warning. The file written by the NightConfig pass stays
            // as it was.
            CysaVexMod.LOGGER.warn("SolsAuthLogin: Failed config layout normalization for {}", configPath, e);
        }
    }

    /**
     * Splits the file into a prefix (the lines before the first [general.*] header) and sections
     * (each header up to the line before the next one). It reorders the sections so messages comes
     * last, then passes the rebuilt text through the comment pass and the message pass. Null or
     * empty input is returned unchanged.
     */
    private static String normalizeConfigLayout(final String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // The line separator comes from the file: if any CRLF appears, every rebuilt line uses
        // CRLF, otherwise every line uses LF.
        final String newline = content.contains("\r\n") ? "\r\n" : "\n";
        // Remembered so that the last emitted line gets a trailing separator only when the
        // original text had one.
        final boolean endsWithNewline = content.endsWith("\n") || content.endsWith("\r");
        // \R matches any line break, and the -1 limit keeps trailing empty strings. Text ending in
        // a newline therefore yields a final empty element; for example "a\nb\n" gives [a, b, ""].
        final String[] lines = content.split("\\R", -1);

        final List<Integer> headerIndexes = new ArrayList<>();
        final List<Integer> sectionStarts = new ArrayList<>();
        final List<Integer> sectionEnds = new ArrayList<>();
        final List<String> sectionNames = new ArrayList<>();

        // Records each line whose trimmed text starts with "[general." and ends with "]", together
        // with the name between them; for example "[general.spawn]" gives "spawn". A bare
        // "[general]" header does not match and stays in the prefix.
        for (int i = 0; i < lines.length; i++) {
            final String trimmed = lines[i].trim();
            if (trimmed.startsWith("[general.") && trimmed.endsWith("]")) {
                headerIndexes.add(i);
                sectionNames.add(trimmed.substring("[general.".length(), trimmed.length() - 1));
            }
        }

        // With no [general.*] header there are no sections to move, so only the message pass runs.
        // That pass also returns the text unchanged when [general.messages] is absent.
        if (headerIndexes.isEmpty()) {
            return addSpacingInsideMessages(content);
        }

        // Each section runs from its header to the line just before the next header. A comment
        // line written above a header therefore belongs to the previous section and moves with it,
        // which is why normalizeSectionHeaderComments later strips those comments and adds them
        // again.
        for (int i = 0; i < headerIndexes.size(); i++) {
            final int start = headerIndexes.get(i);
            // The last section runs to the end of the array. For example, headers at indexes 3, 10
            // and 18 in a 25-element array give sections 3 to 9, 10 to 17 and 18 to 24.
            final int end = (i + 1 < headerIndexes.size()) ? headerIndexes.get(i + 1) - 1 : lines.length - 1;
            sectionStarts.add(start);
            sectionEnds.add(end);
        }

        // order holds section positions in the order they will be emitted, starting with the file
        // order.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < sectionNames.size(); i++) {
            order.add(i);
        }

        // Only the first section named messages is moved, and only if it is not already last. For
        // example, names [timeout, messages, security, spawn] give the order [0, 2, 3, 1].
        final int messagesIndex = sectionNames.indexOf("messages");
        if (messagesIndex != -1 && messagesIndex != sectionNames.size() - 1) {
            // Integer.valueOf makes remove drop the element equal to messagesIndex, not the
            // element at that position in the list.
            order.remove(Integer.valueOf(messagesIndex));
            order.add(messagesIndex);
        }

        final StringBuilder rebuilt = new StringBuilder(content.length() + 128);
        // prefixEnd is -1 when the first header is on the first line, and then no prefix is
        // copied.
        final int prefixEnd = sectionStarts.get(0) - 1;

        if (prefixEnd >= 0) {
            for (int i = 0; i <= prefixEnd; i++) {
                rebuilt.append(lines[i]).append(newline);
            }
        }

        // Copies whole sections line by line in the new order. Lines are moved, never altered.
        for (int i = 0; i < order.size(); i++) {
            final int sectionIndex = order.get(i);
            final int start = sectionStarts.get(sectionIndex);
            final int end = sectionEnds.get(sectionIndex);

            for (int lineIndex = start; lineIndex <= end; lineIndex++) {
                rebuilt.append(lines[lineIndex]);

                final boolean isLastLineOfSection = lineIndex == end;
                final boolean isLastSection = i == order.size() - 1;
                // Every line gets a separator except the final line of the final emitted section,
                // which gets one only when the original text ended with a line break.
                if (!isLastLineOfSection || !isLastSection || endsWithNewline) {
                    rebuilt.append(newline);
                }
            }
        }

        // Section comments are placed first, so the message pass sees the final header positions.
        // Each pass splits the text again on its own.
        String normalized = rebuilt.toString();
        normalized = normalizeSectionHeaderComments(normalized);
        normalized = addSpacingInsideMessages(normalized);
        return normalized;
    }

    /**
     * Ensures each top-level section has a single-line comment header above it.
     * Existing known section comments are dropped and re-added above their headers.
     */
    private static String normalizeSectionHeaderComments(final String content) {
        // Uses the same separator rule as normalizeConfigLayout. Because split keeps the trailing
        // empty element, the String.join at the end reproduces any trailing line break.
        final String newline = content.contains("\r\n") ? "\r\n" : "\n";
        final String[] lines = content.split("\\R", -1);
        final List<String> out = new ArrayList<>(lines.length + 16);

        for (int i = 0; i < lines.length; i++) {
            final String trimmed = lines[i].trim();
            // Any line that exactly matches a known section comment is dropped, wherever it
            // appears. This includes the "#Message Settings (Advanced Text / Localization)" form,
            // which is not added back; only the five comments from sectionCommentForHeader are put
            // back.
            if (isKnownSectionComment(trimmed)) {
                continue;
            }

            // Headers not listed in sectionCommentForHeader, including [general] itself, get no
            // comment.
            final String comment = sectionCommentForHeader(trimmed);
            if (comment != null) {
                // Adds one blank line before the inserted comment unless the output is empty or
                // already ends in a blank line. For example, "k = 1" followed by
                // "[general.security]" becomes "k = 1", "", "#Security Settings",
                // "[general.security]".
                if (!out.isEmpty() && !out.get(out.size() - 1).trim().isEmpty()) {
                    out.add("");
                }
                out.add(comment);
            }

            out.add(lines[i]);
        }

        return String.join(newline, out);
    }

    /**
     * Reorders message keys into a stable canonical order and separates
     * message groups with single blank lines.
     */
    private static String addSpacingInsideMessages(final String content) {
        // Null or empty input is returned unchanged.
        if (content == null || content.isEmpty()) {
            return content;
        }

        final String newline = content.contains("\r\n") ? "\r\n" : "\n";
        // Checked before splitting, so a trailing line break can be restored after the join when
        // messages is the last section.
        final boolean endsWithNewline = content.endsWith("\n") || content.endsWith("\r");
        final String[] lines = content.split("\\R", -1);

        // headerIndex stays -1 until a [general.messages] line is seen. nextSectionIndex defaults
        // to the array length, so when messages is the last section its body runs to the end of
        // the file.
        int headerIndex = -1;
        int nextSectionIndex = lines.length;

        for (int i = 0; i < lines.length; i++) {
            final String trimmed = lines[i].trim();
            // continue keeps the messages header itself from being taken as the end of its own
            // body.
            if (trimmed.equals("[general.messages]")) {
                headerIndex = i;
                continue;
            }

            // The first [general.*] header after the messages header ends the body, and break
            // stops the scan there.
            if (headerIndex != -1 && trimmed.startsWith("[general.") && trimmed.endsWith("]")) {
                nextSectionIndex = i;
                break;
            }
        }

        // Without a messages section there is nothing to reorder, so the text is returned as it
        // came in.
        if (headerIndex == -1) {
            return content;
        }

        // before holds every line up to and including the messages header. after holds the next
        // section header and everything that follows it, unchanged.
        final List<String> before = new ArrayList<>();
        for (int i = 0; i <= headerIndex; i++) {
            before.add(lines[i]);
        }

        final List<String> after = new ArrayList<>();
        for (int i = nextSectionIndex; i < lines.length; i++) {
            after.add(lines[i]);
        }

        // The body lines between the header and the next section are regrouped into key entries
        // and sorted. Blank lines in the body are not copied as they stand; they are rebuilt from
        // the entries and the group rules below.
        final List<MessageEntry> orderedEntries = reorderMessageEntries(lines, headerIndex + 1, nextSectionIndex);
        final List<String> messageBody = new ArrayList<>();

        // Holds the trimmed text of the line emitted just before, in the new order rather than the
        // file order. It starts empty; the empty-body check below keeps the very first line from
        // getting a blank above it.
        String previousOriginalTrimmed = "";
        for (final MessageEntry entry : orderedEntries) {
            for (final String entryLine : entry.lines) {
                final String trimmed = entryLine.trim();

                // At a group boundary one blank line is added, unless the body already ends in a
                // blank. For example, after "authReminderRegisterActionBarMessage = ..." the key
                // notPlayerCommandMessage opens a group, so a blank line goes between them.
                if (isMessageGroupBoundary(trimmed, previousOriginalTrimmed)) {
                    if (!messageBody.isEmpty() && !messageBody.get(messageBody.size() - 1).trim().isEmpty()) {
                        messageBody.add("");
                    }
                }

                messageBody.add(entryLine);
                previousOriginalTrimmed = trimmed;
            }
        }

        // The capacity leaves room for the few blank separator lines added below.
        final List<String> merged = new ArrayList<>(before.size() + messageBody.size() + after.size() + 8);
        merged.addAll(before);

        // Puts a blank line between the messages header and the first entry. Entries never begin
        // with a blank, so this yields a single blank there.
        if (!messageBody.isEmpty() && !merged.get(merged.size() - 1).trim().isEmpty()) {
            merged.add("");
        }

        merged.addAll(messageBody);

        // Likewise separates the last entry from the next section header, unless the body already
        // ends with a blank line.
        if (!after.isEmpty() && !merged.get(merged.size() - 1).trim().isEmpty()) {
            merged.add("");
        }

        merged.addAll(after);

        String rebuilt = String.join(newline, merged);
        // When messages is the last section, the original trailing empty element was consumed with
        // the body, so the join ends on the last entry line. The final line break is restored here
        // only if the input had one.
        if (endsWithNewline && !rebuilt.endsWith(newline)) {
            rebuilt += newline;
        }
        return rebuilt;
    }

    /**
     * Turns the lines in the range from startInclusive up to endExclusive into entries. Each entry
     * is one key line together with the comment, blank and other non-key lines collected since the
     * previous key. The entries are then returned in MESSAGE_KEY_ORDER order.
     */
    private static List<MessageEntry> reorderMessageEntries(
            final String[] lines,
            final int startInclusive,
            final int endExclusive
    ) {
        final List<MessageEntry> discovered = new ArrayList<>();
        // Collects lines waiting for the next key line and is cleared each time a key claims them.
        final List<String> pendingComments = new ArrayList<>();

        for (int i = startInclusive; i < endExclusive; i++) {
            final String line = lines[i];
            final String trimmed = line.trim();

            // A blank line never starts a pending block, and runs of blanks shrink to one, so an
            // entry's lines never begin with a blank. For example, ["", "#A", "", "", "k = 1"]
            // yields one entry with ["#A", "", "k = 1"].
            if (trimmed.isEmpty()) {
                if (!pendingComments.isEmpty() && !pendingComments.get(pendingComments.size() - 1).trim().isEmpty()) {
                    pendingComments.add("");
                }
                continue;
            }

            if (trimmed.startsWith("#")) {
                pendingComments.add(line);
                continue;
            }

            // A line with a plain key before '=' closes the entry. The pending lines go with it,
            // and the list is reset for the next key.
            final String key = extractKeyName(trimmed);
            if (key != null) {
                final List<String> entryLines = new ArrayList<>();
                entryLines.addAll(pendingComments);
                entryLines.add(line);
                discovered.add(new MessageEntry(key, entryLines));
                pendingComments.clear();
                continue;
            }

            // Any other line, such as one without '=' or with a space in its key, is kept as
            // pending text in front of the next key. Pending lines left after the last key join no
            // entry and are not returned.
            pendingComments.add(line);
        }

        // Listed keys come first. For each name in MESSAGE_KEY_ORDER, every entry with that key is
        // added in file order, so a key that appears twice keeps both entries, side by side.
        final List<MessageEntry> ordered = new ArrayList<>(discovered.size());
        for (final String key : MESSAGE_KEY_ORDER) {
            for (final MessageEntry entry : discovered) {
                // contains compares by reference, because MessageEntry does not override equals,
                // so each entry object is added at most once.
                if (entry.key.equals(key) && !ordered.contains(entry)) {
                    ordered.add(entry);
                }
            }
        }

        // Keys not in MESSAGE_KEY_ORDER follow all listed keys, in the order they appeared in the
        // file.
        for (final MessageEntry entry : discovered) {
            if (!ordered.contains(entry)) {
                ordered.add(entry);
            }
        }

        return ordered;
    }

    /**
     * True only for a comment whose text after '#', with spaces trimmed, equals one of
     * MESSAGE_GROUP_HEADERS. Both "# Command Flow Messages" and "#Command Flow Messages" match.
     */
    private static boolean isMessageGroupHeader(final String trimmedLine) {
        if (!trimmedLine.startsWith("#")) {
            return false;
        }

        final String header = trimmedLine.substring(1).trim();
        return MESSAGE_GROUP_HEADERS.contains(header);
    }

    /**
     * A boundary is either a group header comment or the first key of a group.
     */
    private static boolean isMessageGroupBoundary(final String trimmedLine, final String previousTrimmedLine) {
        if (isMessageGroupHeader(trimmedLine)) {
            return true;
        }

        final String key = extractKeyName(trimmedLine);
        // The first key of a group counts only when the line emitted just before it is not a
        // comment. This keeps a blank line from falling between a key and the comment block
        // directly above it; if that block begins with a group header, the blank goes above the
        // header instead.
        return key != null && MESSAGE_GROUP_FIRST_KEYS.contains(key) && !previousTrimmedLine.startsWith("#");
    }

    /**
     * Returns the key of a "key = value" line, or null for blank lines, comments, lines that have
     * no '=' or start with it, and keys containing a space. For example, "loginPromptMessage =
     * ..." gives "loginPromptMessage".
     */
    private static String extractKeyName(final String trimmedLine) {
        if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
            return null;
        }

        final int equalsIndex = trimmedLine.indexOf('=');
        // equalsIndex <= 0 covers both a line with no '=' (index -1) and a line that begins with
        // '='.
        if (equalsIndex <= 0) {
            return null;
        }

        final String key = trimmedLine.substring(0, equalsIndex).trim();
        return key.isEmpty() || key.contains(" ") ? null : key;
    }

    /**
     * Uses exact matches on the trimmed line, so the same words with a space after '#' or in
     * different case are not recognised, and such a line is kept.
     */
    private static boolean isKnownSectionComment(final String trimmedLine) {
        return trimmedLine.equals("#Timeout Settings")
                || trimmedLine.equals("#Security Settings")
                || trimmedLine.equals("#Spawn and Teleport Settings")
                || trimmedLine.equals("#Notification Settings")
                || trimmedLine.equals("#Message Settings")
                || trimmedLine.equals("#Message Settings (Advanced Text / Localization)");
    }

    /**
     * Maps each of the five section headers to the comment placed above it. The header strings
     * follow the push names in ServerConfig; for example, push("timeout") inside push("general")
     * gives [general.timeout]. Any other header gets null.
     */
    private static String sectionCommentForHeader(final String trimmedLine) {
        if (trimmedLine.equals("[general.timeout]")) {
            return "#Timeout Settings";
        }
        if (trimmedLine.equals("[general.security]")) {
            return "#Security Settings";
        }
        if (trimmedLine.equals("[general.spawn]")) {
            return "#Spawn and Teleport Settings";
        }
        if (trimmedLine.equals("[general.notifications]")) {
            return "#Notification Settings";
        }
        if (trimmedLine.equals("[general.messages]")) {
            return "#Message Settings";
        }
        return null;
    }

    /**
     * Holds a message key and its original comment/blank lines from the file.
     * Comments are preserved during reordering.
     */
    private static class MessageEntry {
        /**
         * Key name used for sorting; it is compared with MESSAGE_KEY_ORDER entries by exact string
         * match.
         */
        private final String key;
        /**
         * Lines written back in this order: the collected comment and other lines first, then the
         * key line itself last.
         */
        private final List<String> lines;

        private MessageEntry(final String key, final List<String> lines) {
            this.key = key;
            this.lines = lines;
        }
    }

    /**
     * Declares every setting in its constructor. Each public final field is the handle returned
     * for one defined entry, and the nesting of push and pop calls decides which TOML section each
     * entry lands in.
     */
    public static class ServerConfig {
        
        // ===== AUTH SETTINGS =====
        
        // How long players have to login before kick (seconds)
        public final ModConfigSpec.IntValue loginTimeoutSeconds;

        // Grace-period delay before teleport-back after successful auth
        public final ModConfigSpec.IntValue gracePeriodSeconds;
        
        // Session cache duration (minutes) - same IP reconnects without re-login
        public final ModConfigSpec.IntValue sessionCacheMinutes;
        
        // Maximum failed login attempts before temporary lockout
        public final ModConfigSpec.IntValue maxLoginAttempts;
        
        // Time to lock out player after max attempts (seconds)
        public final ModConfigSpec.IntValue lockoutTimeSeconds;
        
        // Password requirements
        public final ModConfigSpec.IntValue minPasswordLength;
        public final ModConfigSpec.IntValue maxPasswordLength;
        public final ModConfigSpec.BooleanValue requireSpecialChar;
        public final ModConfigSpec.BooleanValue requireNumber;
        
        // Enable session caching for same-IP reconnection
        public final ModConfigSpec.BooleanValue enableSessionCache;
        
        // Kick unauthenticated players on too many failed attempts
        public final ModConfigSpec.BooleanValue kickOnLockout;
        
        // Prevent multiple accounts from using same login
        public final ModConfigSpec.BooleanValue preventMultipleLogins;

        // Require client mod for this server
        public final ModConfigSpec.BooleanValue requireClientMod;

        // Enable auth flow in integrated single-player worlds
        public final ModConfigSpec.BooleanValue enableInSingleplayer;

        // Message settings
        public final ModConfigSpec.ConfigValue<String> registerPromptMessage;
        public final ModConfigSpec.ConfigValue<String> loginPromptMessage;
        public final ModConfigSpec.ConfigValue<String> loginSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> registerSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> actionBlockedMessage;
        public final ModConfigSpec.ConfigValue<String> timeoutKickMessage;
        public final ModConfigSpec.ConfigValue<String> kickWrongPasswordMessage;
        public final ModConfigSpec.ConfigValue<String> duplicateLoginMessage;
        public final ModConfigSpec.ConfigValue<String> requireClientModMessage;
        public final ModConfigSpec.ConfigValue<String> loginPromptTitleMessage;
        public final ModConfigSpec.ConfigValue<String> loginPromptSubtitleMessage;
        public final ModConfigSpec.ConfigValue<String> registerPromptTitleMessage;
        public final ModConfigSpec.ConfigValue<String> registerPromptSubtitleMessage;
        public final ModConfigSpec.ConfigValue<String> authChatBlockedMessage;
        public final ModConfigSpec.ConfigValue<String> authReminderLoginActionBarMessage;
        public final ModConfigSpec.ConfigValue<String> authReminderRegisterActionBarMessage;
        public final ModConfigSpec.ConfigValue<String> notPlayerCommandMessage;
        public final ModConfigSpec.ConfigValue<String> alreadyLoggedInMessage;
        public final ModConfigSpec.ConfigValue<String> passwordMismatchMessage;
        public final ModConfigSpec.ConfigValue<String> registrationFailedTitle;
        public final ModConfigSpec.ConfigValue<String> registrationFailedSubtitle;
        public final ModConfigSpec.ConfigValue<String> changePasswordRequireLoginMessage;
        public final ModConfigSpec.ConfigValue<String> newPasswordMismatchMessage;
        public final ModConfigSpec.ConfigValue<String> loginKickTooManyAttemptsMessage;
        public final ModConfigSpec.ConfigValue<String> registerSuccessNoTeleportMessage;
        public final ModConfigSpec.ConfigValue<String> loginSuccessNoTeleportMessage;
        public final ModConfigSpec.ConfigValue<String> postAuthRegisterTitleMessage;
        public final ModConfigSpec.ConfigValue<String> postAuthLoginTitleMessage;
        public final ModConfigSpec.ConfigValue<String> postAuthTeleportSubtitleMessage;
        public final ModConfigSpec.ConfigValue<String> postAuthReadySubtitleMessage;
        public final ModConfigSpec.ConfigValue<String> teleportBackCountdownActionBarMessage;
        public final ModConfigSpec.ConfigValue<String> teleportBackSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> teleportBackTitleMessage;
        public final ModConfigSpec.ConfigValue<String> teleportBackSubtitleMessage;
        public final ModConfigSpec.ConfigValue<String> autoLoginSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> autoLoginTitleMessage;
        public final ModConfigSpec.ConfigValue<String> autoLoginSubtitleMessage;
        public final ModConfigSpec.ConfigValue<String> adminReloadSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> adminResetPasswordSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> adminResetPasswordNotifyMessage;
        public final ModConfigSpec.ConfigValue<String> adminPlayerNotRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> adminUnregisterSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> adminUnregisterKickMessage;
        public final ModConfigSpec.ConfigValue<String> adminPlayerNotOnlineMessage;
        public final ModConfigSpec.ConfigValue<String> adminPlayerAlreadyLoggedInMessage;
        public final ModConfigSpec.ConfigValue<String> adminForceLoginNotifyMessage;
        public final ModConfigSpec.ConfigValue<String> adminForceLoginTitle;
        public final ModConfigSpec.ConfigValue<String> adminForceLoginSubtitle;
        public final ModConfigSpec.ConfigValue<String> adminForceLoginSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> adminPlayerNotLoggedInMessage;
        public final ModConfigSpec.ConfigValue<String> adminForceLogoutNotifyMessage;
        public final ModConfigSpec.ConfigValue<String> adminForceLogoutTitle;
        public final ModConfigSpec.ConfigValue<String> adminForceLogoutSubtitleLogin;
        public final ModConfigSpec.ConfigValue<String> adminForceLogoutSubtitleRegister;
        public final ModConfigSpec.ConfigValue<String> adminForceLogoutSuccessMessage;
        public final ModConfigSpec.ConfigValue<String> adminInfoTemplateMessage;
        public final ModConfigSpec.ConfigValue<String> adminInfoYesText;
        public final ModConfigSpec.ConfigValue<String> adminInfoNoText;
        public final ModConfigSpec.ConfigValue<String> adminInfoUnknownText;
        public final ModConfigSpec.ConfigValue<String> adminListHeaderMessage;
        public final ModConfigSpec.ConfigValue<String> adminListStatusLoggedIn;
        public final ModConfigSpec.ConfigValue<String> adminListStatusNotLoggedIn;
        public final ModConfigSpec.ConfigValue<String> adminListStatusNotRegistered;
        public final ModConfigSpec.ConfigValue<String> timeNeverMessage;
        public final ModConfigSpec.ConfigValue<String> timeJustNowMessage;
        public final ModConfigSpec.ConfigValue<String> timeDaysAgoMessage;
        public final ModConfigSpec.ConfigValue<String> timeHoursAgoMessage;
        public final ModConfigSpec.ConfigValue<String> timeMinutesAgoMessage;
        public final ModConfigSpec.ConfigValue<String> credentialAlreadyRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> credentialNotRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> credentialTooManyFailedWaitMessage;
        public final ModConfigSpec.ConfigValue<String> credentialWrongPasswordLockedMessage;
        public final ModConfigSpec.ConfigValue<String> credentialWrongPasswordRemainingMessage;
        public final ModConfigSpec.ConfigValue<String> credentialChangePasswordNotRegisteredMessage;
        public final ModConfigSpec.ConfigValue<String> credentialCurrentPasswordIncorrectMessage;
        public final ModConfigSpec.ConfigValue<String> credentialPasswordChangedMessage;
        public final ModConfigSpec.ConfigValue<String> credentialPasswordMinLengthMessage;
        public final ModConfigSpec.ConfigValue<String> credentialPasswordMaxLengthMessage;
        public final ModConfigSpec.ConfigValue<String> credentialPasswordRequireNumberMessage;
        public final ModConfigSpec.ConfigValue<String> credentialPasswordRequireSpecialCharMessage;
        
        // Teleport settings
        public final ModConfigSpec.BooleanValue teleportToSpawn;
        public final ModConfigSpec.BooleanValue teleportBackAfterLogin;
        public final ModConfigSpec.BooleanValue useWorldSpawn;
        public final ModConfigSpec.IntValue customSpawnX;
        public final ModConfigSpec.IntValue customSpawnY;
        public final ModConfigSpec.IntValue customSpawnZ;
        
        // Reminder settings
        public final ModConfigSpec.IntValue reminderIntervalSeconds;
        public final ModConfigSpec.BooleanValue showTitleReminders;
        public final ModConfigSpec.BooleanValue showActionBarReminders;

        /**
         * Receives the builder from configure in the static block. Every entry must be defined
         * here, because the spec is built only after this constructor returns.
         */
        ServerConfig(final ModConfigSpec.Builder builder) {
            // Everything below sits under the general table. The sections pushed next become
            // [general.timeout], [general.security], [general.spawn], [general.notifications] and
            // [general.messages], which are the headers the layout helpers look for.
            builder.comment("Sol's AuthLogin System Configuration").push("general");
            
            builder.comment("Timeout Settings").push("timeout");
            
            // defineInRange takes the key, the default, the minimum and the maximum: here a
            // default of 180 with 0 to 600 allowed. A value outside that range fails the spec
            // check that syncCommonConfigFile runs.
            loginTimeoutSeconds = builder
                    .comment("Seconds before player is kicked for not logging in (0 = disabled)")
                    .defineInRange("loginTimeoutSeconds", 180, 0, 600);

            // The lower bound is 1, so a valid config cannot set this delay to zero.
            gracePeriodSeconds = builder
                    .comment("Seconds to wait before teleporting player back after successful login")
                    .defineInRange("gracePeriodSeconds", 5, 1, 60);
            
            // Accepts up to 1440 minutes, which is 24 hours.
            sessionCacheMinutes = builder
                    .comment("Minutes to keep session cached for auto-login if same IP reconnects (0 = disabled)")
                    .defineInRange("sessionCacheMinutes", 30, 0, 1440);
            
            // Each pop closes the section opened by the matching push. The calls must stay
            // balanced so that later entries land in the right table.
            builder.pop();
            
            builder.comment("Security Settings").push("security");
            
            // Accepts 1 to 20 attempts, with a default of 5.
            maxLoginAttempts = builder
                    .comment("Maximum failed login attempts before temporary lockout")
                    .defineInRange("maxLoginAttempts", 5, 1, 20);
            
            // The lockout lasts between 30 and 3600 seconds (one hour), with a default of 300,
            // which is five minutes.
            lockoutTimeSeconds = builder
                    .comment("Seconds to lock player out after max failed attempts")
                    .defineInRange("lockoutTimeSeconds", 300, 30, 3600);
            
            minPasswordLength = builder
                    .comment("Minimum password length")
                    .defineInRange("minPasswordLength", 6, 4, 32);
            
            // Checked only against its own range of 8 to 128; the spec does not compare it with
            // minPasswordLength, whose range is 4 to 32.
            maxPasswordLength = builder
                    .comment("Maximum password length")
                    .defineInRange("maxPasswordLength", 32, 8, 128);
            
            requireSpecialChar = builder
                    .comment("Require at least one special character in password")
                    .define("requireSpecialChar", false);
            
            requireNumber = builder
                    .comment("Require at least one number in password")
                    .define("requireNumber", false);
            
            enableSessionCache = builder
                    .comment("Enable automatic re-login if player reconnects from same IP within session timeout")
                    .define("enableSessionCache", true);
            
            kickOnLockout = builder
                    .comment("Kick player after too many failed login attempts")
                    .define("kickOnLockout", true);
            
            preventMultipleLogins = builder
                    .comment("Prevent multiple players from logging into the same account simultaneously")
                    .define("preventMultipleLogins", true);

            requireClientMod = builder
                    .comment("Require players to have Sol's AuthLogin mod installed on client (recommended for token auto-login)")
                    .define("requireClientMod", true);

            enableInSingleplayer = builder
                    .comment("Require the local owner to authenticate in integrated single-player worlds")
                    .define("enableInSingleplayer", false);
            
            builder.pop();
            
            builder.comment("Spawn and Teleport Settings").push("spawn");
            
            // teleportBackAfterLogin and useWorldSpawn are described as depending on this flag,
            // but the spec stores the three booleans independently.
            teleportToSpawn = builder
                    .comment("Move unauthenticated players to the auth staging spawn while spectator-locked")
                    .define("teleportToSpawn", true);
            
            teleportBackAfterLogin = builder
                    .comment("Return players to their saved pre-auth position after login (requires teleportToSpawn)")
                    .define("teleportBackAfterLogin", true);
            
            useWorldSpawn = builder
                    .comment("When teleportToSpawn is true, use world spawn for auth staging")
                    .define("useWorldSpawn", true);
            
            // X and Z accept values from -30,000,000 to 30,000,000, while Y is limited to -64 to
            // 320 and defaults to 100.
            customSpawnX = builder
                    .comment("Auth staging X coordinate when teleportToSpawn=true and useWorldSpawn=false")
                    .defineInRange("customSpawnX", 0, -30000000, 30000000);
            
            customSpawnY = builder
                    .comment("Auth staging Y coordinate when teleportToSpawn=true and useWorldSpawn=false")
                    .defineInRange("customSpawnY", 100, -64, 320);
            
            customSpawnZ = builder
                    .comment("Auth staging Z coordinate when teleportToSpawn=true and useWorldSpawn=false")
                    .defineInRange("customSpawnZ", 0, -30000000, 30000000);
            
            builder.pop();
            
            builder.comment("Notification Settings").push("notifications");
            
            // The reminder interval accepts 5 to 60 seconds, with a default of 10.
            reminderIntervalSeconds = builder
                    .comment("Seconds between login reminder messages")
                    .defineInRange("reminderIntervalSeconds", 10, 5, 60);
            
            showTitleReminders = builder
                    .comment("Show title screen reminders")
                    .define("showTitleReminders", true);
            
            showActionBarReminders = builder
                    .comment("Show action bar reminders")
                    .define("showActionBarReminders", true);
            
            builder.pop();
            
            // The messages section is pushed last here, and the layout pass also moves it after
            // the other [general.*] sections whenever the file on disk lists them in a different
            // order.
            builder.comment("Message Settings").push("messages");

            // This group name and the later ones match MESSAGE_GROUP_HEADERS, so the layout pass
            // recognises them wherever they appear as comment lines in the messages section.
            builder.comment("Core Player Prompts");
            
            registerPromptMessage = builder
                    .comment("Message shown to new players who need to register")
                    .define("registerPromptMessage", "§6Welcome! Please register with §e/register <password> <password>");
            
            loginPromptMessage = builder
                    .comment("Message shown to returning players who need to login")
                    .define("loginPromptMessage", "§6Welcome back! Please login with §e/login <password>");
            
            loginSuccessMessage = builder
                    .comment("Message shown on successful login")
                    .define("loginSuccessMessage", "§aLogin successful! Teleporting in %d seconds...");
            
            registerSuccessMessage = builder
                    .comment("Message shown on successful registration")
                    .define("registerSuccessMessage", "§aRegistration successful! You are now logged in. Teleporting in %d seconds...");
            
            actionBlockedMessage = builder
                    .comment("Message shown when unauthenticated player tries to do something")
                    .define("actionBlockedMessage", "§cYou must login first! Use §e/login <password> §cor §e/register <password> <password>");
            
            timeoutKickMessage = builder
                    .comment("Kick message for login timeout")
                    .define("timeoutKickMessage", "§cKicked: Login timeout exceeded. Please reconnect and login.");
            
            kickWrongPasswordMessage = builder
                    .comment("Kick message for too many wrong password attempts")
                    .define("kickWrongPasswordMessage", "§cKicked: Too many failed login attempts. Please wait before reconnecting.");

            // Each group name is followed by a define whose key is listed in
            // MESSAGE_GROUP_FIRST_KEYS, so the blank separator appears there even if the group
            // comment is missing from the file.
            builder.comment("Join and Authentication Gate");

            duplicateLoginMessage = builder
                    .comment("Message shown when a username is already authenticated from another session")
                    .define("duplicateLoginMessage", "§cAnother player is already logged in with this username!");

            requireClientModMessage = builder
                    .comment("Kick message shown when client mod is required but missing")
                    .define("requireClientModMessage", "§cThis server requires Sol's AuthLogin mod on your client.");

            loginPromptTitleMessage = builder
                    .comment("Title shown to registered players on join")
                    .define("loginPromptTitleMessage", "§e§lAuthentication Required");

            loginPromptSubtitleMessage = builder
                    .comment("Subtitle shown to registered players on join")
                    .define("loginPromptSubtitleMessage", "§fUse /login <password>");

            registerPromptTitleMessage = builder
                    .comment("Title shown to unregistered players on join")
                    .define("registerPromptTitleMessage", "§e§lWelcome!");

            registerPromptSubtitleMessage = builder
                    .comment("Subtitle shown to unregistered players on join")
                    .define("registerPromptSubtitleMessage", "§fUse /register <password> <password>");

            authChatBlockedMessage = builder
                    .comment("Message shown when unauthenticated player tries to chat")
                    .define("authChatBlockedMessage", "§cYou must authenticate before chatting!");

            authReminderLoginActionBarMessage = builder
                    .comment("Action bar reminder for registered players, supports %d for seconds remaining")
                    .define("authReminderLoginActionBarMessage", "§eLogin required! §f%ds remaining §7- /login <password>");

            authReminderRegisterActionBarMessage = builder
                    .comment("Action bar reminder for unregistered players, supports %d for seconds remaining")
                    .define("authReminderRegisterActionBarMessage", "§eRegister required! §f%ds remaining §7- /register <password> <password>");

            // This group opens with notPlayerCommandMessage, whose default has no colour code,
            // unlike its neighbours.
            builder.comment("Command Flow Messages");

            notPlayerCommandMessage = builder
                    .comment("Message shown when a console/non-player source runs player-only command")
                    .define("notPlayerCommandMessage", "This command can only be used by players!");

            alreadyLoggedInMessage = builder
                    .comment("Message shown when already-authenticated player runs login/register")
                    .define("alreadyLoggedInMessage", "§eYou are already logged in!");

            passwordMismatchMessage = builder
                    .comment("Message shown when register password and confirmation do not match")
                    .define("passwordMismatchMessage", "§cPasswords do not match!");

            registrationFailedTitle = builder
                    .comment("Title shown when registration fails validation")
                    .define("registrationFailedTitle", "§cRegistration Failed");

            registrationFailedSubtitle = builder
                    .comment("Subtitle shown when registration fails validation")
                    .define("registrationFailedSubtitle", "§ePasswords do not match");

            changePasswordRequireLoginMessage = builder
                    .comment("Message shown when unauthenticated player runs change_password")
                    .define("changePasswordRequireLoginMessage", "§cYou must be logged in to change your password!");

            newPasswordMismatchMessage = builder
                    .comment("Message shown when new password confirmation does not match")
                    .define("newPasswordMismatchMessage", "§cNew passwords do not match!");

            loginKickTooManyAttemptsMessage = builder
                    .comment("Kick message used after too many failed login attempts")
                    .define("loginKickTooManyAttemptsMessage", "§cToo many failed login attempts.");

            // This group covers the messages sent after authentication, including those for the
            // teleport-back countdown and for auto-login.
            builder.comment("Post-Auth and Teleport Flow");

            registerSuccessNoTeleportMessage = builder
                    .comment("Message shown on successful registration when no teleport-back countdown is used")
                    .define("registerSuccessNoTeleportMessage", "§aRegistration successful! You are now logged in.");

            loginSuccessNoTeleportMessage = builder
                    .comment("Message shown on successful login when no teleport-back countdown is used")
                    .define("loginSuccessNoTeleportMessage", "§aLogin successful!");

            postAuthRegisterTitleMessage = builder
                    .comment("Post-auth title for newly registered players")
                    .define("postAuthRegisterTitleMessage", "§a§lWelcome!");

            postAuthLoginTitleMessage = builder
                    .comment("Post-auth title for returning players")
                    .define("postAuthLoginTitleMessage", "§a§lWelcome Back!");

            postAuthTeleportSubtitleMessage = builder
                    .comment("Post-auth subtitle while waiting teleport-back, supports %d for grace seconds")
                    .define("postAuthTeleportSubtitleMessage", "§eTeleporting in %ds");

            postAuthReadySubtitleMessage = builder
                    .comment("Post-auth subtitle when player is immediately ready to play")
                    .define("postAuthReadySubtitleMessage", "§aYou are ready to play.");

            teleportBackCountdownActionBarMessage = builder
                    .comment("Teleport-back countdown action bar, supports %d for remaining seconds")
                    .define("teleportBackCountdownActionBarMessage", "§eTeleporting to your last location in §f%ds§e...");

            teleportBackSuccessMessage = builder
                    .comment("Message shown after teleporting player back to original location")
                    .define("teleportBackSuccessMessage", "§aYou have been returned to your previous location!");

            teleportBackTitleMessage = builder
                    .comment("Title shown after teleport-back completes")
                    .define("teleportBackTitleMessage", "");

            teleportBackSubtitleMessage = builder
                    .comment("Subtitle shown after teleport-back completes")
                    .define("teleportBackSubtitleMessage", "§aTeleported!");

            autoLoginSuccessMessage = builder
                    .comment("Message shown when token auto-login succeeds, supports %d for grace seconds")
                    .define("autoLoginSuccessMessage", "§a§lAuto-Login: §fToken verified! Returning to your location in §e%d seconds§f...");

            autoLoginTitleMessage = builder
                    .comment("Title shown on successful auto-login")
                    .define("autoLoginTitleMessage", "§a§lWelcome Back!");

            autoLoginSubtitleMessage = builder
                    .comment("Subtitle shown on successful auto-login, supports %d for grace seconds")
                    .define("autoLoginSubtitleMessage", "§eAuto-login - Teleporting in %ds");

            // The %s placeholders in this group's defaults are described as taking the target
            // player's name.
            builder.comment("Admin Command Messages");

            adminReloadSuccessMessage = builder
                    .comment("Admin message after auth_admin reload")
                    .define("adminReloadSuccessMessage", "§aAuthentication system reloaded!");

            adminResetPasswordSuccessMessage = builder
                    .comment("Admin message after resetpassword, supports %s for target player")
                    .define("adminResetPasswordSuccessMessage", "§aPassword reset for %s!");

            adminResetPasswordNotifyMessage = builder
                    .comment("Player notification when admin resets their password")
                    .define("adminResetPasswordNotifyMessage", "§eYour password has been reset by an administrator.");

            adminPlayerNotRegisteredMessage = builder
                    .comment("Admin error when target is not registered, supports %s for target player")
                    .define("adminPlayerNotRegisteredMessage", "§cPlayer %s is not registered!");

            adminUnregisterSuccessMessage = builder
                    .comment("Admin message after unregister, supports %s for target player")
                    .define("adminUnregisterSuccessMessage", "§aPlayer %s has been unregistered!");

            adminUnregisterKickMessage = builder
                    .comment("Kick message sent to online player after admin unregister")
                    .define("adminUnregisterKickMessage", "§cYour account has been unregistered.");

            adminPlayerNotOnlineMessage = builder
                    .comment("Admin error when target is not online, supports %s for target player")
                    .define("adminPlayerNotOnlineMessage", "§cPlayer %s is not online!");

            adminPlayerAlreadyLoggedInMessage = builder
                    .comment("Admin error when target is already logged in, supports %s for target player")
                    .define("adminPlayerAlreadyLoggedInMessage", "§cPlayer %s is already logged in!");

            adminForceLoginNotifyMessage = builder
                    .comment("Player notification when admin force-logs them in")
                    .define("adminForceLoginNotifyMessage", "§aYou have been logged in by an administrator.");

            adminForceLoginTitle = builder
                    .comment("Title shown to player on admin force login")
                    .define("adminForceLoginTitle", "§a§lForce Login");

            adminForceLoginSubtitle = builder
                    .comment("Subtitle shown to player on admin force login")
                    .define("adminForceLoginSubtitle", "§eAdmin logged you in");

            adminForceLoginSuccessMessage = builder
                    .comment("Admin confirmation after force login, supports %s for target player")
                    .define("adminForceLoginSuccessMessage", "§aForce logged in %s!");

            adminPlayerNotLoggedInMessage = builder
                    .comment("Admin error when target is not logged in, supports %s for target player")
                    .define("adminPlayerNotLoggedInMessage", "§cPlayer %s is not logged in!");

            adminForceLogoutNotifyMessage = builder
                    .comment("Player notification when admin force-logs them out")
                    .define("adminForceLogoutNotifyMessage", "§cYou have been logged out by an administrator.");

            adminForceLogoutTitle = builder
                    .comment("Title shown to player on admin force logout")
                    .define("adminForceLogoutTitle", "§c§lLogged Out");

            adminForceLogoutSubtitleLogin = builder
                    .comment("Subtitle shown to registered player on admin force logout")
                    .define("adminForceLogoutSubtitleLogin", "§eUse /login <password>");

            adminForceLogoutSubtitleRegister = builder
                    .comment("Subtitle shown to unregistered player on admin force logout")
                    .define("adminForceLogoutSubtitleRegister", "§eUse /register <password> <password>");

            adminForceLogoutSuccessMessage = builder
                    .comment("Admin confirmation after force logout, supports %s for target player")
                    .define("adminForceLogoutSuccessMessage", "§aForce logged out %s!");

            // The Java literal uses a doubled backslash before each n, so the default string holds
            // backslash-n character pairs rather than line breaks. Its six %s slots take player,
            // registered, online, authenticated, lastIp and lastLogin, in that order.
            adminInfoTemplateMessage = builder
                    .comment("Template for auth_admin info output with placeholders: player, registered, online, authenticated, lastIp, lastLogin")
                    .define("adminInfoTemplateMessage", "§e--- Player Info: %s ---\\n§7Registered: %s\\n§7Online: %s\\n§7Authenticated: %s\\n§7Last IP: §f%s\\n§7Last Login: §f%s");

            adminInfoYesText = builder
                    .comment("Status label used for YES in admin info")
                    .define("adminInfoYesText", "§aYes");

            adminInfoNoText = builder
                    .comment("Status label used for NO in admin info")
                    .define("adminInfoNoText", "§cNo");

            adminInfoUnknownText = builder
                    .comment("Fallback text used when admin info value is unknown")
                    .define("adminInfoUnknownText", "Unknown");

            adminListHeaderMessage = builder
                    .comment("Header shown in auth_admin list output")
                    .define("adminListHeaderMessage", "§e--- Online Players Authentication Status ---");

            adminListStatusLoggedIn = builder
                    .comment("Status text for logged in players in auth_admin list")
                    .define("adminListStatusLoggedIn", "§aLogged In");

            adminListStatusNotLoggedIn = builder
                    .comment("Status text for registered but not logged in players in auth_admin list")
                    .define("adminListStatusNotLoggedIn", "§eNot Logged In");

            adminListStatusNotRegistered = builder
                    .comment("Status text for unregistered players in auth_admin list")
                    .define("adminListStatusNotRegistered", "§cNot Registered");

            // The relative-time labels follow; the days, hours and minutes forms each hold one %d.
            builder.comment("Relative Time Labels");

            timeNeverMessage = builder
                    .comment("Relative-time text for no login history")
                    .define("timeNeverMessage", "Never");

            timeJustNowMessage = builder
                    .comment("Relative-time text for immediate events")
                    .define("timeJustNowMessage", "Just now");

            timeDaysAgoMessage = builder
                    .comment("Relative-time text for days, supports %d")
                    .define("timeDaysAgoMessage", "%d days ago");

            timeHoursAgoMessage = builder
                    .comment("Relative-time text for hours, supports %d")
                    .define("timeHoursAgoMessage", "%d hours ago");

            timeMinutesAgoMessage = builder
                    .comment("Relative-time text for minutes, supports %d")
                    .define("timeMinutesAgoMessage", "%d minutes ago");

            // The credential messages are the last group, and credentialAlreadyRegisteredMessage,
            // the first key in it, is the last entry in MESSAGE_GROUP_FIRST_KEYS.
            builder.comment("Credential Validation Messages");

            credentialAlreadyRegisteredMessage = builder
                    .comment("Credential manager error when user is already registered")
                    .define("credentialAlreadyRegisteredMessage", "§cYou are already registered! Use /login instead.");

            credentialNotRegisteredMessage = builder
                    .comment("Credential manager error when user is not registered")
                    .define("credentialNotRegisteredMessage", "§cYou are not registered! Use /register <password> <password>");

            credentialTooManyFailedWaitMessage = builder
                    .comment("Credential manager lockout wait message, supports %d for remaining seconds")
                    .define("credentialTooManyFailedWaitMessage", "§cToo many failed attempts. Please wait %d seconds.");

            credentialWrongPasswordLockedMessage = builder
                    .comment("Credential manager wrong-password lock message, supports %d for lockout seconds")
                    .define("credentialWrongPasswordLockedMessage", "§cWrong password! Account locked for %d seconds.");

            credentialWrongPasswordRemainingMessage = builder
                    .comment("Credential manager wrong-password attempts remaining message, supports %d for attempts")
                    .define("credentialWrongPasswordRemainingMessage", "§cWrong password! %d attempts remaining.");

            credentialChangePasswordNotRegisteredMessage = builder
                    .comment("Credential manager error when changing password on unregistered account")
                    .define("credentialChangePasswordNotRegisteredMessage", "§cYou are not registered!");

            credentialCurrentPasswordIncorrectMessage = builder
                    .comment("Credential manager error when current password does not match")
                    .define("credentialCurrentPasswordIncorrectMessage", "§cCurrent password is incorrect!");

            credentialPasswordChangedMessage = builder
                    .comment("Credential manager success message after password change")
                    .define("credentialPasswordChangedMessage", "§aPassword changed successfully!");

            credentialPasswordMinLengthMessage = builder
                    .comment("Credential manager minimum length validation message, supports %d for minimum length")
                    .define("credentialPasswordMinLengthMessage", "§cPassword must be at least %d characters!");

            credentialPasswordMaxLengthMessage = builder
                    .comment("Credential manager maximum length validation message, supports %d for maximum length")
                    .define("credentialPasswordMaxLengthMessage", "§cPassword cannot exceed %d characters!");

            credentialPasswordRequireNumberMessage = builder
                    .comment("Credential manager validation message for required number")
                    .define("credentialPasswordRequireNumberMessage", "§cPassword must contain at least one number!");

            credentialPasswordRequireSpecialCharMessage = builder
                    .comment("Credential manager validation message for required special character")
                    .define("credentialPasswordRequireSpecialCharMessage", "§cPassword must contain at least one special character!");
            
            // Closes the messages section. The next pop closes general, which returns the builder
            // to the root table before configure builds the spec.
            builder.pop();
            
            builder.pop();
        }
    }
}
