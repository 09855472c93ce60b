package com.weltario.extremspeedup.widgets.sign_calender;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the mark of a signed day inside its cell of DatePicker2New.
 */
public interface DayDecorator {
    void drawDecor(Canvas canvas, Rect rect, Paint paint, DayState dayState);
}
