package com.weltario.extremspeedup.widgets.sign_calender;

/**
 * What DatePicker2New tells a DayDecorator about the day it decorates.
 */
public class DayState {
    public boolean isToday;
}
