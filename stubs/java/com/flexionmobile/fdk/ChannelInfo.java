// Stand-in for the Flexion FDK (not served by any registry): the channel the app was installed from.
package com.flexionmobile.fdk;

import android.net.Uri;

public final class ChannelInfo {
    private final String channelName;
    private final Uri storePageUri;

    ChannelInfo(String channelName, Uri storePageUri) {
        this.channelName = channelName;
        this.storePageUri = storePageUri;
    }

    public String getChannelName() {
        return channelName;
    }

    public Uri getStorePageUri() throws slho {
        return storePageUri;
    }
}
