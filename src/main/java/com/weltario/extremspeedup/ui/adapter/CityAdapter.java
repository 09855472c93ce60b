/*
 * Lists countries with their dialing codes, and a tapped row ends the country picker. On tap the
 * code is saved in the "config" preferences under "country_code_selected", the name and code are
 * returned to the calling activity with result code 7000, and that activity finishes. The context
 * has to be an Activity, since the click casts it. setCountries swaps the list without notifying,
 * so the caller refreshes the view.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.CountryCode;
import com.weltario.extremspeedup.utils.SPUtils;

import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {
    protected List<CountryCode.DataBean> countries;
    protected Context context;
    protected LayoutInflater inflater;

    public CityAdapter(Context context, List<CountryCode.DataBean> countries) {
        this.context = context;
        this.countries = countries;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public CityAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_city, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Returns this for chaining; since it does not call notifyDataSetChanged, the caller must do
     * so before the new list appears.
     */
    public CityAdapter setCountries(List<CountryCode.DataBean> countries) {
        this.countries = countries;
        return this;
    }

    @Override
    public void onBindViewHolder(@NonNull CityAdapter.ViewHolder holder, int position) {
        // Captured as final so the click listener reports this row's country even after the holder
        // is rebound.
        final CountryCode.DataBean country = countries.get(position);
        holder.cityName.setText(country.getZh());
        holder.contentLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is stored before the result is set, so it persists even if
                        // the caller ignores result code 7000.
                        new SPUtils("config").put(
                                "country_code_selected", country.getCode());
                        Intent intent = new Intent();
                        intent.putExtra("countryname", country.getZh());
                        intent.putExtra("countrycode", country.getCode());
                        ((Activity) context).setResult(7000, intent);
                        ((Activity) context).finish();
                    }
                });
        // The code is shown with a leading plus, e.g. code 86 displays as "+86".
        holder.codeText.setText("+" + country.getCode());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return countries != null ? countries.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView cityName, codeText;
        private RelativeLayout contentLayout;

        public ViewHolder(View view) {
            super(view);
            cityName = (TextView) view.findViewById(R.id.tv_city);
            codeText = (TextView) view.findViewById(R.id.tv_code);
            contentLayout = (RelativeLayout) view.findViewById(R.id.content);
        }
    }
}
