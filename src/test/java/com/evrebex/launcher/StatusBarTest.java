/*
 * Tests the status bar icons. Robolectric shadows fake the system state before start: network
 * infos, Wi-Fi connection info, Bluetooth adapter state, storage mounts and system properties. The
 * tests then send the broadcasts the launcher reacts to and check which drawable resource each
 * icon was created from. setUp gives every test a disconnected mobile network and a Wi-Fi
 * connection with an SSID, an RSSI of -55 and an address. The last test counts scan-result
 * broadcasts while advancing the main looper clock, to check when Wi-Fi scans run.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The status bar: storage, network and Bluetooth icons, and the Wi-Fi scans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class StatusBarTest {
	/**
	 * Both fields are set when each test instance is built, from the test's application.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final WifiManager mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
	private CVTLauncher mLauncher;

	@Before
	public void setUp() throws Exception {
		Launch.prepare();
		// Every test starts with a disconnected mobile entry; tests add Wi-Fi or Ethernet entries
		// on top of it.
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("02:00:00:00:00:01");
		shadowOf(wifi).setSSID("Home");
		shadowOf(wifi).setRssi(-55);
		// The address matters: ethernetDecidesOverWifiAndWifiNeedsAnAddress shows that scan
		// results from a connection without an address leave the Wi-Fi icon unchanged.
		wifi.setInetAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 2 }));
		shadowOf(mWifi).setConnectionInfo(wifi);
	}

	private static void network(int type, String name, boolean connected) {
		// The arguments are detailed state (null), type, subtype 0, available and connected.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
		// The type name is written into the private field by reflection, so getTypeName returns
		// the name given here.
		ReflectionHelpers.setField(info, "mTypeName", name);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting info for a type replaces the earlier entry for that type, which is how tests
		// switch a network on or off.
		shadowOf(cm).setNetworkInfo(type, info);
	}

	private int icon(int id) {
		// Returns the resource id the icon's drawable was created from, which is compared with
		// R.drawable values.
		return shadowOf(((ImageView) mLauncher.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void send(Intent intent) {
		mApp.sendBroadcast(intent);
		// Two frames let the launcher's receivers run and update the icons.
		Launch.frames(mLauncher, 2);
	}

	private static Intent media(String action, String path) {
		return new Intent(action, Uri.parse("file://" + path));
	}

	@Test
	public void iconsShowTheBoxAtStartAndFollowItsBroadcasts() {
		ShadowSystemProperties.override("cvte.support.bluetooth", "true");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		mLauncher = Launch.start().get();
		assertEquals(R.drawable.status_sd_unable, icon(R.id.sd));
		assertEquals(R.drawable.status_usb_unable, icon(R.id.usb));
		assertEquals(R.drawable.status_bt, icon(R.id.bluetooth));
		// At start the Wi-Fi icon is status_wifi1; only after the scan-results broadcast does it
		// become status_wifi4, with the same RSSI of -55.
		assertEquals(R.drawable.status_wifi1, icon(R.id.wifi));
		assertEquals(View.GONE, mLauncher.findViewById(R.id.ethenet).getVisibility());

		// A mount under /storage/external_storage/usb_a1 turns the USB icon on.
		send(media(Intent.ACTION_MEDIA_MOUNTED, "/storage/external_storage/usb_a1"));
		assertEquals(R.drawable.status_usb, icon(R.id.usb));
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertEquals(R.drawable.status_bt_unable, icon(R.id.bluetooth));
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(R.drawable.status_wifi4, icon(R.id.wifi));
	}

	@Test
	public void iconsOfWhatTheBoxLacksAreHidden() {
		// With external SD unsupported the SD icon is gone, and Ethernet support shows its icon.
		// Bluetooth is hidden because its property is not set in this test, and the USB icon stays
		// visible.
		ShadowSystemProperties.override("cvte.support.external_sd", "false");
		ShadowSystemProperties.override("hw.hasethernet", "true");
		mLauncher = Launch.start().get();
		assertEquals(View.GONE, mLauncher.findViewById(R.id.sd).getVisibility());
		assertEquals(View.VISIBLE, mLauncher.findViewById(R.id.ethenet).getVisibility());
		assertEquals(View.GONE, mLauncher.findViewById(R.id.bluetooth).getVisibility());
		assertEquals(View.VISIBLE, mLauncher.findViewById(R.id.usb).getVisibility());
	}

	@Test
	public void ethernetDecidesOverWifiAndWifiNeedsAnAddress() {
		network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", true);
		mLauncher = Launch.start().get();
		// With both networks connected, Ethernet is shown and Wi-Fi is drawn as unavailable.
		assertEquals(R.drawable.status_ethenet, icon(R.id.ethenet));
		assertEquals(R.drawable.status_wifi_unable, icon(R.id.wifi));
		network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", false);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Once Ethernet disconnects, the still-connected Wi-Fi gets its signal icon back.
		assertEquals(R.drawable.status_ethenet_unable, icon(R.id.ethenet));
		assertEquals(R.drawable.status_wifi1, icon(R.id.wifi));
		network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(R.drawable.status_wifi_unable, icon(R.id.wifi));
		// Scan results without an address leave the icon as it is.
		shadowOf(mWifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(R.drawable.status_wifi_unable, icon(R.id.wifi));
	}

	@Test
	public void storageAtStartAndBySegmentOfTheBroadcastPath() throws Exception {
		// A card in the SD root and a stick under the USB root as the launcher starts.
		ShadowEnvironment.setExternalStorageState(Launch.SD_ROOT, Environment.MEDIA_MOUNTED);
		// An entry under the USB root before start makes the USB icon start on.
		File stick = new File(Launch.USB_ROOT, "usb_a1");
		stick.mkdir();
		mLauncher = Launch.start().get();
		assertEquals(R.drawable.status_sd, icon(R.id.sd));
		assertEquals(R.drawable.status_usb, icon(R.id.usb));
		// The entry is deleted before the REMOVED broadcast, so the USB root is empty when the
		// launcher looks at it.
		stick.delete();
		send(media(Intent.ACTION_MEDIA_REMOVED, "/storage/external_storage/usb_a1"));
		send(media(Intent.ACTION_MEDIA_EJECT, "/storage/external_storage/sdcard1"));
		assertEquals(R.drawable.status_sd_unable, icon(R.id.sd));
		// Mounted under a different leading path but with the same sdcard1 segment, it still
		// counts as the SD card.
		send(media(Intent.ACTION_MEDIA_MOUNTED, "/mnt/sdcard/external_storage/sdcard1"));
		assertEquals(R.drawable.status_sd, icon(R.id.sd));
		// A volume that is neither changes nothing.
		send(media(Intent.ACTION_MEDIA_REMOVED, "/mnt/other/disk1"));
		assertEquals(R.drawable.status_sd, icon(R.id.sd));
		assertEquals(R.drawable.status_usb_unable, icon(R.id.usb));
		// The stick comes back as mounted before the last removal.
		send(media(Intent.ACTION_MEDIA_MOUNTED, "/storage/external_storage/usb_a1"));
		assertEquals(R.drawable.status_usb, icon(R.id.usb));
		// The USB root has no entries left, so the last stick is gone.
		send(media(Intent.ACTION_MEDIA_REMOVED, "/storage/external_storage/usb_a1"));
		assertEquals(R.drawable.status_usb_unable, icon(R.id.usb));
	}

	@Test
	public void scansRunEveryTenSecondsWhileResumedAndStopAfterThreeFailures() {
		// A one-element array lets the anonymous receiver count broadcasts from inside its
		// callback.
		final int[] scans = new int[1];
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scans[0]++;
			}
		}, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Each scan the box starts reports results.
		shadowOf(mWifi).setScanResults(Collections.singletonList(new ScanResult()));
		// With scans failing, the count is 1 at start and 2 after 10 s, then reaches 3 and stays
		// there through 40 more seconds.
		shadowOf(mWifi).setStartScanSucceeds(false);
		ActivityController<CVTLauncher> controller = Launch.start();
		assertEquals(1, scans[0]);
		idle(10);
		assertEquals(2, scans[0]);
		idle(40);
		assertEquals(3, scans[0]);
		// Pausing and resuming starts scans again, giving the 4th broadcast within a second.
		controller.pause().resume();
		idle(1);
		assertEquals(4, scans[0]);
		shadowOf(mWifi).setStartScanSucceeds(true);
		// With scans succeeding, 50 s give five more broadcasts, one every 10 s: 4 + 5 = 9.
		idle(50);
		assertEquals(9, scans[0]);
		controller.pause();
		// While paused, 30 s pass with no new broadcasts.
		idle(30);
		assertEquals(9, scans[0]);
	}

	private static void idle(int seconds) {
		// Advances the main looper clock, running the delayed work that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
