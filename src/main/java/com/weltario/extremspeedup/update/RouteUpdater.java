/*
 * Updates route tables: downloadRoutes starts one asynchronous download per URL, and each
 * successful response passes through saveRouteFile, which writes the body into the app's external
 * files directory, stores routes_updated_at once the success count reaches the URL count, and
 * merges the route files chosen by App.isDomesticMode(). The shared savedCount field ties one
 * round's callbacks together. It also shows stored prompt texts by type, pulses a layout and stops
 * the service held in serviceIntent.
 */
package com.weltario.extremspeedup.update;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.http.TimedApiClient;
import com.weltario.extremspeedup.ui.dialog.PromptDialog;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RouteUpdater {
    public static Intent serviceIntent = null;
    /**
     * Successful responses in the current downloadRoutes round; reset to 0 when a round starts and
     * changed only under the instance lock.
     */
    int savedCount=0;
    private RouteUpdater() {
    }

    public static RouteUpdater getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class loads on the first getInstance call, so the single instance is created
     * lazily, and class initialization makes that thread-safe.
     */
    private static class InstanceHolder {
        public static RouteUpdater instance = new RouteUpdater();
    }

    public static void stopUpdateService(Context context){
        if (!StringUtils.isBlank(serviceIntent)) context.stopService(serviceIntent);
    }

    public void showPrompt(Context context,String message,int type) {
        // Types 1, 2 and 3 show nothing once the user's area_code is non-zero; types 1 and 4 also
        // stop when their status flag for the current app version, default true, is false.
        switch (type) {
            case 1:
                if(new SPUtils("user").getInt("area_code",0) != 0)
                    return;
                if(new SPUtils("config").getBoolean("userinformationprompt_stauts"+AppUtils.getAppVersionName(context),true))
                    message = new SPUtils("config").getString("page_user_info_prompt", "");
                else
                    return;
                break;
            case 2:
                if(new SPUtils("user").getInt("area_code",0) != 0)
                    return;
                message = new SPUtils("config").getString("page_update_username_prompt","");
                break;
            case 3:
                if(new SPUtils("user").getInt("area_code",0) != 0)
                    return;
                message = new SPUtils("config").getString("page_update_password_prompt","");
                break;
            case 4:
                if(new SPUtils("config").getBoolean("sharepromotionprompt_stauts"+AppUtils.getAppVersionName(context),true))
                    message = new SPUtils("config").getString("page_share_prompt", "");
                else
                    return;
                break;
            default:
                break;
        }
        // Types 1 to 4 replace the caller's message with stored text, which is "" when the key is
        // missing; a blank message shows nothing. Other types keep the given message.
        new PromptDialog(context, message, type).showIfValid();
    }

    public void  playScaleAnimation(RelativeLayout layout){
        // Keyframes 1.0, 1.1, 1.0, 1.1, 1.0 make two 10 percent pulses played once; X and Y run
        // together, and the 400 ms set duration spans all keyframes, about 100 ms per step.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(layout, "scaleX", 1.0f, 1.1f, 1.0f, 1.1f, 1.0f);
        objectAnimatorX.setRepeatCount(0);
        objectAnimatorX.setRepeatMode(ValueAnimator.RESTART);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(layout, "scaleY", 1.0f, 1.1f, 1.0f, 1.1f, 1.0f);
        objectAnimatorY.setRepeatCount(0);
        objectAnimatorY.setRepeatMode(ValueAnimator.RESTART);
        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.play(objectAnimatorX).with(objectAnimatorY);
        scaleAnimatorSet.setDuration(400);
        scaleAnimatorSet.start();
    }

    public void downloadRoutes(final List<String> urls, final Context context, final int updatedAt){
        // An empty list starts nothing, leaving savedCount and routes_updated_at unchanged.
        if(!StringUtils.isBlank(urls) && urls.size() > 0 ){
            savedCount = 0;
            for(int index=0;index<urls.size();index++){
                final String url = urls.get(index);
                // Keeps the text after the last slash, cut at the first question mark:
                // "a/b/list.txt?v=2" gives "list.txt"; a URL ending in "/" gives "", which
                // saveRouteFile rejects.
                final String fileName = url.substring(url.lastIndexOf("/") + 1).split("\\?")[0];
                TimedApiClient.newInstance().getApiService().downloadFile(url).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Unsuccessful responses and failures are not counted, so in such a round
                        // savedCount never reaches urls.size() and routes_updated_at keeps its old
                        // value.
                        if (response.isSuccessful()) {
                            // savedCount counts this round's successful responses. Only the response
                            // whose count equals urls.size() stores routes_updated_at. Responses
                            // come on several threads at once, so each counts and saves in turn.
                            synchronized (RouteUpdater.this) {
                                savedCount++;
                                saveRouteFile(response.body(),fileName,context,updatedAt,savedCount,urls);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Returns true once the body is written and the tables merged, false if the name resolves
     * outside the directory or an I/O step fails; downloadRoutes does not use the result.
     */
    public boolean saveRouteFile(ResponseBody body,String fileName,Context context,int updatedAt,int savedCount,List<String> urls){
        try {
            InputStream is = null;
            byte[] buf = new byte[4096];
            final File baseDir = new File(context.getExternalFilesDir(null) + "");
            final File file = new File(context.getExternalFilesDir(null) + File.separator + fileName);
            // Rejects names that canonicalize outside the files directory, such as "../x.txt".
            if (!isInsideDir(baseDir, file))
                return false;
            OutputStream os = null;
            try {
                is = body.byteStream();
                os = new FileOutputStream(file);
                int len;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
                // Record the update time once every route file has been saved
                if(savedCount == urls.size())
                    new SPUtils("config").put("routes_updated_at", updatedAt);
                // The merge runs after every saved file, not only the last, with the d2o paths in
                // domestic mode and the o2d paths otherwise.
                if (App.isDomesticMode()) {
                    //合并路由表
                    StaticStateUtils.mergeFiles(StaticStateUtils.originalFilePath_d2o, StaticStateUtils.usesFilePath_d2o, StaticStateUtils.targetFilePath_d2o);
                }else{
                    //合并路由表
                    StaticStateUtils.mergeFiles(StaticStateUtils.originalFilePath_o2d, StaticStateUtils.usesFilePath_o2d, StaticStateUtils.targetFilePath_o2d);
                }
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                // An IOException from close reaches the outer catch, which returns false even
                // after a completed write.
                if (is != null) is.close();
                if (os!= null) os.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/files2/a" from matching base "/files",
        // and makes the directory itself, as from an empty name, fail the check.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }


}
