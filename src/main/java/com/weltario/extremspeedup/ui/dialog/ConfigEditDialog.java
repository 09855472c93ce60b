/*
 * Shows a fixed-width dialog that cannot be cancelled, where the user types a domain or IP rule,
 * with two help texts in English or Chinese. The constructor builds and shows the dialog at once,
 * then swaps in the custom layout, so callers get the views ready to use. Callers attach their own
 * listeners through save and closeDialog, fill the field with setContent and read it back with
 * getContent. They must call dismiss themselves, because back presses and outside taps do not
 * close it.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.util.Locale;

public class ConfigEditDialog {

    private Context context;
    private AlertDialog dialog;

    /**
     * These are public so callers can reach the layout's views directly. All are looked up in the
     * constructor, so they are set once it returns.
     */
    public TextView saveView;
    public TextView cancelView;
    public TextView description1View;
    public TextView description2View;
    public EditText contentEdit;

    /**
     * Help texts chosen by language in the constructor. The tab characters indent the continuation
     * lines inside the text view.
     */
    private String zhDescription1 = "1、配置域名、IP成功后，重新连接规则即可生效；\n" +
            "\t\t所配置内容可走代理";
    private String zhDescription2 = "2、规则如下：\n" +
            "\t\t域名匹配规则如：\n" +
            "\t\thttps://www.google.com ，填写为\n" +
            "\t\tgoogle.com\n" +
            "\t\tIP匹配规则如：\n" +
            "\t\t91.108.4.6，填写为91.108.4.6/32";

    private String enDescription1 = "1.After configuring the domain name and IP success, reconnect rules can take effect; " +
            "the configured content can go proxy";
    private String enDescription2 = "2.The rules are as follows:" +
            "domain name matching rules such as:\nhttps://www.google.com," +
            "fill in as google.com,\n" +
            "IP matching rules such as:\n" +
            "91.108.4.6,fill in as 91.108.4.6/32";

    public ConfigEditDialog(Context context) {

        this.context = context;

        dialog = new AlertDialog.Builder(context).create();
        // Neither the back key nor an outside tap closes the dialog. Only a caller's listener that
        // calls dismiss does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A text-input view is set before show, so the window is not flagged to keep the soft
        // keyboard away. The custom layout, with its own EditText, replaces it below.
        dialog.setView(new EditText(context));
        // show must run before the window changes: the AlertDialog installs its own content while
        // showing, and the setContentView call afterwards replaces it with the custom layout.
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dimension is in pixels and the cast drops the fraction, so 300.7 becomes 300. The
        // height stays as the window had it.
        params.width = (int) context.getResources().getDimension(R.dimen.deimen_300x);
        Window dailogWindow = dialog.getWindow();
        dailogWindow.setAttributes(params);
        dailogWindow.setGravity(Gravity.CENTER);
        dailogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dailogWindow.setContentView(R.layout.dialog_vpneditconfiguration);
        saveView = (TextView) dailogWindow.findViewById(R.id.tv_vpneditconfiguration_save);
        cancelView = (TextView) dailogWindow.findViewById(R.id.tv_vpneditconfiguration_cancel);
        description1View = (TextView) dailogWindow.findViewById(R.id.tv_vpneditconfiguration_description1);
        description2View = (TextView) dailogWindow.findViewById(R.id.tv_vpneditconfiguration_description2);
        // Only an exact "en" picks English. Any other result, null included, falls to Chinese,
        // because the constant is the receiver of equals.
        if("en".equals(StaticStateUtils.judgmentLanguage())){
            description1View.setText(enDescription1);
            description2View.setText(enDescription2);
        }else {
            description1View.setText(zhDescription1);
            description2View.setText(zhDescription2);
        }
        contentEdit = (EditText) dailogWindow.findViewById(R.id.et_vpneditconfiguration_content);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setContent(String content){
        contentEdit.setText(content);
    }

    public String getContent(){
        // Returns the entry lowercased by the root locale's rules, so "Google.COM" comes back as
        // "google.com" whatever the device's language.
        return contentEdit.getText().toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Only registers the listener on the cancel text. The listener has to call dismiss itself to
     * close the dialog.
     */
    public void closeDialog(View.OnClickListener onClickListener){
        cancelView.setOnClickListener(onClickListener);
    }
    public void save(View.OnClickListener onClickListener){
        saveView.setOnClickListener(onClickListener);
    }

}
