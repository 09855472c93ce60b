/*
 * The setters store the shown month, the today highlight and the decorator, then ask for a redraw;
 * setDate also asks for a new layout. onMeasure keeps the given width and derives a height that
 * gives square cells. onDraw lays out a header row plus one row per week. For each day it looks up
 * a "year-month-day" key in the SignCalendarManager singleton before drawing the number.
 */
package com.weltario.extremspeedup.widgets.sign_calender;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A one-month calendar: a row of weekday names, then the days of the month in weeks starting on
 * Sunday. Days in SignCalendarManager get the DayDecorator's mark; today's number is highlighted
 * when today display is on. A tap closes the dialog handed to closeDailog.
 */
public class DatePicker2New extends View {
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int WEEK_COLOR = 0xB3FFFFFF;
    private static final int TODAY_COLOR = 0xFFFFE241;

    private int year;
    private int month;
    private boolean todayDisplay;
    private DayDecorator dayDecorator;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * decorPaint and cell are reused for every decorated day. A decorator's changes to the paint
     * carry over to the next cell, and the Rect it receives is overwritten by the next day.
     */
    private Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Rect cell = new Rect();

    public DatePicker2New(Context context) {
        this(context, null);
    }

    public DatePicker2New(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to match the 1–12 range that setDate and
        // firstOfMonth use.
        month = calendar.get(Calendar.MONTH) + 1;
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 节日显示：本日历不带节日数据，无可显示 */
    public void setFestivalDisplay(boolean display) {
    }

    /** 假期显示：本日历不带假期数据，无可显示 */
    public void setHolidayDisplay(boolean display) {
    }

    /** 补班显示：本日历不带补班数据，无可显示 */
    public void setDeferredDisplay(boolean display) {
    }

    /** 今天高亮显示 */
    public void setTodayDisplay(boolean display) {
        todayDisplay = display;
        invalidate();
    }

    /** 点击日历关闭对话框 */
    public void closeDailog(final Dialog dialog) {
        // Replaces any earlier click listener; after this, a tap anywhere on the view dismisses
        // that dialog.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /** 设置显示的年月，month为1-12 */
    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;
        // A new month can need a different number of week rows, so the height has to be measured
        // again.
        requestLayout();
        invalidate();
    }

    public void setDPDecor(DayDecorator dayDecorator) {
        this.dayDecorator = dayDecorator;
        invalidate();
    }

    private Calendar firstOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar;
    }

    private int weekRows() {
        Calendar calendar = firstOfMonth();
        // The leading blanks before day 1 plus the month's days, rounded up to whole weeks. A
        // 31-day month starting on Saturday gives 6 + 31 = 37 cells, and (37 + 6) / 7 = 6 rows. A
        // 28-day month starting on Sunday gives 4.
        int cells = calendar.get(Calendar.DAY_OF_WEEK) - 1 + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return (cells + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // One extra row holds the weekday names. With a width of 700, each cell is 100 and six
        // week rows make 700 high, which resolveSize limits to what the parent allows.
        int height = width / 7 * (weekRows() + 1);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rows = weekRows() + 1;
        int cellWidth = getWidth() / 7;
        int cellHeight = getHeight() / rows;
        textPaint.setTextSize(cellHeight * 0.35f);
        // ascent is negative, so half of minus (descent + ascent) moves the baseline down just
        // enough to center the glyphs on the given y.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;

        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        textPaint.setColor(WEEK_COLOR);
        for (int col = 0; col < 7; col++) {
            // getShortWeekdays is indexed by Calendar's day constants and leaves slot 0 unused, so
            // SUNDAY + col walks Sunday to Saturday.
            canvas.drawText(weekdays[Calendar.SUNDAY + col], cellWidth * col + cellWidth / 2f, cellHeight / 2f + textOffset, textPaint);
        }

        Calendar today = Calendar.getInstance();
        boolean thisMonth = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) + 1 == month;
        Calendar calendar = firstOfMonth();
        // DAY_OF_WEEK - 1 gives the blank cells before day 1 in a week that always starts on
        // Sunday, whatever the locale's first day.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int index = offset + day - 1;
            int left = cellWidth * (index % 7);
            // The row is shifted down one past the header; with an offset of 3, day 5 has index 7,
            // which puts it in column 0 of the second week row.
            int top = cellHeight * (index / 7 + 1);
            cell.set(left, top, left + cellWidth, top + cellHeight);
            boolean isToday = thisMonth && today.get(Calendar.DAY_OF_MONTH) == day;
            // The key has no zero padding, so month 3, day 5 looks up a key ending in "-3-5",
            // matching SignCalendarManager's form.
            if (dayDecorator != null && SignCalendarManager.getInstance().isSigned(year + "-" + month + "-" + day)) {
                DayState dayState = new DayState();
                dayState.isToday = isToday;
                // The decor is drawn before the number, so the number stays on top of it.
                dayDecorator.drawDecor(canvas, cell, decorPaint, dayState);
            }
            textPaint.setColor(todayDisplay && isToday ? TODAY_COLOR : TEXT_COLOR);
            canvas.drawText(String.valueOf(day), cell.centerX(), cell.centerY() + textOffset, textPaint);
        }
    }
}
