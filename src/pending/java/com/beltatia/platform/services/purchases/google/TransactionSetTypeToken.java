package com.beltatia.platform.services.purchases.google;

import java.util.Set;

import tennis.core.rk4;

/**
 * Subclassed with a concrete type argument so getType() can report Set<? extends String> at
 * runtime.
 */
public final class TransactionSetTypeToken extends rk4<Set<? extends String>> {
}
