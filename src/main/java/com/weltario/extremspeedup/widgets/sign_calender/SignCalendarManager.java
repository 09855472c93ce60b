/*
 * Holds the signed-day strings in one shared set that DatePicker2New checks for each day on every
 * draw.
 */
package com.weltario.extremspeedup.widgets.sign_calender;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The signed (checked-in) days the calendar marks, as "yyyy-M-d" strings without zero padding.
 */
public class SignCalendarManager {
    private static SignCalendarManager instance;
    /**
     * Keys must match DatePicker2New's unpadded "year-month-day" form exactly, since the lookup is
     * plain string equality.
     */
    private Set<String> signedDates = new HashSet<String>();

    private SignCalendarManager() {
    }

    public static synchronized SignCalendarManager getInstance() {
        if (instance == null) {
            instance = new SignCalendarManager();
        }
        return instance;
    }

    public void clearSignedDates() {
        signedDates.clear();
    }

    public void setSignedDates(List<String> dates) {
        // Adds to the dates already held, so earlier ones stay until clearSignedDates is called;
        // duplicates collapse in the set.
        signedDates.addAll(dates);
    }

    public boolean isSigned(String date) {
        return signedDates.contains(date);
    }
}
