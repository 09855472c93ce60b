/*
 * Stores share-promotion templates in the "share_templates" table through the database inherited
 * from BaseDao, and reads them back. saveTemplates upserts a list in one transaction, and
 * getTemplates returns every row ordered by id. The two background-image methods read and write
 * the per-row column "background_image_update_at_using". saveTemplates writes that column only
 * when it inserts a row, so a value recorded locally survives later saves. Only the writing
 * methods are synchronized.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.SharePromotionTemplateResponse;

import java.util.ArrayList;
import java.util.List;

public class ShareTemplatesDataSource extends BaseDao<SharePromotionTemplateResponse.TemplatesBean> {

    public static boolean enabled = true;

    public ShareTemplatesDataSource(DatabaseHelper dbhelper) {
        super(dbhelper);
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has this id; it never creates a
     * row.
     */
    public synchronized int updateBackgroundImageUpdatedAt(int id, long time) {
        ContentValues values = new ContentValues();
        values.put("background_image_update_at_using", Long.valueOf(time));
        return database.update("share_templates", values, "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Yields 0 when no row has this id.
     */
    public long getBackgroundImageUpdatedAt(int id) {
        Cursor cursor = database.query("share_templates",
                new String[]{"background_image_update_at_using"},
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        long result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    /**
     * 保存模板：已有的模板按id更新（保留本地图片缓存时间），新的模板插入
     */
    public synchronized void saveTemplates(List<SharePromotionTemplateResponse.TemplatesBean> templates) {
        // The whole list is applied as one unit; if anything throws before
        // setTransactionSuccessful, endTransaction in the finally block rolls every change back.
        database.beginTransaction();
        try {
            for (SharePromotionTemplateResponse.TemplatesBean template : templates) {
                ContentValues values = new ContentValues();
                values.put("platform_name", template.getPlatform_name());
                values.put("priority", template.getPriority());
                values.put("copy_link_text", template.getCopy_link_text());
                values.put("text_title", template.getText_title());
                values.put("text_content", template.getText_content());
                values.put("text_url", template.getText_url());
                values.put("image_text_content", template.getImage_text_content());
                values.put("image_promo_text", template.getImage_promo_text());
                values.put("landing_page_qrcode_url", template.getLanding_page_qrcode_url());
                values.put("background_image_download_url", template.getBackground_image_download_url());
                values.put("background_image_update_at", template.getBackground_image_update_at());
                // Updating first decides the case: 0 rows changed means the id is new, so the id
                // and the using-timestamp are added and the row is inserted. Example: id 5 already
                // stored gets its fields updated but keeps its local timestamp, while new id 9 is
                // inserted with the response's value. A repeated id in the list updates the row
                // inserted earlier, and stored templates missing from the list stay in the table.
                if (database.update("share_templates", values, "id=?", new String[]{String.valueOf(template.getId())}) == 0) {
                    values.put("id", template.getId());
                    values.put("background_image_update_at_using", template.getBackground_image_update_at_using());
                    database.insert("share_templates", null, values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public List<SharePromotionTemplateResponse.TemplatesBean> getTemplates() {
        List<SharePromotionTemplateResponse.TemplatesBean> templates = new ArrayList<>();
        // The column order here fixes the cursor indices 0 to 12 passed to the constructor below,
        // so both must change together.
        Cursor cursor = database.query("share_templates", new String[]{"id", "platform_name", "priority", "copy_link_text", "text_title",
                "text_content", "text_url", "image_text_content", "image_promo_text", "landing_page_qrcode_url",
                "background_image_download_url", "background_image_update_at", "background_image_update_at_using"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            templates.add(new SharePromotionTemplateResponse.TemplatesBean(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getLong(11), cursor.getLong(12)));
        }
        cursor.close();
        return templates;
    }

}
