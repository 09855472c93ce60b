/*
 * Shows a list of share templates as rows with a title and a checked or unchecked icon, with one
 * row selected at a time, and keeps each template's background image downloaded under its own
 * folder. Binding a row both draws it and runs refreshSharePicCache, which compares the template's
 * update time with the one stored in ShareTemplatesDataSource. When the times differ or the folder
 * is short of files, it builds a fresh Picasso with a disk cache in that folder and fetches the
 * image. The picasso field is shared by these steps: refreshSharePicCache clears it, getPicasso
 * fills it and loadSharePic uses it, so that order must hold. setTemplates must run before the
 * list is shown, because getItemCount and binding read the list directly.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.ShareTemplatesDataSource;
import com.weltario.extremspeedup.http.model.SharePromotionTemplateResponse;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class SharePromotionRecyclerGirdAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Index of the row drawn with the checked icon; it starts at 0, so the first row is checked
     * until a click changes it.
     */
    private int selectedPosition = 0;
    private OnItemClickListener onItemClickListener;
    private List<SharePromotionTemplateResponse.TemplatesBean> templates;
    /**
     * Loader that getPicasso reuses while it is non-null; each cache refresh sets it to null, so
     * the next loader is built for that template's folder.
     */
    public Picasso picasso;
    /**
     * Root of the image folders; each template gets a subfolder named by its id, e.g. id 12 uses
     * <external files dir>/NutsShare/12.
     */
    public String cacheDir = App.getContext().getExternalFilesDir(null) + File.separator+"NutsShare";

    public SharePromotionRecyclerGirdAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public sharePromotionViewHolder createSharePromotionViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recycler_sharepromotion, parent, false);
        return new sharePromotionViewHolder(view);
    }

    /**
     * Sets the title and selection icon, wires the click, then checks the template's image cache;
     * because this runs on every bind, scrolling or any notifyDataSetChanged repeats that check
     * for each bound row.
     */
    public void bindViewHolder(final sharePromotionViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.titleView.setText(templates.get(position).getPlatform_name());
        if (selectedPosition == position) {
            holder.statusView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.sharepromotion_stencil_checked));
        } else {
            holder.statusView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.sharepromotion_stencil_unchecked));
        }
        holder.titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before selectedPosition changes and is called without a null
                // check, so setOnItemClickListener must have been called first.
                onItemClickListener.onItemClick(v, holder, position);
                selectedPosition = position;
                // Rebinds every row so the previously checked icon turns unchecked; each rebind
                // also repeats the cache check.
                SharePromotionRecyclerGirdAdapter.this.notifyDataSetChanged();

            }
        });
        refreshSharePicCache(templates.get(position).getId(), templates.get(position).getBackground_image_update_at(), templates.get(position).getBackground_image_download_url());
    }

    /**
     * Returns the existing loader when there is one; otherwise it creates dir if needed and builds
     * a Picasso whose OkHttp disk cache lives in dir.
     */
    public Picasso getPicasso(Context context, String dir) {
        if (picasso != null) {
            return picasso;
        }
        File httpCacheDir = new File(dir);
        if (!httpCacheDir .exists()) {
            httpCacheDir.mkdirs();
        }
        // The disk cache limit is one eighth of the heap limit: a 256 MB maxMemory gives 32 MB.
        long cacheSize = Runtime.getRuntime().maxMemory() / 8;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(new Cache(httpCacheDir, cacheSize))
                .build();
        picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(okHttpClient)).build();
        return picasso;
    }

    /**
     * Requires getPicasso to have filled the picasso field first. On success it stores the new
     * update time for id; on error it stores 0, so any later bind whose template time is not 0
     * sees a mismatch and fetches again. The loader is held in a local so the callbacks shut down
     * the instance that did this fetch, even if a later bind has replaced the field.
     */
    public void loadSharePic(final int id, String url, final long backgroundImageUpdatedAt, final ShareTemplatesDataSource dataSource) {
        // Memory and network-cache reads are both skipped, so fetch always downloads the image
        // again. The loader was built for this one image and is shut down once it has an answer.
        final Picasso loader = picasso;
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888.
        picasso.load(url).config(Bitmap.Config.RGB_565).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.mipmap.ic_launcher).fetch(new Callback() {
            @Override
            public void onSuccess() {
                LogUtils.e("loadSharePicFromUrl----->图片加载成功");
                if (!StringUtils.isBlank(dataSource)){
                    // The time is recorded only after a successful download, so a fetch that does
                    // not succeed leaves a mismatch for the next bind.
                    dataSource.updateBackgroundImageUpdatedAt(id,backgroundImageUpdatedAt);
                    // The data source is closed here rather than in refreshSharePicCache, because
                    // this callback still needs it after that method has returned.
                    dataSource.close();
                }
                loader.shutdown();
            }

            @Override
            public void onError() {
                LogUtils.e("loadSharePicFromUrl----->图片加载失败");
                if (!StringUtils.isBlank(dataSource)){
                    dataSource.updateBackgroundImageUpdatedAt(id,0);
                    dataSource.close();
                }
                loader.shutdown();
            }
        });
    }

    /**
     * Opens one data source per call; it is closed in the else branch or, when a download starts,
     * by loadSharePic's callbacks.
     */
    private void refreshSharePicCache(final int id, final long backgroundImageUpdatedAt, final String backgroundImageDownloadUrl) {
        final ShareTemplatesDataSource dataSource = new ShareTemplatesDataSource(new DatabaseHelper(App.getContext()));
        long backgroundImageUpdatedAt_exist = dataSource.getBackgroundImageUpdatedAt(id);
        // Clearing the field forces getPicasso to build a new loader bound to this template's
        // folder instead of reusing one made for another id.
        picasso = null;
        // Example: a stored time of 0 and a template time of 1500 differ, so the folder is emptied
        // and the image fetched. With equal times, a listing of 1 or 2 files still triggers a
        // reload, while 3 or more files, or a blank listing, does not.
        String dir = cacheDir + File.separator+id;
        // Reload when the cached files are incomplete or the template image was updated
        if ((!StringUtils.isBlank(FileUtils.listFilesInDir(dir)) && FileUtils.listFilesInDir(dir).size() < 3) || backgroundImageUpdatedAt != backgroundImageUpdatedAt_exist) {
            getPicasso(App.getContext(), dir);
            // Old files are removed before the fetch so the new download refills the folder.
            FileUtils.deleteFilesInDir(dir);
            loadSharePic(id,backgroundImageDownloadUrl, backgroundImageUpdatedAt, dataSource);
        } else {
            dataSource.close();
        }
    }

    public void setTemplates(List<SharePromotionTemplateResponse.TemplatesBean> templates) {
        this.templates = templates;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // templates starts as null, so this throws if setTemplates has not been called.
        return templates.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        bindViewHolder((sharePromotionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSharePromotionViewHolder(parent, viewType);
    }

    /**
     * Holds the title text, the selection icon and the title area that receives clicks.
     */
    public class sharePromotionViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView statusView;
        public RelativeLayout titleLayout;

        public sharePromotionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            statusView = (ImageView) itemView.findViewById(R.id.iv_stauts);
            titleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_title);
        }

    }

    /**
     * Receives the clicked view, its holder and the row position; it runs before the selection
     * moves to that row.
     */
    public interface OnItemClickListener {
        void onItemClick(final View view, final sharePromotionViewHolder holder, final int position);
    }

}
