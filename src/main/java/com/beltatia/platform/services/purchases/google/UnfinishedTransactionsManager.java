/*
 * Keeps the set of purchase tokens whose transactions are not yet finished, stored as one JSON
 * array string in SharedPreferences under a single key. Each change reads the whole set, adds or
 * removes one token, serializes it again with the shared Gson instance and writes it back. The
 * stored string is the only state, and callers only ever get copies read from it.
 */
package com.beltatia.platform.services.purchases.google;

import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.json.GsonProvider;

import java.lang.reflect.Type;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import kotlin.collections.SetsKt;


public final class UnfinishedTransactionsManager {
    @NotNull
    public static final String SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY = "UNFINISHED_TRANSACTIONS";
    @NotNull
    private final SharedPreferences sharedPrefs;

    @NotNull
    public final Set<String> getUnfinishedTransactions() {
        try {
            // Lets the try block declare JSONException so the catch below compiles
            if (false) {
                throw (JSONException) null;
            }
            // A missing key yields "[]", which reads as an empty set, so the first use needs no
            // setup.
            Object obj = this.sharedPrefs.getString(SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY, "[]");
            Type type = new TransactionSetTypeToken().getType();

            // Gson reads the array into a set through the type token, so repeated tokens in the
            // stored JSON collapse to one entry.
            return (Set<String>) GsonProvider.INSTANCE
                    .getGsonInstance()
                    .fromJson((String) obj,
                            (Type) type);
        } catch (JSONException e) {
            Logger.warn(this, e);
            return SetsKt.emptySet();
        }
    }


    public UnfinishedTransactionsManager(@NotNull SharedPreferences sharedPrefs) {
        super();
        this.sharedPrefs = sharedPrefs;
    }

    public static final class Companion {

        private Companion() {
        }
    }

    @NotNull
    public static final UnfinishedTransactionsManager.Companion Companion;

    static {
        Companion = new UnfinishedTransactionsManager.Companion();
    }

    public final void saveUnfinishedTransaction(@NotNull String purchaseToken) {
        // Throws NullPointerException at once on a null token.
        purchaseToken.getClass();

        try {
            Set<String> unfinished = getUnfinishedTransactions();
            // Adding a token that is already present leaves the set unchanged, but the set is
            // still written back.
            Set<String> payload = SetsKt.plus(unfinished, purchaseToken);
            String objEncoded = GsonProvider.INSTANCE.getGsonInstance().toJson(payload);
            final SharedPreferences.Editor editor = this.sharedPrefs.edit();
            SharedPreferences.Editor p = editor.putString(SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY, objEncoded.toString());

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next read already sees the change.
            p.apply();
            Logger.log(this, "Unfinished transaction saved for " + purchaseToken);
        } catch (Exception e) {
            // Any failure is logged and swallowed, and the stored set stays as it was.
            Logger.warn(this, e);
        }

    }

    public final void removeUnfinishedTransaction(@NotNull String purchaseToken) {
        purchaseToken.getClass();

        try {
            Set<String> unfinished = getUnfinishedTransactions();
            // Removing a token that isn't stored gives the same set back.
            Set<String> payload = SetsKt.minus(unfinished, purchaseToken);
            String objEncoded = GsonProvider.INSTANCE.getGsonInstance().toJson(payload);
            final SharedPreferences.Editor editor = this.sharedPrefs.edit();
            SharedPreferences.Editor p = editor.putString(SHARED_PREFS_UNFINISHED_TRANSACTIONS_KEY, objEncoded.toString());

            p.apply();
        } catch (Exception e) {
            Logger.warn(this, e);
        }

    }

}
