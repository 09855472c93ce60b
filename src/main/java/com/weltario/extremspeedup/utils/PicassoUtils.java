/*
 * Loads images into ImageViews through one lazily built Picasso that downloads over OkHttp3, and
 * records ad display data in the "ad" SPUtils file when ad images are shown. A path containing
 * "://" is treated as a URL. Anything else is treated as a local file, or for flags as a country
 * code that is turned into a server URL. The class also reports ad clicks through
 * StaticStateUtils.report, writes bitmaps into the public Pictures folder, and renders QR codes
 * with ZXing.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.http.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载(Picasso + OkHttp3)、保存与二维码生成
 */
public class PicassoUtils {

    private static Picasso picasso;

    /**
     * synchronized so that concurrent first calls build only one Picasso instance.
     */
    private static synchronized Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(App.getContext())
                    .downloader(new OkHttp3Downloader(App.getContext()))
                    .build();
        }
        return picasso;
    }

    /**
     * 加载网络图片；传入的是国家简称(不含"://")时加载服务器上该国家的旗帜图片
     */
    public static void loadCommonPicFromUrl(String url, ImageView imageView) {
        // A blank value loads null, which Picasso treats as no request, instead of requesting an
        // empty path.
        if (StringUtils.isBlank(url)) {
            getPicasso().load((String) null).into(imageView);
            return;
        }
        if (!url.contains("://")) {
            // Built from usebath at call time, so it follows a server switch made by changeIp. For
            // example, "US" becomes usebath + "/images/flags/us.png".
            url = StaticStateUtils.usebath + "/images/flags/" + url.toLowerCase() + ".png";
        }
        getPicasso().load(url).into(imageView);
    }

    /**
     * 加载开屏广告图片(本地文件路径或网络地址)，记录本次播放时间
     */
    public static void loadOpenPicFromFile(String path, ImageView imageView) {
        // The millisecond timestamp is stored before loading, so it is recorded even if the image
        // fails to load.
        new SPUtils("ad").put("openad_playtimes", System.currentTimeMillis());
        load(path).into(imageView);
    }

    /**
     * 加载弹窗广告图片(本地文件路径或网络地址)，记录播放日期与当天次数
     */
    public static void loadPopupPicFromFile(String path, ImageView imageView) {
        SPUtils adPrefs = new SPUtils("ad");
        adPrefs.put("popup_playtimes", DateUtil.getCurrentDate());
        // The counter starts from 0 when absent, so the first display stores 1.
        adPrefs.put("popup_playnumbers", adPrefs.getInt("popup_playnumbers", 0) + 1);
        load(path).into(imageView);
    }

    private static RequestCreator load(String path) {
        if (StringUtils.isBlank(path)) {
            return getPicasso().load((String) null);
        }
        return path.contains("://") ? getPicasso().load(path) : getPicasso().load(new File(path));
    }

    /**
     * 上报弹窗广告点击
     */
    public static void popupclicklog() {
        Map<String, String> params = StaticStateUtils.baseParams(App.getContext());
        // The link comes from the "ad" preferences and is "" if none is stored.
        params.put("link_url", new SPUtils("ad").getString("popup_linkurl"));
        StaticStateUtils.report(ApiClient.newInstance().getApiService().reportPopUpClick(params), "popupclicklog");
    }

    /**
     * 上报开屏广告点击，adPrefs 为广告配置(ad)
     */
    public static void splashscreenclicklog(SPUtils adPrefs) {
        Map<String, String> params = StaticStateUtils.baseParams(App.getContext());
        params.put("link_url", adPrefs.getString("openad_linkurl"));
        StaticStateUtils.report(ApiClient.newInstance().getApiService().reportSplashScreenClick(params), "splashscreenclicklog");
    }

    /**
     * 保存图片到相册(Pictures/extremspeedup)，返回文件路径，失败返回null
     */
    public static String saveImageToGallery(Bitmap bitmap) {
        // The folder is created if missing, and the method returns null if that fails.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "extremspeedup");
        if (!FileUtils.createOrExistsDir(dir)) {
            return null;
        }
        // Millisecond timestamp names keep successive saves from overwriting each other.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.e(e.getMessage());
                }
            }
        }
        // 通知相册刷新
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }

    /**
     * 生成二维码图片，size 为边长(dp)；内容为空或生成失败时返回null
     */
    public static Bitmap createImageQRCode(Context context, String content, int size) {
        // Converts dp to px, so a size of 100 at density 2.0 gives a 200 px square.
        int px = (int) (size * context.getResources().getDisplayMetrics().density);
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H is ZXing's highest error correction, so the code stays readable with part of it
        // damaged.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A margin of 1 keeps a one-module quiet border around the code.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            // Empty content makes QRCodeWriter throw IllegalArgumentException, which is caught
            // below and turned into null.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, px, px, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order: pixel (x, y) goes to index y * width + x, which matches
                    // setPixels with stride width.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            LogUtils.e(e.getMessage());
            return null;
        }
    }
}
