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

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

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
    private static final Regex encodedPart = new Regex("");

    /**
     * store link with a bundle in the id, wherever it is written:
     *   https://play.google.com/store/apps/details?id=com.vendor.app&hl=en
     *   market://details?id=com.vendor.app
     *   with &amp; or an escaped ampersand before the id.
     */
    @NotNull
    private static final Regex storeLink = new Regex("(?:play\\.google\\.com/store/apps/details|market://details)\\?(?:[^\\s\"'<>|]*?(?:&amp;|&|\\\\u0026))?id=([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)");

    @NotNull
    private static final Regex wholeDottedValue = new Regex("");

    @NotNull
    private static final Regex bundleId = new Regex("");

    @NotNull
    private static final Set<String> domainSuffixes = SetsKt.setOf(new String[]{"", "net", "org", "info", "mobi", "app",
            "shop", "online", "site", "", "", "", "", ""});

    @NotNull
    private static final Regex bundleKeyValue = new Regex("\"(?:app_?|advertiser_?|adv_?)?(?:bundle|package)(?:_?id|_?name)?\"\\s*:\\s*\"([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)\"");

    @NotNull
    private static final Regex topLevelDomain = new Regex("");

    /** Decodes standard base64 text; gives null where the text cannot be decoded. */
    @NotNull
    private static Function1<? super String, byte[]> decodeBase64 = text -> decodeBase64OrNull(text);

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
        final List<String> texts = CollectionsKt.mutableListOf(new String[]{responseText});
        final Iterator<MatchResult> encodedParts = SequencesKt.take(
                encodedPart.findAll(responseText, 0),
                MAX_ENCODED_PARTS
        ).iterator();

        // Decode each base64 part, inflating gzip ones within a shared size budget
        int remainingInflateBudget = MAX_PAYLOAD_LENGTH;
        while (encodedParts.hasNext()) {
            final MatchResult encodedPart = encodedParts.next();
            final String text = encodedPart.getValue();
            final String base64 = StringsKt.trimEnd(text, new char[]{'='});

            final byte[] compressed = base64Data(base64);
            if (compressed == null) {
                continue;
            }

            final byte[] restored = gunzipped(compressed, remainingInflateBudget);
            remainingInflateBudget -= restored != null ? restored.length : 0;

            final String restoredString = new String(restored != null ? restored : compressed, Charsets.UTF_8);
            texts.add(restoredString);
        }

        // Search for bundle id and store references inside prepared inflated parts and original text
        final Set<String> result = new LinkedHashSet<>();
        for (final String text : texts) {
            final String data = StringsKt.replace(text, "\\/", "/", false);
            final String dataDecoded = decode(data);
            final List<String> items = CollectionsKt.listOf(new String[]{data, dataDecoded});

            for (final String item: items) {
                final Iterator<MatchResult> storeItemMatches = storeLink.findAll(item, 0).iterator();

                while (storeItemMatches.hasNext()) {
                    final MatchResult rawBundleMatch = storeItemMatches.next();
                    final String bundle = groupValue(rawBundleMatch);

                    result.add(bundle);
                }
            }

            // Escaped quotes in reconstructed ad html
            final String bundleMatchesItem = StringsKt.replace(data, "\\\"", "\"", false);
            final Iterator<MatchResult> bundleMatches = bundleKeyValue.findAll(bundleMatchesItem, 0).iterator();
            while (bundleMatches.hasNext()) {
                final MatchResult rawBundleMatch = bundleMatches.next();
                final String bundle = groupValue(rawBundleMatch);

                result.add(bundle);
            }

            // Dotted tokens whose labels name a domain that the text mentions
            result.addAll(bundlesOfTheirDomain(text));
        }
        return result;
    }

    @NotNull
    public Function1<? super String, byte[]> getDecodeBase64$core_release() {
        return decodeBase64;
    }

    public void setDecodeBase64$core_release(@NotNull final Function1<? super String, byte[]> decodeBase64) {
        AdResponseApps.decodeBase64 = decodeBase64;
    }

    /** The label in front of the trailing suffix labels, if it is long enough to be a name. */
    @Nullable
    private String domainName(@NotNull final String root) {
        final List<String> labels = StringsKt.split(root, new char[]{}, false, 0);

        // Labels with the trailing suffixes dropped
        List<String> names = Collections.emptyList();
        if (!labels.isEmpty()) {
            final ListIterator<String> iterator = labels.listIterator(labels.size());
            while (iterator.hasPrevious()) {
                if (!isSuffix(iterator.previous())) {
                    names = CollectionsKt.take(labels, iterator.nextIndex() + 1);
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

        final String name = CollectionsKt.last(names);
        return name.length() >= MIN_DOMAIN_NAME_LENGTH ? name : null;
    }

    private boolean isSuffix(@NotNull final String label) {
        return label.length() <= 3 || domainSuffixes.contains(
                label.toLowerCase(Locale.ROOT));
    }

    @NotNull
    private Set<String> bundlesOfTheirDomain(@NotNull final String text) {
        final Set<String> bundles = new LinkedHashSet<>();
        final Iterator<MatchResult> matches = wholeDottedValue.findAll(text, 0).iterator();
        while (matches.hasNext()) {
            bundles.add(groupValue(matches.next()));
        }

        final List<String> topLevelDomainsPaths = new ArrayList<>();
        for (final String bundle : bundles) {
            if (topLevelDomain.matches(StringsKt.substringAfterLast(bundle, '.', bundle))) {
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
            if (!bundleId.matches(bundle) || isSuffix(StringsKt.substringAfterLast(bundle, '.', bundle))) {
                continue;
            }
            final List<String> segments = StringsKt.split(bundle, new char[]{}, false, 0);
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
        final String urlSafe = StringsKt.replace(text, '-', '+', false).replace('_', '/');

        final int paddingNeeded = (4 - urlSafe.length() % 4) % 4;
        final String padding = StringsKt.repeat("=", paddingNeeded);
        final String standard = urlSafe + padding;

        return decodeBase64.invoke(standard);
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

    private static String groupValue(@NotNull final MatchResult bundleMatch) {
        return bundleMatch.getGroupValues().get(1);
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
