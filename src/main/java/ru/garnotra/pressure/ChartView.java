/*
 * Draws a line chart of systolic, diastolic and pulse values for a list of readings, with y-axis
 * grid labels and time labels for the first and last reading. onDraw computes a padded y range
 * from all three series. It maps each reading's time linearly between the first and last reading's
 * time and connects the points of each series in list order. One Paint is reused for every
 * element, so each drawing step sets its own color, stroke width or text size first.
 */
package ru.garnotra.pressure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

public final class ChartView extends View {
    /**
     * Indexed by series: 0 is systolic, 1 diastolic and 2 pulse, matching the value chosen inside
     * onDraw.
     */
    public static final int[] COLORS = {Color.rgb(8, 127, 115), Color.rgb(72, 105, 203), Color.rgb(211, 104, 67)};

    private final List<Reading> rows;
    /**
     * When true, the time labels show only hours and minutes instead of day, month and time.
     */
    private final boolean singleDay;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public ChartView(Context context, List<Reading> rows, boolean singleDay) {
        super(context);
        this.rows = rows;
        this.singleDay = singleDay;
        density = getResources().getDisplayMetrics().density;
        setContentDescription("График: верхнее давление — зелёный, нижнее — синий, пульс — оранжевый. Все значения доступны в списке записей ниже.");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public ChartView(Context context) {
        // With no rows, this chart only ever draws the placeholder text.
        this(context, Collections.emptyList(), true);
    }

    private float dp(float value) { return value * density; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left margin leaves room for the y labels drawn at 3dp, and the bottom margin leaves
        // room for the time labels drawn 24dp below the plot.
        float left = dp(38), right = getWidth() - dp(16), top = dp(20), bottom = getHeight() - dp(40);
        int min = 300, max = 0;
        for (Reading row : rows) {
            min = Math.min(min, Math.min(row.sys, Math.min(row.dia, row.pulse)));
            max = Math.max(max, Math.max(row.sys, Math.max(row.dia, row.pulse)));
        }
        // Checked after the min/max loop, which leaves min and max at their start values for an
        // empty list.
        if (rows.isEmpty()) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(dp(14));
            canvas.drawText("Добавьте измерение — появится график", left, top + dp(75), paint);
            return;
        }
        // Y axis is padded and rounded to multiples of 20.
        int yMin = Math.max(0, min / 20 * 20 - 20);
        // Example: min 62 and max 145 give yMin 40 and yMax 180, so with integer division the grid
        // labels read 40, 75, 110, 145 and 180. yMax always exceeds yMin by at least 20, so the
        // divisor used for y below is never zero.
        int yMax = (max + 19) / 20 * 20 + 20;
        paint.setTextSize(dp(11));
        for (int step = 0; step <= 4; step++) {
            float y = bottom - (bottom - top) * step / 4f;
            paint.setColor(Color.rgb(225, 234, 231));
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Color.rgb(88, 107, 103));
            canvas.drawText(Integer.toString(yMin + (yMax - yMin) * step / 4), dp(3), y + dp(4), paint);
        }
        // Assumes rows are ordered by time, because the first and last rows set the x span.
        long start = rows.get(0).time, end = rows.get(rows.size() - 1).time;
        for (int series = 0; series < 3; series++) {
            paint.setColor(COLORS[series]);
            paint.setStrokeWidth(dp(2));
            float oldX = 0f, oldY = 0f;
            for (int index = 0; index < rows.size(); index++) {
                Reading row = rows.get(index);
                int value = series == 0 ? row.sys : series == 1 ? row.dia : row.pulse;
                float x;
                // When all readings share one instant, including a single reading, the point is
                // centered, which also avoids dividing by zero.
                if (end == start) x = (left + right) / 2f;
                else x = left + (float) ((row.time - start) / (double) (end - start)) * (right - left);
                float y = bottom - (float) (value - yMin) / (yMax - yMin) * (bottom - top);
                // Each segment joins a point to the previous point of the same series.
                if (index > 0) canvas.drawLine(oldX, oldY, x, y, paint);
                canvas.drawCircle(x, y, dp(3), paint);
                oldX = x;
                oldY = y;
            }
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(singleDay ? "HH:mm" : "dd.MM HH:mm")
                .withZone(ZoneId.systemDefault());
        paint.setColor(Color.rgb(88, 107, 103));
        paint.setTextSize(dp(11));
        String leftLabel = formatter.format(Instant.ofEpochMilli(start));
        String rightLabel = formatter.format(Instant.ofEpochMilli(end));
        canvas.drawText(leftLabel, left, bottom + dp(24), paint);
        // The right label is right-aligned using measureText and skipped when it would repeat the
        // left one.
        if (start != end) canvas.drawText(rightLabel, right - paint.measureText(rightLabel), bottom + dp(24), paint);
    }
}
