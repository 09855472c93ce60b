package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.SharePromotionTemplateResponse;

import java.util.List;

public class ShareTemplatesDataSource extends BaseDao<SharePromotionTemplateResponse.TemplatesBean> {

    public static boolean enabled = true;

    public ShareTemplatesDataSource(DatabaseHelper dbhelper) {
        super(dbhelper);
    }

    public synchronized int updateBackgroundImageUpdatedAt(int id, long time) {
        ContentValues values = new ContentValues();
        values.put("background_image_update_at_using", Long.valueOf(time));
        // Returns the number of rows changed. 0 means no template has this id, and no row is
        // inserted.
        return database.update("share_templates", values, "id=?",
                new String[]{String.valueOf(id)});
    }

    public long getBackgroundImageUpdatedAt(int id) {
        Cursor cursor = database.query("share_templates",
                new String[]{"background_image_update_at_using"},
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        // Stays 0 when no row has this id, so a missing template reads the same as a stored time
        // of 0.
        long result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    public List<SharePromotionTemplateResponse.TemplatesBean> getTemplates() {
        return null;
    }

}
