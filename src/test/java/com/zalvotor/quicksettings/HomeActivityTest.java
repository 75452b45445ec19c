/*
 * Robolectric tests for HomeActivity that check its startup permission request, its tiles that
 * swap to their partner and open a settings screen, the flashlight torch, the battery readout and
 * power check, and how the camera and battery receiver follow the lifecycle. setUp turns the
 * camera feature on and leaves a sticky battery broadcast at 45 of 100. start() creates the
 * activity, answers any permission request as granted, waits for the battery level and then shows
 * the window. Tests that click tiles go through start(); the permission tests only call create.
 */
package com.zalvotor.quicksettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * Expected request order; the tests compare whole arrays, so the order and the count of
	 * entries must match what HomeActivity asks for.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH,
		Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_SETTINGS};

	private final Application application = RuntimeEnvironment.getApplication();
	private ActivityController<HomeActivity> controller;
	private HomeActivity activity;

	@Before
	public void setUp() {
		// With the camera feature present the activity asks for permissions at create;
		// launchAsksForPermissionsOnlyWithCamera shows no request without it.
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Sticky, so the receiver the activity registers gets this intent at once and reads 45%,
		// which the battery test expects first.
		application.sendStickyBroadcast(battery(Intent.ACTION_BATTERY_CHANGED, 45));
	}

	/**
	 * Scale is fixed at 100, so the level given is also the percent shown, for example 45 gives
	 * "Battery 45%".
	 */
	private static Intent battery(String action, int level) {
		return new Intent(action).putExtra(BatteryManager.EXTRA_LEVEL, level)
			.putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	/**
	 * Starts HomeActivity as the system does: a request is answered like the permission dialog,
	 * before the window shows, and BatteryMonitor's thread is waited for.
	 */
	private void start() throws InterruptedException {
		controller = Robolectric.buildActivity(HomeActivity.class).create();
		activity = controller.get();
		// Null when the activity asked for nothing because every permission was already held.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			// Grants in the shadow application first, so permission checks made while handling the
			// result also pass.
			shadowOf(application).grantPermissions(request.requestedPermissions);
			// A new int array holds zeros, and zero is PERMISSION_GRANTED, so every requested
			// permission reads as granted.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length]);
		}
		// Polls every 10 ms, at most 500 times (about 5 seconds), until the level is nonzero; on
		// timeout it goes on, and later battery asserts fail instead.
		for (int i = 0; i < 500 && activity.batteryLevel == 0; i++) {
			Thread.sleep(10);
		}
		// The window must be visible before the tests click views.
		controller.start().resume().visible();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private Camera camera() {
		// Reads the activity's private field named "camera" by reflection; it is replaced when the
		// activity restarts, so each call fetches it afresh.
		return ReflectionHelpers.getField(activity, "camera");
	}

	@Test
	public void launchAsksForPermissionsOnlyWithCamera() {
		activity = Robolectric.buildActivity(HomeActivity.class).create().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1001, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);

		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		activity = Robolectric.buildActivity(HomeActivity.class).create().get();
		// Feature switched off before the second create, so no request is made.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void heldPermissionsWireTilesAtOnce() throws InterruptedException {
		shadowOf(application).grantPermissions(PERMISSIONS);
		start();
		// With every permission held, the tiles work without any permission result.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		view(R.id.wifi1).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void onlyMissingPermissionsAreAskedWithRationaleForDenied() {
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH);
		shadowOf(application.getPackageManager())
			.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		activity = Robolectric.buildActivity(HomeActivity.class).create().get();
		// BLUETOOTH is already granted, so it drops out and the rest keep their order.
		assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.WRITE_SETTINGS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The rationale flag for CAMERA is what makes the toast appear.
		assertEquals("Please Allow All Permissions", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsTilesSwapAndOpenTheirScreens() throws InterruptedException {
		start();
		// Each pair is the tile shown at first and its hidden partner; actions lines up by index,
		// and gps reuses the location settings action.
		int[][] tiles = {{R.id.airplane1, R.id.airplane2}, {R.id.bluetooth1, R.id.bluetooth2},
			{R.id.location1, R.id.location2}, {R.id.network1, R.id.network2}, {R.id.wifi1, R.id.wifi2},
			{R.id.gps1, R.id.gps2}, {R.id.camera1, R.id.camera2}};
		String[] actions = {Settings.ACTION_AIRPLANE_MODE_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
			Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_NETWORK_OPERATOR_SETTINGS,
			Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS, MediaStore.ACTION_IMAGE_CAPTURE};
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(View.GONE, view(tiles[i][1]).getVisibility());
			view(tiles[i][0]).performClick();
			assertEquals(View.VISIBLE, view(tiles[i][1]).getVisibility());
			assertEquals(View.GONE, view(tiles[i][0]).getVisibility());
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(actions[i], started.getAction());
			if (i == 0) {
				// Only the airplane intent is checked, and by exact equality, so no other flag may
				// be set on it.
				assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
			}
		}
	}

	@Test
	public void airplaneFallsBackToWirelessSettings() throws InterruptedException {
		start();
		ResolveInfo wireless = new ResolveInfo();
		wireless.activityInfo = new ActivityInfo();
		wireless.activityInfo.packageName = "settings";
		wireless.activityInfo.name = "Wireless";
		shadowOf(application.getPackageManager())
			.addResolveInfoForIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS), wireless);
		// startActivity now fails for intents that no activity resolves; only the wireless intent
		// resolves, so the airplane click has to fall back to it.
		shadowOf(application).checkActivities(true);
		view(R.id.airplane1).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void flashlightTilesTurnTheTorchOnAndOff() throws InterruptedException {
		start();
		View on = view(R.id.flashlight1);
		View off = view(R.id.flashlight2);
		// Two passes: the first turns the torch off by clicking flashlight1 again, the second by
		// clicking flashlight2.
		for (View offTile : new View[]{on, off}) {
			on.performClick();
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
			assertTrue(shadowOf(camera()).isPreviewing());
			assertEquals(View.VISIBLE, off.getVisibility());
			assertEquals(View.GONE, on.getVisibility());

			offTile.performClick();
			assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
			assertFalse(shadowOf(camera()).isPreviewing());
			assertEquals(View.VISIBLE, on.getVisibility());
			assertEquals(View.GONE, off.getVisibility());
		}
	}

	@Test
	public void batteryReadoutFollowsBatteryBroadcasts() throws InterruptedException {
		start();
		TextView battery = (TextView) view(R.id.battery);
		assertEquals("Battery 45%", battery.getText().toString());
		assertEquals(45.0f, activity.batteryLevel, 0.001f);
		// Pre-increment sends 11, then 12, then 13, so each action must change the text.
		int level = 10;
		for (String action : new String[]{Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY,
			Intent.ACTION_BATTERY_CHANGED}) {
			application.sendBroadcast(battery(action, ++level));
			// Runs the receiver on the main looper before the text is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Battery " + level + "%", battery.getText().toString());
		}
	}

	@Test
	public void batteryLevelIsPercentOfScaleOrFiftyWhenMissing() {
		HomeActivity home = new HomeActivity();
		// 3 of 4 gives 75; a missing level or scale gives 50.
		assertEquals(75.0f, home.getBatteryLevel(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 3)
			.putExtra(BatteryManager.EXTRA_SCALE, 4)), 0.001f);
		assertEquals(50.0f, home.getBatteryLevel(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 3)), 0.001f);
		assertEquals(50.0f, home.getBatteryLevel(new Intent().putExtra(BatteryManager.EXTRA_SCALE, 4)), 0.001f);
	}

	@Test
	public void powerIsConnectedOnAcOrUsbOnly() {
		// PowerUtil is an inner class, so it needs an enclosing HomeActivity that never goes
		// through its lifecycle.
		HomeActivity.PowerUtil power = new HomeActivity().new PowerUtil();
		// The sticky intent from setUp has no EXTRA_PLUGGED, so this reads as not connected.
		assertFalse(power.isConnected(application));
		int[] plugs = {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB,
			BatteryManager.BATTERY_PLUGGED_WIRELESS};
		boolean[] connected = {true, true, false};
		for (int i = 0; i < plugs.length; i++) {
			// Each sticky broadcast replaces the last one; wireless charging counts as not
			// connected.
			application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugs[i]));
			assertEquals(connected[i], power.isConnected(application));
		}
	}

	@Test
	public void logoutFinishesTheApp() throws InterruptedException {
		start();
		view(R.id.logout).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stopReleasesCameraRestartReopensItAndDestroyUnregistersReceiver() throws InterruptedException {
		start();
		view(R.id.flashlight1).performClick();
		// Stopping releases the camera, but the battery receiver stays registered until destroy.
		controller.pause().stop();
		assertTrue(shadowOf(camera()).isReleased());
		assertTrue(registered(activity.batteryReceiver));
		controller.restart().start().resume();
		assertFalse(shadowOf(camera()).isReleased());
		// After restart the first flashlight tile is shown again and a click lights the newly
		// opened camera.
		assertEquals(View.VISIBLE, view(R.id.flashlight1).getVisibility());
		view(R.id.flashlight1).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		controller.destroy();
		assertFalse(registered(activity.batteryReceiver));
	}

	/**
	 * Compares by identity against each registered wrapper's receiver.
	 */
	private boolean registered(Object receiver) {
		return shadowOf(application).getRegisteredReceivers().stream()
			.anyMatch(wrapper -> wrapper.broadcastReceiver == receiver);
	}
}
