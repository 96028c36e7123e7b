/*
 * Substitutes each entry's own bid price for the ${AUCTION_PRICE} macro in its markup and in its
 * billing URL. It walks the groups and their entries in order and builds new PriceGroup and
 * PriceEntry objects rather than changing the given ones, so the output keeps the input's group
 * and entry order. Every other entry field is copied through unchanged.
 */
package com.moloco.sdk.internal.ortb;

import com.moloco.sdk.internal.ortb.model.PriceDataList;
import com.moloco.sdk.internal.ortb.model.PriceEntry;
import com.moloco.sdk.internal.ortb.model.PriceGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tennis.ads.CollectionUtils;
import tennis.ads.TextPattern;

public abstract class AuctionPriceMacros {
    public static final TextPattern auctionPricePattern = new TextPattern("\\$\\{AUCTION_PRICE\\}");

    public static final PriceDataList replaceAuctionPrice(PriceDataList priceDataList) {
        Iterable iterable = priceDataList.groups;
        ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            PriceGroup priceGroup = (PriceGroup) next;
            Iterable entries = priceGroup.entries;
            Collection replacedEntries = new ArrayList(CollectionUtils.sizeOrDefault(entries, 10));
            for (Object entry : entries) {
                PriceEntry priceEntry = (PriceEntry) entry;
                String creativeId = priceEntry.creativeId;
                String markup = priceEntry.markup;
                String billingUrl = priceEntry.billingUrl;
                // The price is rendered with Float.toString, so a price of 1.5 is inserted as
                // "1.5" and a price of 2 as "2.0". A null billing URL stays null and is never
                // passed to the pattern.
                replacedEntries.add(new PriceEntry(auctionPricePattern.replaceAll(markup, Float.valueOf(priceEntry.price).toString()), priceEntry.price, billingUrl != null ? auctionPricePattern.replaceAll(billingUrl, Float.valueOf(priceEntry.price).toString()) : null, priceEntry.source, creativeId, priceEntry.campaignId, priceEntry.width, priceEntry.height));
            }
            arrayList.add(new PriceGroup((List) replacedEntries));
        }
        return new PriceDataList(arrayList);
    }
}
