/*
 * Presents a home screen of quick-settings tiles, a torch toggle and a live battery readout, and
 * most tiles hand off to system settings screens. onCreate stops early on devices without a
 * camera. Otherwise it builds the tiles through initViews, at once when areAllPermissionsGranted
 * finds nothing missing, or after the permission dialog answers. initViews wires the tiles to
 * onClick, opens the shared Camera and starts a BatteryMonitor thread that registers
 * BatteryReceiver. The lifecycle methods release and reopen the camera and unregister the
 * receiver, sharing the camera, isLightOn and batteryReceiver fields with onClick and the thread.
 */
package com.zalvotor.quicksettings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class HomeActivity extends Activity implements View.OnClickListener {
	Context context;
	/**
	 * Tiles come in pairs: the first of each pair is shown at rest, and tapping it hides it and
	 * shows the second.
	 */
	LinearLayout airplane1, airplane2, bluetooth1, bluetooth2, location1, location2, network1, network2;
	LinearLayout wifi1, wifi2, gps1, gps2, flashlight1, flashlight2, bettery1, bettery2, camera1, camera2;
	ImageView logout;
	TextView battery;
	BatteryReceiver batteryReceiver;
	private Camera camera;
	/**
	 * True while the torch is lit; onClick flips it, and onStop resets it when the camera is
	 * released.
	 */
	private boolean isLightOn = false;
	/**
	 * Percentage read once by BatteryMonitor from the sticky battery intent; the on-screen text is
	 * updated by BatteryReceiver instead.
	 */
	float batteryLevel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.home_activity);
		context = HomeActivity.this;

		boolean isCamera = this.getPackageManager().hasSystemFeature(
			PackageManager.FEATURE_CAMERA);
		// Without a camera feature no views are bound and no listeners or battery monitor are set
		// up, so the layout shows but tiles do nothing.
		if (!isCamera) {
			return;
		}
		// When a permission is missing, areAllPermissionsGranted starts the request and returns
		// false, and initViews waits for onRequestPermissionsResult.
		if (areAllPermissionsGranted()) {
			initViews();
		}
	}

	private static final int REQUEST_CODE_PERMISSIONS = 1001;

	/**
	 * Returns true only when nothing needs requesting. Below API level M it returns true without
	 * checking, since runtime grants start there. Otherwise it collects each permission not yet
	 * granted, shows a toast when the system advises a rationale, and requests all missing ones in
	 * one batch.
	 */
	public boolean areAllPermissionsGranted() {
		// Permissions the quick settings need
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions;
			permissions = new String[]{
				Manifest.permission.CAMERA,
				Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.WRITE_SETTINGS,
			};

			// Check permissions
			ArrayList<String> permissionList = new ArrayList<>();
			for (String permissionName : permissions) {
				int permissionState = ContextCompat.checkSelfPermission(this,
					permissionName);
				if (permissionState != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
						Toast.makeText(this, "Please Allow All Permissions", Toast.LENGTH_SHORT).show();
					}
					permissionList.add(permissionName);
				}
			}
			// Request Permissions
			String[] permissionsArray = new String[permissionList.size()];
			// Copies the list into an array, as requestPermissions takes a String array; an empty
			// list means every permission was already granted.
			for (int i = 0; i < permissionsArray.length; i++) {
				permissionsArray[i] = permissionList.get(i);
			}
			if (permissionsArray.length > 0) {
				ActivityCompat.requestPermissions(this, permissionsArray, REQUEST_CODE_PERMISSIONS);
				return false;
			}
		}
		return true;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// initViews runs for any answer to this request; grantResults is not read, so a refused
		// camera permission only leaves camera null.
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			initViews();
		}
	}

	private void initViews() {
		airplane1 = (LinearLayout) findViewById(R.id.airplane1);
		airplane2 = (LinearLayout) findViewById(R.id.airplane2);
		bluetooth1 = (LinearLayout) findViewById(R.id.bluetooth1);
		bluetooth2 = (LinearLayout) findViewById(R.id.bluetooth2);
		location1 = (LinearLayout) findViewById(R.id.location1);
		location2 = (LinearLayout) findViewById(R.id.location2);
		network1 = (LinearLayout) findViewById(R.id.network1);
		network2 = (LinearLayout) findViewById(R.id.network2);
		wifi1 = (LinearLayout) findViewById(R.id.wifi1);
		wifi2 = (LinearLayout) findViewById(R.id.wifi2);
		gps1 = (LinearLayout) findViewById(R.id.gps1);
		gps2 = (LinearLayout) findViewById(R.id.gps2);
		flashlight1 = (LinearLayout) findViewById(R.id.flashlight1);
		flashlight2 = (LinearLayout) findViewById(R.id.flashlight2);
		bettery1 = (LinearLayout) findViewById(R.id.bettery1);
		bettery2 = (LinearLayout) findViewById(R.id.bettery2);
		camera1 = (LinearLayout) findViewById(R.id.camera1);
		camera2 = (LinearLayout) findViewById(R.id.camera2);
		logout = (ImageView) findViewById(R.id.logout);
		airplane1.setOnClickListener(this);
		airplane2.setOnClickListener(this);
		bluetooth1.setOnClickListener(this);
		bluetooth2.setOnClickListener(this);
		location1.setOnClickListener(this);
		location2.setOnClickListener(this);
		network1.setOnClickListener(this);
		network2.setOnClickListener(this);
		wifi1.setOnClickListener(this);
		wifi2.setOnClickListener(this);
		gps1.setOnClickListener(this);
		gps2.setOnClickListener(this);
		flashlight1.setOnClickListener(this);
		flashlight2.setOnClickListener(this);
		bettery1.setOnClickListener(this);
		bettery2.setOnClickListener(this);
		camera1.setOnClickListener(this);
		camera2.setOnClickListener(this);

		battery = (TextView) findViewById(R.id.battery);
		battery.setOnClickListener(this);
		logout.setOnClickListener(this);
		// This single camera handle is shared by both flashlight toggles. Without the camera
		// permission it cannot be opened, and the flashlight tiles do nothing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED) {
			camera = Camera.open();
		}
		// The monitor thread sets batteryReceiver, so the field stays null until this point, which
		// the null check in onDestroy relies on.
		Thread thread = new Thread(new BatteryMonitor());
		thread.start();
	}

	@Override
	public void onClick(View v) {
		// Only the first tile of each pair and the two torch tiles have branches here; a tap on
		// any other second tile or on the battery text falls through with no effect.
		if (v == logout) {
			finishAffinity();
		} else if (v == camera1) {
			camera2.setVisibility(View.VISIBLE);
			camera1.setVisibility(View.GONE);
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intentCamera, 0);

		} else if (v == airplane1) {
			airplane2.setVisibility(View.VISIBLE);
			airplane1.setVisibility(View.GONE);
			// Below Jelly Bean MR1 the app flips AIRPLANE_MODE_ON itself: a stored 1 becomes 0 and
			// the broadcast carries state false, while 0 becomes 1 with state true. Later versions
			// open the settings screen instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					boolean isEnabled = Settings.System.getInt(
						getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0) == 1;
					Settings.System.putInt(getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);
					Intent intent = new Intent(
						Intent.ACTION_AIRPLANE_MODE_CHANGED);
					intent.putExtra("state", !isEnabled);
					sendBroadcast(intent);
				} catch (SecurityException securityException) {
					Log.e("Constraints", securityException.getMessage());
				}
			} else {
				try {
					Intent intent = new Intent(
						Settings.ACTION_AIRPLANE_MODE_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (ActivityNotFoundException e1) {
					// If no activity handles the airplane screen, the wireless settings screen is
					// tried; if that is missing too, the tap has no further effect.
					try {
						Intent intent = new Intent(
							Settings.ACTION_WIRELESS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (ActivityNotFoundException exception) {
					}
				}
			}

		} else if (v == location1) {
			location2.setVisibility(View.VISIBLE);
			location1.setVisibility(View.GONE);
			Intent intentLocation = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intentLocation, 0);
		} else if (v == bluetooth1) {
			bluetooth2.setVisibility(View.VISIBLE);
			bluetooth1.setVisibility(View.GONE);
			Intent intentBlu = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivityForResult(intentBlu, 0);
		} else if (v == network1) {
			network2.setVisibility(View.VISIBLE);
			network1.setVisibility(View.GONE);
			Intent intent = new Intent(
				Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
			startActivityForResult(intent, 0);
		} else if (v == wifi1) {
			wifi2.setVisibility(View.VISIBLE);
			wifi1.setVisibility(View.GONE);
			Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivityForResult(settingsIntent, 0);
		} else if (v == gps1) {
			gps2.setVisibility(View.VISIBLE);
			gps1.setVisibility(View.GONE);
			Intent intentGps = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// The GPS tile opens the same location source settings screen as the location tile.
			startActivityForResult(intentGps, 0);
		} else if (v == flashlight1 && camera != null) {
			Camera.Parameters p = camera.getParameters();
			if (isLightOn) {
				flashlight1.setVisibility(View.VISIBLE);
				flashlight2.setVisibility(View.GONE);
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				camera.stopPreview();
				isLightOn = false;
			} else {
				flashlight2.setVisibility(View.VISIBLE);
				flashlight1.setVisibility(View.GONE);
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(p);
				camera.startPreview();
				isLightOn = true;
			}

		} else if (v == flashlight2 && camera != null) {
			Camera.Parameters p = camera.getParameters();
			if (isLightOn) {
				flashlight1.setVisibility(View.VISIBLE);
				flashlight2.setVisibility(View.GONE);
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				camera.stopPreview();
				isLightOn = false;
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (camera != null) {
			// The camera is released each time the activity stops, which puts the torch out, and
			// is opened again in onRestart.
			camera.release();
			// Resetting the flag and tiles keeps the next flashlight tap in step with a torch that
			// is now off.
			isLightOn = false;
			flashlight1.setVisibility(View.VISIBLE);
			flashlight2.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The field still holds the released handle, so this test is true whenever a camera was
		// opened before, and a fresh handle replaces it.
		if (camera != null) {
			camera = Camera.open();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is only registered once the views were set up
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
	}

	/**
	 * Converts level and scale to a percentage: level 45 of scale 100 gives 45.0 and level 3 of
	 * scale 4 gives 75.0. A missing extra gives 50.0.
	 */
	public float getBatteryLevel(Intent batteryIntent) {
		int batteryLevel = batteryIntent.getIntExtra(
			BatteryManager.EXTRA_LEVEL, -1);
		int batteryScale = batteryIntent.getIntExtra(
			BatteryManager.EXTRA_SCALE, -1);

		if (batteryLevel == -1 || batteryScale == -1) {
			return 50.0f;
		}
		return (float) batteryLevel / (float) batteryScale * 100.0f;
	}

	public void determineChargingState() {
		// Passing a null receiver reads the sticky ACTION_BATTERY_CHANGED intent without
		// registering anything.
		Intent intent = registerReceiver(null, new IntentFilter(
			Intent.ACTION_BATTERY_CHANGED));
		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// The status extra counts as charging only when it equals BATTERY_STATUS_CHARGING; -1 from
		// a missing extra gives false.
		boolean isCharging = chargePlug == BatteryManager.BATTERY_STATUS_CHARGING;
		chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	}

	private class BatteryMonitor implements Runnable {
		@SuppressLint("WrongThread")
		@Override
		public void run() {
			// Runs on its own thread; the receiver is stored in the field so onDestroy can
			// unregister it.
			batteryReceiver = new BatteryReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_LOW);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_BATTERY_OKAY);
			// registerReceiver returns the current sticky battery intent, which supplies the
			// starting level.
			Intent intent = registerReceiver(batteryReceiver, filter);
			batteryLevel = getBatteryLevel(intent);
		}
	}

	private class BatteryReceiver extends BroadcastReceiver {

		@SuppressLint("SetTextI18n")
		@Override
		public void onReceive(Context c, Intent intent) {
			// The filter admits only these three actions, so this check matches every broadcast
			// the receiver gets.
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_LOW)
				|| intent.getAction().equalsIgnoreCase(
				Intent.ACTION_BATTERY_CHANGED)
				|| intent.getAction().equalsIgnoreCase(
				Intent.ACTION_BATTERY_OKAY)) {
				// Shows the raw level extra, 0 if absent, without dividing by the scale as
				// getBatteryLevel does.
				int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				battery.setText("Battery " + currentLevel + "%");
			}
		}

	}

	public class PowerUtil {
		/**
		 * True only for AC or USB power; any other plug source, or -1 when the extra is missing,
		 * gives false.
		 */
		public boolean isConnected(Context c) {
			Intent i = c.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
			int plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			return plugged == BatteryManager.BATTERY_PLUGGED_AC
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB;
		}
	}
}
