/*
 * Maps each Date to a whole epoch day in the default time zone and places it linearly between
 * minDay and maxDay. invalidateRange records the data's day span, and autoRange passes it on, so
 * setRange fixes the current range. calculateTickValues picks the step and stores its label
 * pattern in labelFormat, which getTickMarkLabel later reads. Labels therefore follow the most
 * recent tick calculation.
 */
package com.garribex.ariane.controller.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.scene.chart.Axis;

/**
 * A chart axis of dates (java.util.Date, read as days of the default time zone). It ranges itself
 * on the data and puts its ticks on whole days, months or years, with about one tick per 80
 * pixels.
 */
public final class DateAxis extends Axis<Date> {

    private static final double PIXELS_PER_TICK = 80;
    /**
     * Tick steps tried in order: the unit, the count of units and the label pattern.
     */
    private static final Object[][] STEPS = {
        {ChronoUnit.DAYS, 1, "yyyy-MM-dd"}, {ChronoUnit.DAYS, 2, "yyyy-MM-dd"}, {ChronoUnit.WEEKS, 1, "yyyy-MM-dd"},
        {ChronoUnit.WEEKS, 2, "yyyy-MM-dd"}, {ChronoUnit.MONTHS, 1, "yyyy-MM"}, {ChronoUnit.MONTHS, 3, "yyyy-MM"},
        {ChronoUnit.MONTHS, 6, "yyyy-MM"}, {ChronoUnit.YEARS, 1, "yyyy"}, {ChronoUnit.YEARS, 2, "yyyy"},
        {ChronoUnit.YEARS, 5, "yyyy"}, {ChronoUnit.YEARS, 10, "yyyy"}, {ChronoUnit.YEARS, 25, "yyyy"},
        {ChronoUnit.YEARS, 50, "yyyy"}, {ChronoUnit.YEARS, 100, "yyyy"}};

    /**
     * Day span of the last non-empty data, always at least two days wide.
     */
    private long dataMinDay;
    private long dataMaxDay;
    /** Current range in epoch days. */
    private long minDay;
    private long maxDay;
    private DateTimeFormatter labelFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Until data arrives, the axis spans yesterday to tomorrow.
     */
    public DateAxis() {
        long today = LocalDate.now().toEpochDay();
        dataMinDay = today - 1;
        dataMaxDay = today + 1;
        minDay = dataMinDay;
        maxDay = dataMaxDay;
        setAutoRanging(true);
    }

    private static long toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    /**
     * Fractional days are floored, so 10.7 becomes the start of epoch day 10 in the default zone.
     */
    private static Date toDate(double day) {
        LocalDate date = LocalDate.ofEpochDay((long) Math.floor(day));
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public void invalidateRange(List<Date> data) {
        super.invalidateRange(data);
        // Empty data keeps the previous data span rather than resetting it.
        if (data.isEmpty()) {
            return;
        }
        dataMinDay = data.stream().mapToLong(DateAxis::toDay).min().getAsLong();
        dataMaxDay = data.stream().mapToLong(DateAxis::toDay).max().getAsLong();
        // A single date still gets a visible range around it.
        if (dataMinDay == dataMaxDay) {
            dataMinDay--;
            dataMaxDay++;
        }
    }

    @Override
    protected Object autoRange(double length) {
        // With auto-ranging off, the current range is kept as it is.
        return isAutoRanging() ? new long[]{dataMinDay, dataMaxDay} : getRange();
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        // The range is always the two-element array built by autoRange or getRange.
        long[] bounds = (long[]) range;
        minDay = bounds[0];
        maxDay = bounds[1];
    }

    @Override
    protected Object getRange() {
        return new long[]{minDay, maxDay};
    }

    @Override
    public double getZeroPosition() {
        return 0;
    }

    private double getLength() {
        // A side that is not yet set is treated as horizontal.
        return getSide() == null || getSide().isHorizontal() ? getWidth() : getHeight();
    }

    @Override
    public double getDisplayPosition(Date value) {
        // Example: minDay 100, maxDay 110, a value on day 105 and length 400 give a ratio of 0.5
        // and position 200. Math.max keeps a zero-day span from dividing by zero.
        double ratio = (toDay(value) - minDay) / (double) Math.max(1, maxDay - minDay);
        // Vertical axes grow upwards, from the bottom of the axis.
        return (getSide() != null && getSide().isVertical()) ? (1 - ratio) * getLength() : ratio * getLength();
    }

    @Override
    public Date getValueForDisplay(double displayPosition) {
        // Inverse of getDisplayPosition; Math.max avoids dividing by zero before the axis has a
        // size.
        double ratio = displayPosition / Math.max(1, getLength());
        if (getSide() != null && getSide().isVertical()) {
            ratio = 1 - ratio;
        }
        return toDate(minDay + ratio * (maxDay - minDay));
    }

    @Override
    public boolean isValueOnAxis(Date value) {
        long day = toDay(value);
        return day >= minDay && day <= maxDay;
    }

    @Override
    public double toNumericValue(Date value) {
        return toDay(value);
    }

    @Override
    public Date toRealValue(double value) {
        return toDate(value);
    }

    @Override
    protected List<Date> calculateTickValues(double length, Object range) {
        long[] bounds = (long[]) range;
        LocalDate first = LocalDate.ofEpochDay(bounds[0]);
        LocalDate last = LocalDate.ofEpochDay(bounds[1]);
        // Example: length 400 allows 5 ticks. For a 30-day range, 1 day gives 30 and 2 days give
        // 15, so weeks (4 < 5) are chosen. If no step fits, the longest one is kept.
        long maxTicks = Math.max(2, (long) (length / PIXELS_PER_TICK));
        Object[] step = STEPS[STEPS.length - 1];
        for (Object[] candidate : STEPS) {
            if (((ChronoUnit) candidate[0]).between(first, last) / (int) candidate[1] < maxTicks) {
                step = candidate;
                break;
            }
        }
        ChronoUnit unit = (ChronoUnit) step[0];
        int count = (int) step[1];
        // Shared with getTickMarkLabel, so labels use the granularity of this step.
        labelFormat = DateTimeFormatter.ofPattern((String) step[2]);
        // Ticks start on a whole month or year when the step is in months or years.
        LocalDate tick = unit == ChronoUnit.YEARS ? first.withDayOfYear(1)
                : unit == ChronoUnit.MONTHS ? first.withDayOfMonth(1) : first;
        List<Date> ticks = new ArrayList<>();
        for (; !tick.isAfter(last); tick = tick.plus(count, unit)) {
            // A tick aligned back to the first of a month or year can fall before the range, and
            // is skipped.
            if (!tick.isBefore(first)) {
                ticks.add(toDate(tick.toEpochDay()));
            }
        }
        return ticks;
    }

    @Override
    protected String getTickMarkLabel(Date value) {
        return labelFormat.format(LocalDate.ofEpochDay(toDay(value)));
    }
}
