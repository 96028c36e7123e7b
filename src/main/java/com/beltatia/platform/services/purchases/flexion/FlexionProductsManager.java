/*
 * Keeps the list of products loaded from the store and finds a product by sku. The list starts
 * empty and is replaced whole through setProducts, so lookups made before that return null.
 */
package com.beltatia.platform.services.purchases.flexion;

import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.ProductsRetriever;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class FlexionProductsManager implements ProductsRetriever {
    @NotNull
    private List<ProductInfo> products;

    @Override
    @Nullable
    public ProductInfo getProductInfo(@NotNull String sku) {
        // A linear scan returns the first product whose sku equals the argument, using the
        // null-safe areEqual. It returns null when nothing matches or the list is empty.
        Iterator iterator = ((Iterable)this.products).iterator();

        Object found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }

            Object element = iterator.next();
            ProductInfo product = (ProductInfo)element;
            if (Intrinsics.areEqual(product.getSku(), sku)) {
                found = element;
                break;
            }
        } while(true);

        return (ProductInfo)found;
    }

    @NotNull
    public final List<ProductInfo> getProducts() {
        return this.products;
    }

    public final void setProducts(@NotNull List<ProductInfo> products) {
        // The given reference is stored as it is and replaces the previous list completely.
        this.products = products;
    }

    public FlexionProductsManager() {
        this.products = (List) CollectionsKt.emptyList();
    }
}
