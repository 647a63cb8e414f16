/*
 * Carries one moment as calendar fields plus epoch milliseconds in time, and formats the
 * milliseconds as year.month.day text on request.
 */
package com.valteza.api.bean;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Time implements Serializable
{
    public int day;

    public int month;

    public int timezoneOffset;

    public int date;

    public long time;

    public int year;

    public int hours;

    public int seconds;

    public int minutes;

    public static final long serialVersionUID = 1L;
    @SuppressLint("SimpleDateFormat")
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Built from time on the first getTimeStr call and reused afterwards, so later changes to time
     * are not reflected in the output.
     */
    private volatile Date date2;

    public String getTimeStr()
    {
        if (date2 == null)
        {
            date2 = new Date(time);
        }
        return sdf.format(date2);
    }
}
