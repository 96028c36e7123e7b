/*
 * Builds a shared TypeRegistry once, at class load, whose handler map ties ClassRegistry,
 * PrimaryKind and SecondaryKind each to a singleton handler, using the default TypeResolver.
 */
package tennis.core;

import java.util.HashMap;

public abstract class ClassRegistry {

    public static final TypeRegistry registry;

    static {
        HashMap hashMap = new HashMap();
        HashMap hashMap2 = new HashMap();
        TypeResolver resolver = TypeResolvers.DEFAULT;
        hashMap.put(ClassRegistry.class, SelfHandler.INSTANCE);
        hashMap2.remove(ClassRegistry.class);
        hashMap.put(PrimaryKind.class, PrimaryHandler.INSTANCE);
        hashMap2.remove(PrimaryKind.class);
        hashMap.put(SecondaryKind.class, SecondaryHandler.INSTANCE);
        hashMap2.remove(SecondaryKind.class);
        // Both maps are handed over as fresh HashMap copies, so the registry holds maps separate
        // from the locals built above.
        registry = new TypeRegistry(new HashMap(hashMap), new HashMap(hashMap2), resolver, 9);
    }
}
