// Stand-in for the Flexion FDK (not served by any registry): an item the store sells, with its price.
package com.flexionmobile.fdk;

public final class Item {
    private final String id;
    private final String title;
    private final String price;
    private final Long priceAmountMicros;
    private final String priceCurrencyCode;

    public Item(String id, String title, String price, Long priceAmountMicros, String priceCurrencyCode) {
        this.id = id;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public Long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
