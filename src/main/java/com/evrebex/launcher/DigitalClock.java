/*
 * Shows the date, abbreviated weekday and time in one TextView, refreshed by the mTicker runnable.
 * When the view is attached, mTicker is created and posted after 50 ms, and onStart registers a
 * receiver. That receiver reposts it on each time tick and on time, time zone and date changes.
 * The time pattern follows the system 12/24-hour setting and is re-read by FormatChangeObserver
 * whenever a system setting changes. Exceptions from registering or unregistering the receiver are
 * swallowed. Detaching unregisters it and clears mTicker so late broadcasts refresh nothing.
 */
package com.evrebex.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DigitalClock extends TextView {

    /**
     * 12-hour pattern with AM/PM, such as 2:05 PM; m24 gives a 24-hour form such as 14:05.
     */
    private final static String m12 = "h:mm aa";
    private final static String m24 = "kk:mm";
    private FormatChangeObserver mFormatChangeObserver;

    private Runnable mTicker;
    private Handler mHandler;

    private String mFormat;
    private IntentFilter mIntentFilter;
    private Context mContext;
    public DigitalClock(Context context) {
        this(context, null);
    }
 
    public DigitalClock(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initClock(context);
    }
 
    private void initClock(Context context) {
    	mContext = context;
    	mFormatChangeObserver = new FormatChangeObserver();
    	// notifyForDescendants is true, so any change under Settings.System triggers a format
    	// re-read, not only the time-format setting.
    	mContext.getContentResolver().registerContentObserver(
    	Settings.System.CONTENT_URI, true, mFormatChangeObserver);
    	this.setTextColor(Color.WHITE);
    	setFormat();
    	mIntentFilter = new IntentFilter();
    	mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
    }

    /**
     * Unregisters both listeners; a failed receiver unregister, for example when it was never
     * registered, is caught and ignored.
     */
    protected void onStop() {
      	try {
			if (mContext != null) {
				if (mIntentReceiver != null) {
					mContext.unregisterReceiver(mIntentReceiver);
				}
			}
		} catch (Exception e) {
		}
   		if (mFormatChangeObserver != null)
    	{
    		mContext.getContentResolver().unregisterContentObserver(mFormatChangeObserver);
    	}
    }

    /**
     * Registers for the four time and date actions and queues one refresh.
     */
    protected void onStart() {
      	try {
			if (mContext != null) {
				if (mIntentReceiver != null) {
					mContext.registerReceiver(mIntentReceiver, mIntentFilter);
				}
			}
			if ((this.mHandler != null) && (this.mTicker != null)) {
				this.mHandler.postDelayed(this.mTicker, 50L);
			}
		} catch (Exception e) {
		}
    }

    // Refreshes the text whenever the time, date or time zone changes
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checking mTicker matters because detaching sets it to null while a broadcast may
            // still arrive.
            try {
                if ((mHandler != null) && (mTicker != null)) {
                	mHandler.postDelayed(mTicker, 50L);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created on attach so the handler runs on the thread that attaches the view, where
        // setText is allowed.
        mHandler = new Handler();
        mTicker = new Runnable() {
            @Override
            public void run() {
                Date currentTime = new Date();
                // The date uses the user's locale date format and the weekday uses "EE" in the
                // default locale; for example the pieces are joined as "<date> Mon 14:05".
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(mContext);
                String dateStr = dateFormat.format(currentTime);
                String timeSatr = (String) DateFormat.format(mFormat, Calendar.getInstance());
                SimpleDateFormat dateForm = new SimpleDateFormat("EE");
                String weekStr = dateForm.format(currentTime);
                String timeAndWeek = dateStr + " " + weekStr + " " + timeSatr;
                setText(timeAndWeek);
                invalidate();
            }
        };

        if ((mHandler != null) && (mTicker != null)) {
        	mHandler.postDelayed(mTicker, 50L);
        }
        onStart();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	try {
			if (mContext != null) {
				if (mIntentReceiver != null) {
					mContext.unregisterReceiver(mIntentReceiver);
				}
			}
		} catch (Exception e) {
		}
        // With mTicker null, the receiver and onStart stop posting refreshes until the view is
        // attached again.
        this.mTicker = null;
    }

    private boolean get24HourMode() {
        return android.text.format.DateFormat.is24HourFormat(getContext());
    }

    private void setFormat() {
        if (get24HourMode()) {
            mFormat = m24;
        } else {
            mFormat = m12;
        }
    }

    /**
     * Its Handler binds onChange to the thread that created the clock.
     */
    private class FormatChangeObserver extends ContentObserver {
        public FormatChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only the pattern changes here; the displayed text updates on the next ticker run, at
            // the latest on the next minute tick.
            setFormat();
        }
    }
}
