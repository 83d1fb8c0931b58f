/*
 * Draws a recording progress bar: coloured segments placed along the width by their end times
 * relative to mMaxVideoDuration, separated by gaps, plus a thin marker at the current progress.
 * setProgress and setSegmentInfos start, through refreshProgress, a loop that invalidates every
 * 100 ms while the view is attached and not indeterminate. mRefreshIsPosted keeps only one loop
 * queued, and detaching removes it. Separately, a listener set with setOnProgressUpdateListener
 * receives mProgress every 100 ms.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.c.WindowUtils;
import qsbk.app.remix.R;

public class RemixProgressView extends View {
	/**
	 * Refresh progress every 100ms while indeterminate is false.
	 *
	 */
	private class RefreshProgressRunnable implements Runnable {
		/**
		 * Clears mRefreshIsPosted when the view is indeterminate, which stops the loop and lets a
		 * later refreshProgress post it again; switching indeterminate back off does not restart
		 * it by itself.
		 */
		@Override public void run() {
			synchronized (RemixProgressView.this) {
				if (!mIndeterminate) {
					doRefreshProgress();
					postDelayed(this, 100);
				} else {
					mRefreshIsPosted = false;
				}
			}
		}
	}
	public interface OnProgressUpdateListener {
		void onProgressUpdate(long progress);
	}
	/**
	 * Update progress to listener every 100ms
	 *
	 */
	private class ProgressUpdateRunnable implements Runnable {
		/**
		 * Reposts itself without end and stops only when setOnProgressUpdateListener removes it,
		 * which that method does before every new post.
		 */
		@Override
		public void run() {
			mProgressUpdateListener.onProgressUpdate(mProgress);
			postDelayed(this, 100);
		}
	}
	/**
	 * Holds colour resource ids, not colours. Because the array is static, setSegmentColors on one
	 * view changes it for every view, while the other views' paints keep the colours they resolved
	 * earlier.
	 */
	public static int[] mSegmentColors = {R.color.remix_progress_color0, R.color.remix_progress_color1, R.color.remix_progress_color2, R.color.remix_progress_color3};
    private TextPaint[] mSegmentPaints;
    private TextPaint mProgressPaint;
	private int mProgressWidth;
    private int mProgressColor = R.color.remix_progress_bar;
    private long mProgress;
    private long mMaxVideoDuration;
    private boolean mIndeterminate;
    /**
     * Flat pairs of [paint index, end time], with the time in the same unit as mMaxVideoDuration;
     * a trailing unpaired entry is ignored.
     */
    private int[] mSegmentInfos;
    OnProgressUpdateListener mProgressUpdateListener;
	private RefreshProgressRunnable mRefreshProgressRunnable;
	ProgressUpdateRunnable mProgressUpdateRunnable;
	boolean mRefreshIsPosted;
	private boolean mAttached;

	public RemixProgressView(Context context) {
		super(context);
		init(null, 0);
	}

	private long constrain(long amount, long low, long high) {
		return amount < low ? low : (amount > high ? high : amount);
	}
	public RemixProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}
	public RemixProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	private void init(AttributeSet attrs, int defStyle) {
        mSegmentPaints = new TextPaint[mSegmentColors.length];
        for (int i=0; i<mSegmentColors.length; i++) {
	        mSegmentPaints[i] = new TextPaint();
		    mSegmentPaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
		    mSegmentPaints[i].setTextAlign(Paint.Align.LEFT);
        }
        mProgressPaint = new TextPaint();
        mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setTextAlign(Paint.Align.LEFT);
        // 2 dp in pixels, used both as the marker width and as the gap left between segments.
        mProgressWidth = WindowUtils.dp2Px(2);

		invalidateTextPaintAndMeasurements();
	}
	private void invalidateTextPaintAndMeasurements() {
        for (int i=0; i<mSegmentColors.length; i++) {
            mSegmentPaints[i].setColor(getResources().getColor(mSegmentColors[i]));
		}
        mProgressPaint.setColor(getResources().getColor(mProgressColor));
        mProgressPaint.setStrokeWidth(mProgressWidth);
	}
	private void refreshProgress() {
		if (mRefreshProgressRunnable == null) mRefreshProgressRunnable = new RefreshProgressRunnable();
		// Posts only while attached, so progress set before attachment is drawn by the single
		// invalidate in onAttachedToWindow, and the loop starts on the next change.
		if (mAttached && !mRefreshIsPosted) {
			post(mRefreshProgressRunnable); 
			mRefreshIsPosted = true;
		}
	}
	public synchronized void doRefreshProgress() {
		invalidate();
	}
	public long getMaxVideoDuration() {
		return mMaxVideoDuration;
	}
	public long getProgress() {
		return mProgress;
	}
	public synchronized boolean isIndeterminate() {
		return mIndeterminate;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (this) {doRefreshProgress();}
		mAttached = true;
	}
	@Override
	protected void onDetachedFromWindow() {
		if (mRefreshProgressRunnable != null) {
			removeCallbacks(mRefreshProgressRunnable);
			mRefreshIsPosted = false;
		}
		super.onDetachedFromWindow();
		mAttached = false;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Without a positive maximum nothing is drawn, which also keeps the divisions below from
        // dividing by zero.
        if (mMaxVideoDuration > 0) {
        	float start = 0;
        	int size = mSegmentInfos != null ? mSegmentInfos.length : 0;
	        for (int i = 0; i < size && i + 1 < size; i += 2) {
	        	int color = mSegmentInfos[i];
	        	int time = mSegmentInfos[i + 1];
	        	// Example with contentWidth 300, max 10000, mProgressWidth 4 and infos
	        	// {0,5000,1,10000}. The first pair ends at 5000*300/10000 = 150, is trimmed to 148
	        	// and drawn from 0 to 148, and start becomes 152. The last pair always runs to the
	        	// full width: 300 is trimmed to 298, so it is drawn from 152 to 298.
	        	float end = i == size - 2 ? contentWidth : time * contentWidth / mMaxVideoDuration;
				if (end - mProgressWidth / 2 > 0) {
					end = end - mProgressWidth / 2;
				}
				canvas.drawRect(start + paddingLeft, paddingTop, (end + paddingLeft), paddingTop + contentHeight, mSegmentPaints[color]);
	        	start = end + mProgressWidth;
	        }
	        // Continuing the example, progress 2500 puts the marker at 300*2500/10000 = 75,
	        // spanning 75 to 79.
	        float progress = contentWidth * mProgress / mMaxVideoDuration;
	        canvas.drawRect(progress + paddingLeft, paddingTop, progress + paddingLeft + mProgressWidth, paddingTop + contentHeight, mProgressPaint);
        }
	}
	public synchronized void setIndeterminate(boolean indeterminate) {
		if (indeterminate != mIndeterminate) {
			mIndeterminate = indeterminate;
		}
	}
	public void setMaxVideoDuration(long max) {
		mMaxVideoDuration = max;
	}
	public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
		mProgressUpdateListener = listener;
		if (mProgressUpdateRunnable != null) removeCallbacks(mProgressUpdateRunnable);
		if (mProgressUpdateListener != null) {
			if (mProgressUpdateRunnable == null) mProgressUpdateRunnable = new ProgressUpdateRunnable();
			postDelayed(mProgressUpdateRunnable, 100);
		}
	}
	/**
	 * Returns false without a redraw while indeterminate or when the clamped value equals the
	 * current one; with a maximum of 10000, a value of 12000 is stored as 10000.
	 */
	public synchronized boolean setProgress(long progress) {
		if (mIndeterminate) {
			return false;
		}
		progress = constrain(progress, 0, mMaxVideoDuration);
		if (progress == mProgress) {
			return false;
		}
		mProgress = progress;
		refreshProgress();
		return true;
	}
	public void setSegmentColors(int[] segmentColors) {
		mSegmentColors = segmentColors;
        invalidateTextPaintAndMeasurements();
	}
	public void setSegmentInfos(int[] segmentInfos) {
		mSegmentInfos = segmentInfos;
		refreshProgress();
	}
}
