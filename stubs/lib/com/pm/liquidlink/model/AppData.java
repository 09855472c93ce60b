// Stand-in for the LiquidLink attribution SDK's data type (com.pm.liquidlink.model.AppData), not the original:
// the channel (the URI's "channel" query parameter) and the whole URI of install or wake-up data.
package com.pm.liquidlink.model;

import android.net.Uri;

/** 渠道与参数 */
public class AppData {
    private final String channel;
    private final String data;

    public AppData(Uri uri) {
        channel = uri.isHierarchical() ? uri.getQueryParameter("channel") : null;
        data = uri.toString();
    }

    public String getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "AppData{channel=" + channel + ", data=" + data + "}";
    }
}
