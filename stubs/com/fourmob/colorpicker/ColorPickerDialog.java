// Stand-in for the fourmob colorpicker library (com.fourmob.colorpicker), which no registry here
// serves: a dialog showing the given palette as rows of swatches, the current colour checked; the
// picked colour goes to the listener and closes the dialog. The views are built in code.
package com.fourmob.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";

    protected int mTitleResId;
    protected int[] mColors = new int[0];
    protected int mSelectedColor;
    protected int mColumns;
    protected int mSize;
    protected ColorPickerSwatch.OnColorSelectedListener mListener;

    public ColorPickerDialog() {
    }

    /**
     * @param titleResId    string resource of the dialog's title
     * @param colors        the palette
     * @param selectedColor the colour shown checked
     * @param columns       swatches in a row
     * @param size          SIZE_LARGE or SIZE_SMALL swatches
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        // Kept in the arguments, so a recreated dialog shows the same palette.
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        setArguments(args);
        readState(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readState(getArguments());
        }
        if (savedInstanceState != null) {
            readState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TITLE_ID, mTitleResId);
        outState.putInt(KEY_COLUMNS, mColumns);
        outState.putInt(KEY_SIZE, mSize);
        outState.putIntArray(KEY_COLORS, mColors);
        outState.putInt(KEY_SELECTED_COLOR, mSelectedColor);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(buildPalette(context));
        if (mTitleResId != 0) {
            builder.setTitle(mTitleResId);
        }
        return builder.create();
    }

    /**
     * The picked colour goes only to the listener set here, unlike the library's dialog, which
     * also tells a target fragment that implements the listener.
     */
    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        mSelectedColor = color;
        dismiss();
    }

    private void readState(Bundle state) {
        mTitleResId = state.getInt(KEY_TITLE_ID, mTitleResId);
        mColumns = state.getInt(KEY_COLUMNS, mColumns);
        mSize = state.getInt(KEY_SIZE, mSize);
        int[] colors = state.getIntArray(KEY_COLORS);
        if (colors != null) {
            mColors = colors;
        }
        mSelectedColor = state.getInt(KEY_SELECTED_COLOR, mSelectedColor);
    }

    private ScrollView buildPalette(Context context) {
        int swatchSize = dp(context, mSize == SIZE_LARGE ? 64 : 48);
        int margin = dp(context, mSize == SIZE_LARGE ? 8 : 4);
        int columns = Math.max(1, mColumns);

        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
        table.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(context, 16);
        table.setPadding(padding, padding, padding, padding);

        LinearLayout row = null;
        for (int i = 0; i < mColors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                table.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            int color = mColors[i];
            ColorPickerSwatch swatch = new ColorPickerSwatch(context, color, color == mSelectedColor, this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(table);
        return scroll;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
