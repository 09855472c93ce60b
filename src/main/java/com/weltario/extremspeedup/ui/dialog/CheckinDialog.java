/*
 * Shows the result of a daily check-in: a calendar of the current month with each signed day
 * decorated, a title, and a coloured count of days checked in this month. The constructor keeps
 * the server response and derives scale factors against a 360x640 dp baseline. onCreate sizes the
 * window and looks up the two close controls. It then calls fillCalendarData, which gives the
 * signed dates to the shared SignCalendarManager and attaches the close listeners. After that,
 * initCalendar configures the picker and its day decorator. Both close controls just dismiss.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.CheckinResponse;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ScreenUtils;
import com.weltario.extremspeedup.widgets.sign_calender.DatePicker2New;
import com.weltario.extremspeedup.widgets.sign_calender.DayDecorator;
import com.weltario.extremspeedup.widgets.sign_calender.DayState;
import com.weltario.extremspeedup.widgets.sign_calender.SignCalendarManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CheckinDialog extends Dialog {

    private Context context;
    private CheckinResponse response;
    /**
     * Screen size in dp divided by 360 and by 640; a screen 411 dp wide gives a width factor of
     * about 1.14. Only the width factor is used, to scale the decoration bitmaps.
     */
    private float screenWidthScale, screenHeightScale;
    private Button confirmButton;
    private ImageView closeImage;

    /**
     * context must be an Activity, because onCreate casts it to get the window manager. response
     * must be non-null, because its day list and flags are read when the dialog is created.
     */
    public CheckinDialog(Context context, CheckinResponse response) {
        super(context, R.style.CheckinDialog);

        this.context = context;
        this.response = response;
        screenHeightScale = ((float) ScreenUtils.getScreenHeightDP(App.getContext())) / 640;
        screenWidthScale = ((float) ScreenUtils.getScreenWidthDP(App.getContext())) / 360;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_checkin3);

        //修改dialog宽高
        WindowManager windowManager = ((Activity) context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();  //获取对话框当前的参数值
        Point size = new Point();
        display.getSize(size);
        // Width is seven eighths of the display width in pixels, so 1080 px gives 945. Height is a
        // fixed dimension, and the larger one is used when the screen is wider than 500 dp.
        params.width = size.x * 7 / 8;    //宽度设置为屏幕的7/8
        params.height = ScreenUtils.getScreenWidthDP(App.getContext()) > 500 ? context.getResources().getDimensionPixelSize(R.dimen.deimen_490x) : context.getResources().getDimensionPixelSize(R.dimen.deimen_470x);
        getWindow().setAttributes(params);     //设置生效
        // Tapping outside cancels the dialog as well as the back key.
        setCanceledOnTouchOutside(true);

        closeImage = (ImageView) window.findViewById(R.id.iv_checkin_close);
        confirmButton = (Button) window.findViewById(R.id.btn_checkin_queding);

        // fillCalendarData must run after the two controls are found, because it attaches their
        // click listeners.
        fillCalendarData();
        initCalendar();
    }

    private void initCalendar() {

        DatePicker2New datePicker = (DatePicker2New) findViewById(R.id.main_dp);
        datePicker.setFestivalDisplay(false);
        datePicker.setHolidayDisplay(false);
        datePicker.setDeferredDisplay(false);
        datePicker.setTodayDisplay(true);
        datePicker.closeDailog(this);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to get a 1-based month.
        int month = calendar.get(Calendar.MONTH) + 1;
        datePicker.setDate(year, month);
        // Called with each decorated day's cell rectangle; it chooses the today icon or the common
        // check-in icon by dayState.isToday.
        datePicker.setDPDecor(new DayDecorator() {
            @Override
            public void drawDecor(Canvas canvas, Rect rect, Paint paint, DayState dayState) {

                InputStream inputStream;
                if (dayState.isToday) {
                    inputStream = getContext().getResources().openRawResource(R.mipmap.ic_checkedin_today);
                } else {
                    inputStream = getContext().getResources().openRawResource(R.mipmap.ic_checkedin2);
                }

                // The raw resource is decoded again on every draw call and its stream closed. A
                // failure to close is only logged, since the bitmap is already decoded.
                Bitmap srcBitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Scaled by the width factor only and drawn centred. For example, a 40 px icon at
                // scale 1.5 becomes 60 px and starts 30 px left of and above the cell centre.
                Bitmap bitmap = scaleBitmap(srcBitmap, screenWidthScale);
                canvas.drawBitmap(bitmap, rect.centerX() - bitmap.getWidth() / 2f, rect.centerY() - bitmap.getHeight() / 2f, paint);
            }
        });
    }

    /**
     * Scales both axes by the same factor with filtering on, so the aspect ratio is kept.
     */
    public Bitmap scaleBitmap(Bitmap origin, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }

    public void fillCalendarData() {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;

        List<String> signedDates = new ArrayList<>();
        // Each day number becomes a date string in the current year and month without zero
        // padding, so day 5 of month 3 in year Y becomes Y-3-5. Every day is placed in the current
        // month.
        for (int day : response.getCalendar()) {
            signedDates.add(String.format("%d-%d-%d", year, month, day));
        }
        // The manager is a shared instance, so earlier signed dates are cleared before this list
        // is set.
        SignCalendarManager.getInstance().clearSignedDates();
        SignCalendarManager.getInstance().setSignedDates(signedDates);

        String title;
        // The title string is chosen by has_checkin_today. When it is false, is_checkin_today is
        // also stored as true in the user preferences.
        if (response.isHas_checkin_today()) {
            title = App.getContext().getString(R.string.tv_checkin_checked);
        } else {
            title = App.getContext().getString(R.string.tv_checkin_signsuccess);
            SPUtils spUtils = new SPUtils("user");
            spUtils.put("is_checkin_today", true);
        }
        ((TextView) findViewById(R.id.tv_title)).setText(title);

        // Built as HTML so the day count shows in yellow between two white text parts;
        // Html.fromHtml turns the font tags into coloured spans.
        String desc = "<font color=\"#ffffff\">" + App.getContext().getString(R.string.tv_checkin_checkthismonth) + "</font>"
                + "<font color=\"#ffe241\">" + response.getDays_of_month() + "</font>"
                + "<font color=\"#ffffff\">" + App.getContext().getString(R.string.tv_checkin_day) + "</font>";

        ((TextView) findViewById(R.id.tv_desc)).setText(Html.fromHtml(desc));

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
