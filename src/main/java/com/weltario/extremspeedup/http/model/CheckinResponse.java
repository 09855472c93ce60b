/*
 * Check-in result with getters only, filled from the response. It holds the days of this month
 * already checked in, today's status, a day count and the new expiry.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 签到 (/api/client/v1/users/checkin)
 */
public class CheckinResponse {
    /**
     * 本月已签到的日期（几号）
     */
    private List<Integer> calendar;
    private boolean has_checkin_today;
    private int days_of_month;
    /**
     * 签到后一级节点类型的到期时间（秒）
     */
    private long expired_at;

    public List<Integer> getCalendar() {
        return calendar;
    }

    public boolean isHas_checkin_today() {
        return has_checkin_today;
    }

    public int getDays_of_month() {
        return days_of_month;
    }

    public long getExpired_at() {
        return expired_at;
    }
}
