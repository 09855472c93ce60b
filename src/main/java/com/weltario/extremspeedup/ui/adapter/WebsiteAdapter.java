/*
 * Lists websites with an icon, a name, a description and an optional badge, and opens a site's URL
 * when its row is tapped. Icons load asynchronously through Picasso, scaled to a fixed square and
 * cropped, with one drawable serving as both the placeholder and the error image. Row views are
 * looked up once into a holder stored in the tag. Every bind resets all fields and the click
 * listener, so recycled rows show the current site.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.WebsitesResponse;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WebsiteAdapter extends BaseAdapter {

    private Context context;// 上下文环境
    /**
     * The list may be null, which getCount treats as empty.
     */
    private List<WebsitesResponse.WebsitesBean> websites;

    public WebsiteAdapter(Context context, List<WebsitesResponse.WebsitesBean> websites) {
        this.context = context;
        this.websites = websites;
    }

    @Override
    public int getCount() {
        return websites == null ? 0 : websites.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        WebsiteViewHolder viewHolder;

        if (view == null) {
            viewHolder = new WebsiteViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.overseas_item2, viewGroup, false);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.web_icon);
            viewHolder.stateView = (ImageView) view.findViewById(R.id.web_state);
            viewHolder.nameView = (TextView) view.findViewById(R.id.web_name);
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.web_descrip);
            viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.list_item);
            view.setTag(viewHolder);
        } else {
            viewHolder = (WebsiteViewHolder) view.getTag();
        }

        viewHolder.nameView.setText(websites.get(position).getName());
        viewHolder.descriptionView.setText(websites.get(position).getDescription());

        String iconUrl = websites.get(position).getIcon_url();

        // Loading into a reused image view makes Picasso cancel any earlier request for that view,
        // so a recycled row does not receive the previous site's icon.
        Picasso.with(context)
                .load(iconUrl)
                .error(R.drawable.overseasplaceholder)
                .config(Bitmap.Config.RGB_565)
                .resize(context.getResources().getDimensionPixelSize(R.dimen.deimen_39x), context.getResources().getDimensionPixelSize(R.dimen.deimen_39x))
                .centerCrop()
                .placeholder(R.drawable.overseasplaceholder)
                .into(viewHolder.iconView, new com.squareup.picasso.Callback.EmptyCallback() {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                    }

                    @Override
                    public void onError() {
                        super.onError();
                    }
                });
        int website_type = websites.get(position).getWebsite_type();
        // Only types 1 and 2 show a badge. Any other value clears it, also on a recycled row.
        if (website_type == 1) {
            viewHolder.stateView.setImageResource(R.mipmap.overseas_recommend);
        } else if (website_type == 2) {
            viewHolder.stateView.setImageResource(R.mipmap.overseas_hot);
        } else {
            viewHolder.stateView.setImageDrawable(null);
        }

        // The URL is captured as final for the listener. Each bind installs a new listener, so a
        // recycled row opens its current site.
        final String url = websites.get(position).getUrl();
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An implicit ACTION_VIEW intent lets the system choose an app for the URL. If no
                // app can handle it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.setAction(Intent.ACTION_VIEW);
                context.startActivity(intent);

            }
        });

        return view;
    }

    private class WebsiteViewHolder {

        private ImageView iconView;
        private ImageView stateView;
        private TextView nameView;
        private TextView descriptionView;
        private LinearLayout itemLayout;
    }
}
