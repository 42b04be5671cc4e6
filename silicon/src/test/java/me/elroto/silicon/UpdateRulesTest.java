/*
 * Pins the rules sessions follow to compare, order and classify versions: number parts compare as
 * numbers, a pre-release ranks below its release, numbers that don't parse are never updates yet
 * match the installed text ignoring case, entries without a readable date go last, and a blank
 * type counts as a release. Each project in start isolates one rule, and every check finishes in
 * the @BeforeAll settle before a test reads a session.
 */
package me.elroto.silicon;

import static me.elroto.silicon.UpdaterKit.session;
import static me.elroto.silicon.UpdaterKit.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.elroto.silicon.update.ModrinthUpdateSession;
import me.elroto.silicon.update.ModrinthUpdateSession.RemoteVersion;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateRulesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        Path data = gameDir.resolve("modrinth");
        UpdaterKit.project(data, "ten", version("t", "1.10.0", "release", "2026-02-01T00:00:00Z"));
        // Typed as a release despite its rc suffix, so it is the project's latest release.
        UpdaterKit.project(data, "rc", version("c", "1.2.0-rc.1", "release", "2026-02-01T00:00:00Z"));
        UpdaterKit.project(data, "named",
                version("v2", "Version 2", "release", "2026-02-01T00:00:00Z"),
                version("nb", "nightly-b", "release", "2026-01-01T00:00:00Z"));
        // Only mar and jan have readable dates; the test expects the undated none and the
        // unreadable bad after them, in file order.
        UpdaterKit.project(data, "dated",
                version("none", "1.3.0", "release", null),
                version("jan", "1.0.0", "release", "2026-01-01T00:00:00Z"),
                version("bad", "1.2.0", "release", "1st of May"),
                version("mar", "1.1.0", "release", "2026-03-01T00:00:00Z"));
        // The blank type is a single space.
        UpdaterKit.project(data, "typeless",
                version("blank", "2.0.0", " ", "2026-02-01T00:00:00Z"),
                version("old", "1.5.0", "release", "2026-01-01T00:00:00Z"));
        TestGame.modrinth(data);
        UpdaterKit.mod(gameDir, "ten", "Ten", "1.9.0", "ten");
        UpdaterKit.mod(gameDir, "rc", "Rc", "1.2.0", "rc");
        // The installed text differs from the served nightly-b only in case.
        UpdaterKit.mod(gameDir, "named", "Named", "Nightly-B", "named");
        UpdaterKit.mod(gameDir, "dated", "Dated", "1.0.0", "dated");
        UpdaterKit.mod(gameDir, "typeless", "Typeless", "1.0.0", "typeless");
        TestGame.start(gameDir);
        UpdaterKit.settle();
    }

    @Test
    void versionsCompareAsTheLoaderOrdersThem() {
        // As text, "1.10.0" would sort before "1.9.0".
        assertEquals("1.10.0 is available.", session("ten").getStatusMessage());
        // A pre-release of the installed 1.2.0 is older than it.
        assertEquals("1.2.0-rc.1", session("rc").getLatestRelease().versionNumber());
        assertEquals("Up to date.", session("rc").getStatusMessage());
    }

    @Test
    void anUnparseableNumberIsNeverAnUpdateButMatchesTheInstalledTextIgnoringCase() {
        ModrinthUpdateSession named = session("named");
        assertEquals("Version 2", named.getLatestRelease().versionNumber());
        // "Version 2" is the newest release, but a number that doesn't parse never counts as an
        // update.
        assertFalse(named.isUpdateAvailable());
        assertFalse(named.isInstalled(named.getVersions().get(0)));
        // Index 0 is the newer "Version 2"; index 1 is nightly-b, which matches the installed
        // "Nightly-B" ignoring case.
        assertTrue(named.isInstalled(named.getVersions().get(1)));
    }

    @Test
    void versionsWithoutAReadableDateSortLast() {
        ModrinthUpdateSession dated = session("dated");
        assertEquals(List.of("mar", "jan", "none", "bad"), dated.getVersions().stream().map(RemoteVersion::id).toList());
        // mar (1.1.0) is chosen over none (1.3.0): the latest release comes first in date order,
        // not by highest number.
        assertEquals("mar", dated.getLatestRelease().id());
    }

    @Test
    void aBlankTypeCountsAsARelease() {
        assertEquals("2.0.0 is available.", session("typeless").getStatusMessage());
    }
}
