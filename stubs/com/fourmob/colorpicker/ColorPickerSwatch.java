// Stand-in for the fourmob colorpicker library (com.fourmob.colorpicker), which no registry here
// serves: one round colour swatch of the picker, checked when it is the current colour; a tap
// reports its colour.
package com.fourmob.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;

public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    private final int color;
    /**
     * Colour and check are fixed once built, unlike the library's swatch, which can change them
     * later through setColor and setChecked.
     */
    private final boolean checked;
    private final OnColorSelectedListener onColorSelectedListener;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();

    public ColorPickerSwatch(Context context, int color, boolean checked,
                             OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.onColorSelectedListener = listener;
        setWillNotDraw(false);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        // The check mark is white on dark colours and black on light ones.
        checkPaint.setColor(isLight(color) ? Color.BLACK : Color.WHITE);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
        setContentDescription("#" + String.format("%06X", color & 0xFFFFFF));
        setSelected(checked);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (onColorSelectedListener != null) {
            onColorSelectedListener.onColorSelected(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(width / 2f, height / 2f, radius, fillPaint);
        if (checked) {
            checkPaint.setStrokeWidth(radius / 5f);
            checkPath.reset();
            checkPath.moveTo(width / 2f - radius * 0.45f, height / 2f);
            checkPath.lineTo(width / 2f - radius * 0.1f, height / 2f + radius * 0.35f);
            checkPath.lineTo(width / 2f + radius * 0.5f, height / 2f - radius * 0.35f);
            canvas.drawPath(checkPath, checkPaint);
        }
    }

    private static boolean isLight(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.7;
    }

    /**
     * Told of the colour the user picked.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
