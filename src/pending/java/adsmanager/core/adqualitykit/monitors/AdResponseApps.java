package adsmanager.core.adqualitykit.monitors;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.ads.ca0;
import tennis.ads.ee2;
import tennis.ads.fe2;
import tennis.ads.fl1;
import tennis.ads.g24;
import tennis.ads.ge2;
import tennis.ads.gj1;
import tennis.ads.mn6;
import tennis.ads.ne3;
import tennis.ads.s60;
import tennis.ads.uk_2;
import tennis.ads.vp3;
import tennis.ads.z14;

/**
 * Reads an ad response and says which apps it points the user to.
 *
 * Base64 parts of the response are decoded, and inflated where they are gzip, and searched
 * together with the response itself.
 *
 * Three ways to spot the app:
 *
 * 1. a store link (market:// or play.google.com/store) that carries the bundle in its 'id' query param;
 * 2. a "bundle": "pkg.name" pair in the text;
 * 3. a dotted token of bundle shape that has, among its labels, the name of a domain that the
 *    text also mentions.
 */
public final class AdResponseApps {

    private static final int MIN_DOMAIN_NAME_LENGTH = 4;

    public static final int MAX_PAYLOAD_LENGTH = 1000000;

    public static final int MAX_ENCODED_PARTS = 200;

    @NotNull
    private static final String VALUE_END = "";

    @NotNull
    private static final String VALUE_EDGE = "";

    @NotNull
    private static final ne3 encodedPart = new ne3("");

    /**
     * store link with a bundle in the id, wherever it is written:
     *   https://play.google.com/store/apps/details?id=com.vendor.app&hl=en
     *   market://details?id=com.vendor.app
     *   with &amp; or an escaped ampersand before the id.
     */
    @NotNull
    private static final ne3 storeLink = new ne3("(?:play\\.google\\.com/store/apps/details|market://details)\\?(?:[^\\s\"'<>|]*?(?:&amp;|&|\\\\u0026))?id=([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)");

    @NotNull
    private static final ne3 wholeDottedValue = new ne3("");

    @NotNull
    private static final ne3 bundleId = new ne3("");

    @NotNull
    private static final Set<String> domainSuffixes = uk_2.l0(new String[]{"", "net", "org", "info", "mobi", "app",
            "shop", "online", "site", "", "", "", "", ""});

    @NotNull
    private static final ne3 bundleKeyValue = new ne3("\"(?:app_?|advertiser_?|adv_?)?(?:bundle|package)(?:_?id|_?name)?\"\\s*:\\s*\"([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)\"",
            0);

    @NotNull
    private static final ne3 topLevelDomain = new ne3("");

    /** Decodes standard base64 text; gives null where the text cannot be decoded. */
    @NotNull
    private static gj1 decodeBase64 = text -> decodeBase64OrNull((String) text);

    @NotNull
    public static final AdResponseApps INSTANCE = new AdResponseApps();

    private AdResponseApps() {
    }

    /** Turn an ad response into the set of store bundle ids it implies. */
    @NotNull
    public Set<String> extract(@NotNull final String responseText) {
        if (responseText.length() > MAX_PAYLOAD_LENGTH) {
            return Collections.emptySet();
        }

        // Inflate step
        final List<String> texts = mn6.z(new String[]{responseText});
        final Iterator encodedParts = vp3.W(
                ne3.b(encodedPart, responseText),
                MAX_ENCODED_PARTS
        ).iterator();

        // Decode each base64 part, inflating gzip ones within a shared size budget
        int remainingInflateBudget = MAX_PAYLOAD_LENGTH;
        while (encodedParts.hasNext()) {
            final ee2 encodedPart = (ee2) encodedParts.next();
            final String text = ((ge2) encodedPart).a.group();
            final String base64 = z14.K0(text, '=');

            final byte[] compressed = base64Data(base64);
            if (compressed == null) {
                continue;
            }

            final byte[] restored = gunzipped(compressed, remainingInflateBudget);
            remainingInflateBudget -= restored != null ? restored.length : 0;

            final String restoredString = new String(restored != null ? restored : compressed, s60.a);
            texts.add(restoredString);
        }

        // Search for bundle id and store references inside prepared inflated parts and original text
        final Set<String> result = new LinkedHashSet<>();
        for (final String text : texts) {
            final String data = g24.X(text, "\\/", "/", false);
            final String dataDecoded = decode(data);
            final List<String> items = mn6.w(new String[]{data, dataDecoded});

            for (final String item: items) {
                final fl1 storeItemMatches = new fl1(ne3.b(storeLink, item));

                while (storeItemMatches.hasNext()) {
                    final ee2 rawBundleMatch = (ee2) storeItemMatches.next();
                    final String bundle = groupValue(rawBundleMatch);

                    result.add(bundle);
                }
            }

            // Escaped quotes in reconstructed ad html
            final String bundleMatchesItem = g24.X(data, "\\\"", "\"", false);
            final fl1 bundleMatches = new fl1(ne3.b(bundleKeyValue, bundleMatchesItem));
            while (bundleMatches.hasNext()) {
                final ee2 rawBundleMatch = (ee2) bundleMatches.next();
                final String bundle = groupValue(rawBundleMatch);

                result.add(bundle);
            }

            // Dotted tokens whose labels name a domain that the text mentions
            result.addAll(bundlesOfTheirDomain(text));
        }
        return result;
    }

    @NotNull
    public gj1 getDecodeBase64$core_release() {
        return decodeBase64;
    }

    public void setDecodeBase64$core_release(@NotNull final gj1 decodeBase64) {
        AdResponseApps.decodeBase64 = decodeBase64;
    }

    /** The label in front of the trailing suffix labels, if it is long enough to be a name. */
    @Nullable
    private String domainName(@NotNull final String root) {
        final List<String> labels = z14.y0(root, new char[]{});

        // Labels with the trailing suffixes dropped
        List<String> names = Collections.emptyList();
        if (!labels.isEmpty()) {
            final ListIterator<String> iterator = labels.listIterator(labels.size());
            while (iterator.hasPrevious()) {
                if (!isSuffix(iterator.previous())) {
                    names = ca0.N0(labels, iterator.nextIndex() + 1);
                    break;
                }
            }
        }

        if (names.isEmpty()) {
            return null;
        }
        if (names.size() == labels.size()) {
            return null;
        }

        final String name = (String) ca0.C0(names);
        return name.length() >= MIN_DOMAIN_NAME_LENGTH ? name : null;
    }

    private boolean isSuffix(@NotNull final String label) {
        return label.length() <= 3 || domainSuffixes.contains(
                label.toLowerCase(Locale.ROOT));
    }

    @NotNull
    private Set<String> bundlesOfTheirDomain(@NotNull final String text) {
        final Set<String> bundles = new LinkedHashSet<>();
        final Iterator matches = ne3.b(wholeDottedValue, text).iterator();
        while (matches.hasNext()) {
            bundles.add(groupValue((ee2) matches.next()));
        }

        final List<String> topLevelDomainsPaths = new ArrayList<>();
        for (final String bundle : bundles) {
            if (topLevelDomain.c(z14.D0('.', bundle, bundle))) {
                topLevelDomainsPaths.add(bundle);
            }
        }

        final Set<String> domainNames = new LinkedHashSet<>();
        for (final String tld: topLevelDomainsPaths) {
            final String name = domainName(tld);
            if (name != null) {
                domainNames.add(name);
            }
        }

        if (domainNames.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<String> result = new LinkedHashSet<>();
        for (final String bundle: bundles) {
            if (!bundleId.c(bundle) || isSuffix(z14.D0('.', bundle, bundle))) {
                continue;
            }
            final List<String> segments = z14.y0(bundle, new char[]{});
            for (final String segment : segments) {
                if (domainNames.contains(segment)) {
                    result.add(bundle);
                    break;
                }
            }
        }
        return result;
    }

    private byte[] base64Data(@NotNull final String text) {
        final String urlSafe = g24.Y(text, '-', '+').replace('_', '/');

        final int paddingNeeded = (4 - urlSafe.length() % 4) % 4;
        final String padding = g24.W(paddingNeeded, "=");
        final String standard = urlSafe + padding;

        return (byte[]) decodeBase64.invoke(standard);
    }

    @Nullable
    private static byte[] decodeBase64OrNull(@NotNull final String text) {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (Throwable error) {
            return null;
        }
    }

    @NotNull
    private String decode(@NotNull final String dataString) {
        try {
            return URLDecoder.decode(dataString, "UTF-8");
        } catch (Throwable error) {
            return dataString;
        }
    }

    private static String groupValue(@NotNull final ee2 bundleMatch) {
        return (String) ((fe2) ((ge2) bundleMatch).a()).get(1);
    }

    /** Inflates a gzip blob; null if it is not gzip, is broken or inflates past the budget. */
    @Nullable
    private byte[] gunzipped(final byte[] blob, final int remainingBudget) {
        if (remainingBudget <= 0
                || blob.length < 18
                || blob[0] != (byte) 0x1f
                || blob[1] != (byte) -0x75) {
            return null;
        }

        try (GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[65536];
            do {
                final int read = stream.read(buffer);
                if (read < 0) {
                    return output.toByteArray();
                }
                output.write(buffer, 0, read);
            } while (output.size() <= remainingBudget);
            return null;
        } catch (Throwable error) {
            return null;
        }
    }

}
