// Stand-in for Fabric Loader's version implementation, written for this project.
package net.fabricmc.loader.impl;

import java.math.BigInteger;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * A semantic version, or for a mod whose version text does not parse, just that text. Two texts,
 * or a text and a semantic version, compare by their friendly strings.
 */
public final class VersionImpl implements Version {
    private final String text;
    /** Numeric core parts; null when this is a plain text version. */
    private final BigInteger[] core;
    /** Pre-release identifiers; null when there are none. */
    private final String[] pre;

    private VersionImpl(String text, BigInteger[] core, String[] pre) {
        this.text = text;
        this.core = core;
        this.pre = pre;
    }

    public static VersionImpl parse(String text) throws VersionParsingException {
        if (text == null || text.isEmpty()) {
            throw new VersionParsingException("Empty version");
        }
        String rest = text;
        int plus = rest.indexOf('+');
        if (plus >= 0) {
            // Build metadata plays no part in ordering, but it must not be empty.
            if (plus == rest.length() - 1) {
                throw new VersionParsingException("Empty build metadata in " + text);
            }
            rest = rest.substring(0, plus);
        }
        String[] pre = null;
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            pre = rest.substring(dash + 1).split("\\.", -1);
            for (String id : pre) {
                if (id.isEmpty() || !id.chars().allMatch(c -> c == '-' || Character.isLetterOrDigit(c) && c < 128)) {
                    throw new VersionParsingException("Bad pre-release identifier '" + id + "' in " + text);
                }
            }
            rest = rest.substring(0, dash);
        }
        String[] parts = rest.split("\\.", -1);
        BigInteger[] core = new BigInteger[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!isNumeric(parts[i])) {
                throw new VersionParsingException("Bad version part '" + parts[i] + "' in " + text);
            }
            core[i] = new BigInteger(parts[i]);
        }
        return new VersionImpl(text, core, pre);
    }

    /** For fabric.mod.json versions: a version that does not parse is kept as its text. */
    public static VersionImpl parseOrKeepText(String text) {
        try {
            return parse(text);
        } catch (VersionParsingException e) {
            return new VersionImpl(text, null, null);
        }
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof VersionImpl o) || core == null || o.core == null) {
            return text.compareTo(other.getFriendlyString());
        }
        for (int i = 0; i < Math.max(core.length, o.core.length); i++) {
            // A missing part counts as 0, so 1.0 equals 1.0.0.
            BigInteger a = i < core.length ? core[i] : BigInteger.ZERO;
            BigInteger b = i < o.core.length ? o.core[i] : BigInteger.ZERO;
            int c = a.compareTo(b);
            if (c != 0) {
                return c;
            }
        }
        // A pre-release sorts before the release it leads to.
        if (pre == null || o.pre == null) {
            return pre == null ? (o.pre == null ? 0 : 1) : -1;
        }
        for (int i = 0; i < Math.min(pre.length, o.pre.length); i++) {
            int c = compareIdentifiers(pre[i], o.pre[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(pre.length, o.pre.length);
    }

    private static int compareIdentifiers(String a, String b) {
        boolean numA = isNumeric(a);
        boolean numB = isNumeric(b);
        if (numA && numB) {
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        if (numA != numB) {
            return numA ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static boolean isNumeric(String s) {
        return !s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    @Override
    public String toString() {
        return text;
    }
}
