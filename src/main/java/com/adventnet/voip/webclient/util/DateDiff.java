package com.adventnet.voip.webclient.util;

/**
 * The difference between two dates, field by field, as VoIPUtil.computeDateDiff computes it. A
 * field may be negative, since each one is subtracted on its own.
 */
public class DateDiff
{
    private final int years;
    private final int months;
    private final int days;
    private final int hours;
    private final int minutes;
    private final int seconds;

    public DateDiff(int years, int months, int days, int hours, int minutes, int seconds)
    {
        this.years = years;
        this.months = months;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public int getYears() { return years; }
    public int getMonths() { return months; }
    public int getDays() { return days; }
    public int getHours() { return hours; }
    public int getMinutes() { return minutes; }
    public int getSeconds() { return seconds; }

    @Override
    public String toString()
    {
        return years + "y " + months + "m " + days + "d " + hours + "h " + minutes + "min " + seconds + "s";
    }
}
