// Stand-in for mediasoup-client's entry point: there is no native engine to load on this host.
package org.mediasoup.droid;

import android.content.Context;

public class MediasoupClient {
    public static void initialize(Context appContext) {
    }
}
