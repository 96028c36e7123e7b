/*
 * Gson type token for a set of strings, used to read stored transactions.
 */
package com.beltatia.platform.services.purchases.google;

import java.util.Set;

import com.google.gson.reflect.TypeToken;

public final class TransactionSetTypeToken extends TypeToken<Set<? extends String>> {
}
