// Stand-in for Singular's ad revenue record (the Singular SDK is on no registry): the network, currency, revenue and ad type.
package com.singular.sdk;

public final class SingularAdData {
    public final String adPlatform;
    public final String currency;
    public final double revenue;
    public String adType;

    public SingularAdData(String adPlatform, String currency, double revenue) {
        this.adPlatform = adPlatform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withAdType(String adType) {
        this.adType = adType;
        return this;
    }

    @Override
    public String toString() {
        return adPlatform + " " + revenue + " " + currency + (adType == null ? "" : " " + adType);
    }
}
