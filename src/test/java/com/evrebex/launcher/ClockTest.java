/*
 * Checks that the status-bar clock shows the date, the short weekday and the time in the system's
 * 12- or 24-hour form. Changing the setting alone leaves the text in 24-hour form; the clock takes
 * up the new form only at the next time tick broadcast.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * The clock in the status bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ClockTest {
	@Test
	public void clockShowsDateWeekdayAndTimeInTheSystemsFormOnTimeBroadcasts() {
		ShadowSettings.set24HourTimeFormat(true);
		CVTLauncher launcher = Launch.start().get();
		TextView clock = (TextView) launcher.findViewById(R.id.digital_clock);
		Date now = new Date();
		// The date and weekday part is quoted, so that dots or slashes in the locale's date form
		// match literally.
		String day = Pattern.quote(DateFormat.getDateFormat(launcher).format(now) + " "
				+ new SimpleDateFormat("EE").format(now) + " ");
		// In the 24-hour form the hour always has two digits.
		assertTrue(clock.getText().toString(), clock.getText().toString().matches(day + "\\d\\d:\\d\\d"));
		// The system turns to the 12-hour form; the clock shows it from the next time broadcast.
		ShadowSettings.set24HourTimeFormat(false);
		// Announces the setting change the way the system would; the text is checked again to show
		// it has not changed yet.
		launcher.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null);
		Launch.frames(launcher, 2);
		assertTrue(clock.getText().toString(), clock.getText().toString().matches(day + "\\d\\d:\\d\\d"));
		launcher.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Launch.frames(launcher, 2);
		// In the 12-hour form the hour may have one or two digits and is followed by AM or PM.
		assertTrue(clock.getText().toString(),
				clock.getText().toString().matches(day + "\\d\\d?:\\d\\d (AM|PM)"));
	}
}
