/*
 * Hosts a finger-drawing screen. MyView records touch strokes into an off-screen bitmap, and the
 * activity's menu switches between pen and eraser, changes colour and pen width, clears, and
 * saves. Pen and eraser share the single paint object, and eraser mode is recognised only by a
 * stroke width of 50, so the menu handlers must keep that width apart from pen widths. The
 * starting image may come from the "in" intent extra. Saving writes the view's drawing cache to a
 * JPEG and returns its path, together with the "data" id, as the activity result.
 */
package com.obtanor.atworkseries.doctor_v2.fingerpaint;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.fourmob.colorpicker.ColorPickerDialog;
import com.fourmob.colorpicker.ColorPickerSwatch;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FingerPaint extends FingerPaintBaseActivity {

    /**
     * Shared by MyView for every stroke and changed by the menu handlers; it is assigned in
     * onCreate, before any touch or draw can reach it.
     */
    private Paint paint;
    private ColorPickerDialog colorPicker;
    private MyView canvasView;
    private ActivityScaffold layoutHelper;
    private long dataId;
    /**
     * Pen width in pixels, loaded from preferences in onCreate and restored whenever the pen item
     * leaves eraser mode.
     */
    private int penSize = 8;

    protected MyView createCanvasView() {
        MyView view = new MyView(this);
        // saveDrawing reads this drawing cache, so it must stay enabled.
        view.setDrawingCacheEnabled(true);
        return view;
    }

    public class MyView extends View {

        private Bitmap bitmap;
        private Canvas canvas;
        private Paint bitmapPaint;

        /**
         * path holds the stroke in progress, which onDraw shows on screen until endStroke commits
         * it to the bitmap.
         */
        private Path path;
        private float lastX;
        private float lastY;

        public MyView(Context c) {
            super(c);
            path = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        /**
         * Points closer than 4 pixels on both axes are ignored. Otherwise a quadratic curve runs
         * with the last point as control to the midpoint: from (10,10), a move to (13,15) passes
         * because dy is 5, and the curve ends at (11.5,12.5). In eraser mode each segment is drawn
         * onto the bitmap at once and the path restarts at the last point, so erasing takes effect
         * while the finger moves.
         */
        private void continueStroke(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= 4 || dy >= 4) {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                if (isEraser()) {
                    path.lineTo(lastX, lastY);
                    canvas.drawPath(path, paint);
                    path.reset();
                    path.moveTo(lastX, lastY);
                }
                lastX = x;
                lastY = y;
            }
        }

        private void startStroke(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * Pen strokes reach the bitmap only here. Eraser strokes were already applied segment by
         * segment, so for them only the path is reset.
         */
        private void endStroke() {
            if (!isEraser()) {
                path.lineTo(lastX, lastY);
                canvas.drawPath(path, paint);
            }
            path.reset();

        }

        /**
         * Replaces the bitmap with a blank one at the view's current size; unlike initBitmap, it
         * does not reload the "in" image.
         */
        public void clearCanvas() {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            path = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
            invalidate();
        }

        /**
         * Loads the image named by the "in" extra, a URI whose path must point at an existing
         * file. Otherwise, or with no extra, it starts from a blank w by h bitmap. It runs on
         * every size change, so a resize replaces any strokes drawn so far.
         */
        protected void initBitmap(int w, int h) {
            if (FingerPaint.this.getIntent() != null) {
                String in = FingerPaint.this.getIntent().getStringExtra("in");
                if (AppUtils.isNotBlank(in)) {
                    Uri inUri = Uri.parse(in);
                    File inFile = new File(inUri.getPath());
                    if (inFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(inFile.getPath());
                        bitmap = AppUtils.recreateBitmap(bitmap);
                        canvas = new Canvas(bitmap);
                        return;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The white underlay is drawn first, so transparent bitmap areas, including erased
            // ones, appear white on screen and in the drawing cache.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            initBitmap(w, h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    break;
                default:
                    return true;
            }
            invalidate();
            return true;
        }
    }

    private void showColorPicker() {
        colorPicker.show(getSupportFragmentManager(), "colorpicker");
    }

    protected boolean isEraser() {
        // An exact width of 50 marks eraser mode; the size dialog only offers widths from 3 to 10.
        return paint.getStrokeWidth() == 50;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        canvasView = createCanvasView();

        dataId = getIntent().getLongExtra("data", 0);
        String title = getIntent().getStringExtra("title");

        penSize = AppPrefs.getPinLength(this);

        setContentView(R.layout.activity_single_fragment);

        ActivityScaffold layoutBuilder = ActivityScaffold.createForLayout(this, 3);
        layoutBuilder.setTitle(AppUtils.isBlank(title) ? getString(R.string.title_scribble_pad) : title);
        layoutBuilder.setExtras(savedInstanceState);
        layoutBuilder.apply();

        layoutHelper = layoutBuilder;

        layoutBuilder.getRootContainer().addView(canvasView);

        layoutHelper.getToolbar().setBackground(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        // The starting colour comes from a stored preference and is black if unset. Picking a new
        // colour only changes paint and does not write it back.
        int currentColor = preferences.getInt("743047B2745CCA5C5E24A8A3D836B33D", Color.BLACK);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(currentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penSize);

        colorPicker = new ColorPickerDialog();
        colorPicker.initialize(R.string.title_pick_a_color, new int[] { Color.CYAN, Color.LTGRAY, Color.BLACK, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.RED, Color.GRAY, Color.YELLOW }, currentColor, 3, 2);

        colorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                paint.setColor(color);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuParam) {
        super.onCreateOptionsMenu(menuParam);

        /**
         * Use a MenuInflater to inflate an XML menu file into menu object
         */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_fingerpaint, menuParam);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu action starts from a plain, opaque paint. Erase, and save while in eraser
        // mode, set the CLEAR mode again; the other items leave it off.
        paint.setXfermode(null);
        paint.setAlpha(255);

        /**
         * An option item has been selected. Check to see which one, and take
         * appropriate action.
         */

        if (menuItem.getItemId() == android.R.id.home) {

            finish();
            return true;

        } else if (menuItem.getItemId() == R.id.menu_color) {
            showColorPicker();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_clear) {
            canvasView.clearCanvas();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_erase) {
            // A width of 50 is what isEraser tests, and CLEAR makes strokes wipe bitmap pixels to
            // transparent. invalidateOptionsMenu makes onPrepareOptionsMenu swap the visible
            // items.
            paint.setStrokeWidth(50);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            invalidateOptionsMenu();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_edit_pen) {
            // Labels 1 to 8 map to widths 3 to 10 by index. A stored width of 8 preselects index
            // 5, labelled 6, and a width not in the list falls back to index 0.
            final String[] penSize_Values = new String[]{"1", "2", "3", "4", "5", "6", "7", "8"};
            final int[] int_Values = new int[]{3, 4, 5, 6, 7, 8, 9, 10};
            // A one-element array lets the dialog's inner classes change the choice.
            final int[] selected = {0};
            for (int i=0; i < penSize_Values.length; i++) {
                if (int_Values[i] == penSize) {
                    selected[0] = i;
                    break;
                }
            }
            AppUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.title_pen_size)
                    .setSingleChoiceItems(penSize_Values, selected[0],
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int newIndex) {
                                    selected[0] = newIndex;
                                }
                            })
                    .setPositiveButton(R.string.done,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int newIndex) {
                                    // The chosen width is stored first and penSize is then re-read
                                    // from preferences; closing the dialog without Done changes
                                    // nothing.
                                    AppPrefs.setPinLength(FingerPaint.this, int_Values[selected[0]]);
                                    penSize = AppPrefs.getPinLength(FingerPaint.this);

                                    paint.setStrokeWidth(int_Values[selected[0]]);
                                }
                            })
                    .create()
                    .show();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_pen) {
            // Leaving eraser mode restores the stored pen width and resets the colour to black,
            // not to the last picked colour.
            paint.setStrokeWidth(penSize);
            paint.setColor(Color.BLACK);
            invalidateOptionsMenu();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_save) {
            if (isEraser()) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            saveDrawing();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_cancel) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miClear = menu.findItem(R.id.menu_clear);
        MenuItem miErase = menu.findItem(R.id.menu_erase);
        MenuItem miColor = menu.findItem(R.id.menu_color);
        MenuItem miPen = menu.findItem(R.id.menu_pen);
        MenuItem miEditPen = menu.findItem(R.id.menu_edit_pen);

        boolean isEraser = isEraser();

        // In eraser mode only the pen item is shown of these five, giving the way back; in pen
        // mode it is hidden and the other four are shown.
        miColor.setVisible(!isEraser);
        miClear.setVisible(!isEraser);
        miErase.setVisible(!isEraser);
        miEditPen.setVisible(!isEraser);

        miPen.setVisible(isEraser);

        return super.onPrepareOptionsMenu(menu);
    }

    private void saveDrawing() {
        // Without writable external storage nothing is saved and the activity stays open.
        if (!AppUtils.isExternalStorageReady()) {
            showMessage(getString(R.string.msg_sdcard_is_not_writable));
            return;
        }
        try {
            // The cache holds the view as last drawn: the white background, the bitmap and any
            // path in progress.
            Bitmap b = canvasView.getDrawingCache(false);

            File out = new File(AppUtils.getTempDir(this), "files/S_" + System.currentTimeMillis() + ".jpg");
            File parentDir = out.getParentFile();
            // The whole files directory under the temp dir is deleted first, so earlier saves in
            // it are removed before the new timestamped JPEG is created.
            if (parentDir.exists()) {
                FileUtils.forceDelete(parentDir);
            }
            if (!out.exists()) {
                out.getParentFile().mkdirs();
                out.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(out);
            try {
                // Quality 100 is the least lossy JPEG setting, and the stream is closed even if
                // compressing fails.
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            Intent data = new Intent();
            // The caller gets the file path under out and its own id back under data.
            data.putExtra("out", out.getPath());
            data.putExtra("data", dataId);
            setResult(Activity.RESULT_OK, data);
            finish();

        } catch (FileNotFoundException e) {
            // On failure the error is only printed, and the activity stays open with no result
            // set.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
