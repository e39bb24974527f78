package uk.co.ixtetix.android.smartcard.sdk.helpers;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A semantic version (MAJOR.MINOR.PATCH[-pre-release][+build]), ordered by semantic version
 * precedence: numbers compare numerically, a pre-release comes before its release, and build
 * metadata is ignored. So 1.2.3-beta.1 < 1.2.3-beta.2 < 1.2.3 < 1.10.0.
 */
public class VersionChecker implements Comparable<VersionChecker> {

    private static final Pattern SEMVER = Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?$");

    private final long[] numbers = new long[3];
    private final String[] preRelease;

    /**
     * @throws IllegalArgumentException when version is null or not a semantic version
     */
    public VersionChecker(String version) {
        Matcher matcher = version == null ? null : SEMVER.matcher(version.trim());
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException(String.format("[%s] is not a semantic version.", version));
        }
        for (int i = 0; i < 3; i++) {
            numbers[i] = Long.parseLong(matcher.group(i + 1));
        }
        preRelease = matcher.group(4) == null ? new String[0] : matcher.group(4).split("\\.");
    }

    @Override
    public int compareTo(VersionChecker other) {
        for (int i = 0; i < 3; i++) {
            int result = Long.compare(numbers[i], other.numbers[i]);
            if (result != 0) return result;
        }
        // A version without a pre-release ranks above one with it.
        if (preRelease.length == 0 || other.preRelease.length == 0) {
            return Integer.compare(other.preRelease.length, preRelease.length);
        }
        for (int i = 0; i < Math.min(preRelease.length, other.preRelease.length); i++) {
            int result = comparePreReleaseIdentifier(preRelease[i], other.preRelease[i]);
            if (result != 0) return result;
        }
        return Integer.compare(preRelease.length, other.preRelease.length);
    }

    // Numeric identifiers compare as numbers and rank below alphanumeric ones, which compare as
    // text.
    private static int comparePreReleaseIdentifier(String a, String b) {
        boolean aNumeric = a.matches("\\d+");
        boolean bNumeric = b.matches("\\d+");
        if (aNumeric && bNumeric) return new BigInteger(a).compareTo(new BigInteger(b));
        if (aNumeric) return -1;
        if (bNumeric) return 1;
        return a.compareTo(b);
    }
}
