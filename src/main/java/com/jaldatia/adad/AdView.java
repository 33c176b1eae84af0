/*
 * Shows a fixed-size, two-line text ad that it gets through AdsManager, and reports impressions
 * and clicks back to that manager. Construction sets up the paints and asks the manager for ads,
 * with this view as the listener. Once ads are available, a background thread picks each ad in
 * turn and switches the second line between the ad text and the display URL. That thread shares
 * mAd and mShowUrl with onDraw and posts redraws to the UI thread. Detaching interrupts the
 * thread, and reattaching starts a new one if an ad had been shown.
 */
package com.jaldatia.adad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;

public class AdView extends View implements AdsManager.OnAdsAvailableListener {
	private int mTextOneColor = Color.rgb(0x4D, 0x4D, 0x4D);
	private int mTextTwoColor = Color.rgb(0x0, 0x0, 0x0);
	private int mTopColor = Color.rgb(0xFF,0xFF,0xFF);
	private int mBottomColor = Color.rgb(0xC0,0xC0,0xC0);
	
	private int mTextOneSize = 18;
	private int mTextTwoSize = 16;
	private int mCornerRound = 5;
	

	private static final int AD_WIDTH = 320;
	private static final int AD_HEIGHT = 48;

	private static final String TAG = "Adad";

	/**
	 * Volatile because the rotation thread writes it and onDraw reads it on the UI thread; mAd is
	 * shared the same way.
	 */
	private volatile boolean mShowUrl = false; 
	
	/**
	 * Times in milliseconds. One ad starts with 5000 of text two, then alternates URL (5000) and
	 * text two (10000) until the total reaches 60000: 5000, 15000, 20000, 30000, 35000, 45000,
	 * 50000, 60000. That gives 65 seconds per ad, ending on text two.
	 */
	private int mInitialDisplayTime = 5000; 
	private int mUrlDisplayTime = 5000; 
	private int mTextTwoDisplayTime = 10000;
	private int mTotalAdDisplayTime = 60000;

	/**
	 * mDensity turns the dp sizes (ad box, corner) into pixels, and mScaledDensity does the same
	 * for the text sizes.
	 */
	private float mDensity,mScaledDensity;
	
	private Context mContext;
	
	private int mWidth,mHeight;
	
	private Paint mTextOnePaint,mTextTwoPaint,mBackgroundPaint;
	
	private Handler mHandler = new Handler();
	
	private AdsManager mAdsManager;

	private boolean mVisible = false;
	private volatile AdsManager.Ad mAd = null;
	private Thread mRotationThread = null;
	
	public AdView(Context context) {
		super(context);
		initUI(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
		
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI(context);
	}
	
	private void initUI(Context context){
		mContext = context;
		mVisible = true;
		
		WindowManager wm = (WindowManager) context
		.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		mDensity = displayMetrics.density;
		mScaledDensity = displayMetrics.scaledDensity;
		
		mTextOnePaint = new Paint();
		mTextOnePaint.setColor(mTextOneColor);
		mTextOnePaint.setAntiAlias(true);
		mTextOnePaint.setTextSize(mTextOneSize*mScaledDensity);
		mTextOnePaint.setTypeface(Typeface.DEFAULT_BOLD);

		mTextTwoPaint = new Paint();
		mTextTwoPaint.setColor(mTextTwoColor);
		mTextTwoPaint.setAntiAlias(true);
		mTextTwoPaint.setTextSize(mTextTwoSize*mScaledDensity);
		
		mBackgroundPaint = new Paint();
		// The gradient runs from the top colour at y=0 to the bottom colour at the ad's pixel
		// height, and CLAMP keeps the edge colours past that.
		Shader gradient = new LinearGradient(0, 0, 0, (int)(AD_HEIGHT*mDensity), mTopColor, mBottomColor, Shader.TileMode.CLAMP);
		mBackgroundPaint.setShader(gradient);
		mBackgroundPaint.setAntiAlias(true);
		
		mAdsManager = new AdsManager(mContext);
		mAdsManager.requestAdsFromServer();
		mAdsManager.setOnAdsAvailableListener(this);
	}
	
	/**
	 * invalidate must run on the UI thread, so the rotation thread posts this through mHandler
	 * instead of calling it directly.
	 */
	private Runnable updateUI = new Runnable() {
		public void run() {
			invalidate();
		}
	};

	public void onAdsAvailable() {
		// Cycles through ads, alternating the second line between the text and the display URL
		mRotationThread = new Thread(){
			public void run() {
				while (true) {
					int adDisplayTime = 0;
					int timeToSleep = mInitialDisplayTime;
					mAd = mAdsManager.nextAd();
					mShowUrl = false;
					mHandler.post(updateUI);
					try {
						Thread.sleep(timeToSleep);
					} catch (InterruptedException e) {
						// An interrupt from onDetachedFromWindow lands in one of these sleeps and
						// ends the thread.
						return;
					}
					while (adDisplayTime < mTotalAdDisplayTime) {
						if (mShowUrl) {
							mShowUrl = false;
							timeToSleep = mTextTwoDisplayTime;
							mHandler.post(updateUI);
						} else {
							mShowUrl = true;
							timeToSleep = mUrlDisplayTime;
							mHandler.post(updateUI);
						}
						adDisplayTime += timeToSleep;
						try {
							Thread.sleep(timeToSleep);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
		};
		mRotationThread.start();
	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no ad yet, the view draws nothing visible and ends any running impression.
		if(mAd == null) {
			canvas.drawColor(Color.TRANSPARENT);
			mAdsManager.stopImpression();
			return;
		}
		// mVisible follows window focus, so impressions only start while the window has focus.
		if(mVisible)
			mAdsManager.startImpression(mAd.mId);
		
		Rect clipBounds = canvas.getClipBounds();
		float cornerRadius = mCornerRound * mDensity;
		canvas.drawRoundRect(new RectF(clipBounds), cornerRadius, cornerRadius, mBackgroundPaint);
		
		String text1,text2;
		text1 = mAd.mTextOne; 
		if (mShowUrl)
			text2 = mAd.mDisplayUrl;
		else
			text2 = mAd.mTextTwo;
		float width1 = mTextOnePaint.measureText(text1);
		float width2 = mTextTwoPaint.measureText(text2);
		Paint.FontMetrics fm1 = mTextOnePaint.getFontMetrics();
		// fm1.top is negative, so using -top as the baseline puts the top of the first line at
		// y=0.
		float txtOneDrawY = -fm1.top;
		Paint.FontMetrics fm2 = mTextTwoPaint.getFontMetrics();
		// The second baseline sits below the first line's bottom by the second font's top extent,
		// so the lines touch without overlap.
		float txtTwoDrawY = txtOneDrawY + fm1.bottom - fm2.top;
		// Centers each line: with a 480-pixel clip and a 200-pixel text, x = left + 140.
		float txtOneDrawX = (float) ((clipBounds.right - clipBounds.left - width1)/2.0 + clipBounds.left);
		float txtTwoDrawX = (float) ((clipBounds.right - clipBounds.left - width2)/2.0 + clipBounds.left);
		canvas.drawText(text1, txtOneDrawX, txtOneDrawY, mTextOnePaint);
		canvas.drawText(text2, txtTwoDrawX, txtTwoDrawY, mTextTwoPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mWidth = measureWidth(widthMeasureSpec);
		mHeight = measureHeight(widthMeasureSpec);
		setMeasuredDimension(mWidth, mHeight);
	}

	/**
	 * The spec is ignored, so the size is always 320x48 dp; at density 1.5 that is 480x72 pixels.
	 */
	private int measureWidth(int measureSpec) {
		return (int)(AD_WIDTH*mDensity);
	}
	
	private int measureHeight(int measureSpec) {
		return (int)(AD_HEIGHT*mDensity);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		// Returning true on DOWN is what lets the view receive the matching UP.
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			if(mAd != null) {
				Date d = new Date();   			
				Calendar cal = Calendar.getInstance();
				long time = d.getTime();
				// Offset in minutes including daylight saving; for example, UTC+3:30 gives
				// 12600000 / 60000 = 210.
				int tzoffset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
				mAdsManager.saveClick(mAd.mId,time,tzoffset);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mAd.mUrl));
				mContext.startActivity(intent);
				return true;
			}
			// With no ad, a release falls through to the default View handling.
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		mVisible = hasWindowFocus;
		Log.i(TAG, "onWindowFocusChanged(" + hasWindowFocus + ")");
		if(!hasWindowFocus){
			mAdsManager.stopImpression();
		}else if(mAd != null){
			mAdsManager.startImpression(mAd.mId);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		Log.i(TAG, "onAttachedToWindow()");
		// Rotation stopped at detach goes on from the next ad.
		if(mRotationThread == null && mAd != null){
			onAdsAvailable();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		Log.i(TAG, "onDetachedFromWindow()");
		// Interrupting wakes the thread from its sleep so it returns. Clearing the field lets
		// onAttachedToWindow start a fresh rotation.
		if(mRotationThread != null){
			mRotationThread.interrupt();
			mRotationThread = null;
		}
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		// Only turns the constant into a name for the log; any other value is logged as an empty
		// string.
		String vis = "";
       	switch (visibility) {
       	case View.VISIBLE:
       		vis = "VISIBLE";
       		break;
       	case View.INVISIBLE:
       		vis = "INVISIBLE";
       		break;
       	case View.GONE:
       		vis = "GONE";
       		break;
       	}
		Log.i(TAG, "onWindowVisibilityChanged(" + vis +")");
	}

}
