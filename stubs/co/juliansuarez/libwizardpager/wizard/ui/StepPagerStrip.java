// Stand-in for the WizardPager library (co.juliansuarez.libwizardpager), which no registry here serves:
// a row of bars, one for each step: the steps done, the current one and those to come in three
// colours. A tap on a bar reports its step.
package co.juliansuarez.libwizardpager.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class StepPagerStrip extends View {

    private static final int COLOR_PREVIOUS = 0xFF0099CC;
    private static final int COLOR_SELECTED = 0xFF33B5E5;
    private static final int COLOR_NEXT = 0x22000000;

    private int mPageCount;
    private int mCurrentPage;
    private OnPageSelectedListener mOnPageSelectedListener;

    private final float mTabWidth;
    private final float mTabHeight;
    private final float mSelectedTabHeight;
    private final float mTabSpacing;
    private final Paint mPreviousTabPaint = new Paint();
    private final Paint mSelectedTabPaint = new Paint();
    private final Paint mNextTabPaint = new Paint();
    private final RectF mTempRectF = new RectF();

    public StepPagerStrip(Context context) {
        this(context, null, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTabWidth = dp(24);
        mTabHeight = dp(4);
        mSelectedTabHeight = dp(8);
        mTabSpacing = dp(2);
        mPreviousTabPaint.setColor(COLOR_PREVIOUS);
        mSelectedTabPaint.setColor(COLOR_SELECTED);
        mNextTabPaint.setColor(COLOR_NEXT);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        mOnPageSelectedListener = onPageSelectedListener;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (mPageCount * (mTabWidth + mTabSpacing)) + getPaddingLeft() + getPaddingRight();
        int height = (int) mSelectedTabHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount == 0) {
            return;
        }
        float tabWidth = tabWidth();
        float bottom = getHeight() - getPaddingBottom();
        mTempRectF.bottom = bottom;
        for (int i = 0; i < mPageCount; i++) {
            mTempRectF.left = getPaddingLeft() + i * (tabWidth + mTabSpacing);
            mTempRectF.right = mTempRectF.left + tabWidth;
            mTempRectF.top = bottom - (i == mCurrentPage ? mSelectedTabHeight : mTabHeight);
            Paint paint = i < mCurrentPage ? mPreviousTabPaint
                    : (i == mCurrentPage ? mSelectedTabPaint : mNextTabPaint);
            canvas.drawRect(mTempRectF, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPageCount == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float position = (event.getX() - getPaddingLeft()) / (tabWidth() + mTabSpacing);
            int page = Math.max(0, Math.min(mPageCount - 1, (int) Math.floor(position)));
            performClick();
            if (mOnPageSelectedListener != null) {
                mOnPageSelectedListener.onPageStripSelected(page);
            }
        }
        return true;
    }

    /**
     * The bars share the width the strip has.
     */
    private float tabWidth() {
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return mTabWidth;
        }
        return Math.max(1f, (available - (mPageCount - 1) * mTabSpacing) / mPageCount);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Told of the step whose bar was tapped.
     */
    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }
}
