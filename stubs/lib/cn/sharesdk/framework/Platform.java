// Stand-in for ShareSDK's Platform (cn.sharesdk.framework), not the original: a plain stand-in for the share
// service, written from this app's callers. isClientValid asks the PackageManager whether the platform's app
// is installed; share hands the title, text, link and image file to that app as an ACTION_SEND Intent and
// tells the listener onComplete, or onError when the app is missing or cannot take it.
package cn.sharesdk.framework;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final String packageName;
    private PlatformActionListener listener;

    protected Platform(String packageName) {
        this.packageName = packageName;
    }

    /** 平台的客户端是否已安装 */
    public boolean isClientValid() {
        try {
            ShareSDK.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** 通过平台客户端分享 */
    public void share(ShareParams params) {
        if (!isClientValid()) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, new IllegalStateException(packageName + " is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StringBuilder text = new StringBuilder();
        if (params.text != null) {
            text.append(params.text);
        }
        String link = params.url != null ? params.url : params.titleUrl;
        if (link != null && text.indexOf(link) < 0) {
            text.append(text.length() > 0 ? " " : "").append(link);
        }
        if (params.title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
            if (text.length() == 0) {
                text.append(params.title);
            }
        }
        if (text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        }
        if (params.imagePath != null && params.shareType != SHARE_WEBPAGE && params.shareType != SHARE_TEXT) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.imagePath)));
        } else {
            intent.setType("text/plain");
        }
        Context context = ShareSDK.getContext();
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, e);
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /** 分享内容 */
    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private String titleUrl;
        private String imageUrl;
        private String imagePath;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        /** A remote image is not attached by a share Intent; the value is kept with the parameters. */
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
