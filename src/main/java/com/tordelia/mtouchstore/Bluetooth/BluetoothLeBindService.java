/*
 * Runs a bound service that scans for BLE advertisements and decides that a device was tagged once
 * its recent signal strengths are high enough. It then stops scanning and notifies the bound
 * client through IRemoteServiceCallback. A match means the parsed record data equals a fixed
 * value. Clients drive everything through the single IRemoteService binder: initialize, start and
 * stop scanning, register the callback, and set the login flag, web URL and API parameters later
 * read by requestTerminalApi and checkData. On SDK 21+ without Common.old_model it uses
 * BluetoothLeScanner; otherwise it uses the adapter's older startLeScan. After a tag, scanning
 * resumes after SCAN_PERIOD only while the app is in front on the add-device page.
 */
package com.tordelia.mtouchstore.Bluetooth;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import com.tordelia.mtouchstore.IRemoteService;
import com.tordelia.mtouchstore.IRemoteServiceCallback;
import com.tordelia.mtouchstore.Lib.Common;
import com.tordelia.mtouchstore.Lib.RequestApi;
import com.tordelia.mtouchstore.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLeBindService extends Service {

	private static final String TAG = BluetoothLeBindService.class.getSimpleName();

	/** beacon advertising data to match **/
	private static final String KONG_PCB_DATA = "0E160A180200";

	/** Delay before scanning again after a tag. */
	private static final long SCAN_PERIOD = 3500;

	private static final int STATE_STOP = 0;
	private static final int STATE_SCANNING = 1;
	/**
	 * The start paths start a scan only while this is STATE_STOP, so repeated start calls do not
	 * stack scans. It is reset by stopScanning and can be overwritten by clients through
	 * setScanningState.
	 */
	private int mScanningState = STATE_STOP;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private BluetoothLeScanner mLEScanner;
	private ScanSettings btSettings;
	private List<ScanFilter> filters;
	private ScanCallback mScanCallback;


	private Handler btHandler;
	private Handler delayedHandler;

	/**
	 * Maps a device address to a two-slot array holding the latest RSSI in index 0 and the one
	 * before it in index 1.
	 */
	private Map<String, int[]> bleDeviceMap;
	/**
	 * Holds the outcome of the most recent threshold check across calls to scanDevice.
	 */
	private boolean tagFlag = false;

	// other
	private SharedPreferences prefs;

    private Boolean loginFlag = false;
    private String webUrl = "";

	// Api request
	private String method = "";
	private String url = "";
	private String addr = "";
	private int storeIdx = 0;
	private int terminalNumber = 0;
	private String terminalType = "P";
    /**
     * When false, the next post-tag timer skips restarting the scan once, then sets this back to
     * true.
     */
    private Boolean reScan = true;

	/*****************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();
        // wait_tag_flag is cleared at creation so that a true value left behind by an earlier run
        // cannot block every tag.
        prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Common.MTOUCH_WAIT_TAG_FLAG, false);
        editor.commit();

		Log.d(TAG, "MODEL : " + Build.MODEL.toLowerCase());

		// Both handlers post to the looper of the thread running onCreate, which for a service is
		// the main thread.
		btHandler = new Handler();
		delayedHandler = new Handler();

        bleDeviceMap = new HashMap<String, int[]>();
	}


	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		stopScanning();
		btHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder, so they share one callback slot and one set of API
		// fields.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}


	/** === initialize() 블루투스 서비스 상태 확인 START */
	public boolean initialize() {

		// 블루투스 서비스 기능이 있는지 확인
		if (mBluetoothManager == null) {
			// The manager is fetched lazily and kept, so later calls skip this lookup.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		// ready stays false when there is no adapter, so that case returns false.
		boolean ready = false;

		// 블루투스 기기가 있는지 확인
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter != null) {
			// SDK 21 이상부터 블루투스 스캐너 확인
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model) {
				// The scanner can be null, for example while Bluetooth is off, and then
				// initialization reports failure.
				mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
				if (mLEScanner == null) {
					return false;
				} else {
					ready = true;
				}
			} else {
				ready = true;
			}
		}

		return ready;
	}/** === initialize() END */

	/*
	 * Lollipop 이상부터 ScanCallback 사용 SDK 21 ver
	 * */
	private ScanCallback makeCallback() {
		return new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult scanResult) {
				BluetoothDevice btDevice = scanResult.getDevice();

				// Only advertisements whose parsed record equals KONG_PCB_DATA reach scanDevice;
				// all others are ignored.
				String serviceData = BluetoothUuid.parseFromBytesForKong(scanResult.getScanRecord().getBytes());
				if(serviceData.equals(KONG_PCB_DATA)) {
					scanDevice(btDevice, scanResult.getRssi());
				}

			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				// With the default report delay of zero, results arrive through onScanResult, and
				// batched results are not acted on.
			}

			@Override
			public void onScanFailed(int errorCode) {
			}
		};
	}

	/*
	 * 블루투스 스캔 시작
	 * */
	public void startScanning() {
		// Because && binds tighter than ||, this reads (A || B) && (C || D) || initialize().
		// initialize() runs only when the current fields do not already look usable, and scanning
		// then starts only if it succeeds.
		if((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model)
				&& (mLEScanner != null && mBluetoothAdapter.isEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Common.old_model)
				|| initialize()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model && mScanningState == STATE_STOP) {
				// A new callback is made for each start and kept in mScanCallback, because
				// stopScan must receive the same instance that startScan got.
				mScanCallback = makeCallback();
				btSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				// The empty filter list delivers every advertisement; matching happens in the
				// callback instead.
				filters = new ArrayList<>();
				mScanningState = STATE_SCANNING;
				mLEScanner.startScan(filters, btSettings, mScanCallback);
			} else {
				// SDK 21 미만 또는 old_model용 LE Scan Start/Stop
				if (mScanningState == STATE_STOP) {
					mScanningState = STATE_SCANNING;
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				}
			}
		} // if
	}

	/*
	 * 블루투스 스캔 정지
	 * */
	public void stopScanning() {
		if((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model)
				&& (mLEScanner != null && mBluetoothAdapter.isEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Common.old_model)) {
			// The state is set to STOP only when this guard passes; otherwise it keeps its current
			// value.
			mScanningState = STATE_STOP;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model && mScanCallback != null) {
				mLEScanner.stopScan(mScanCallback);
			} else {
				// SDK 21 미만 또는 old_model용 LE Scan Start/Stop
				if (mLeScanCallback != null) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}
		}
	}

	/*
	 * 블루투스 태그 처리
	 * */
	private void tag(BluetoothDevice device, int rssi) {
		// Scanning stops first so that no further results arrive while the client handles this
		// tag.
		this.stopScanning();

		// The address is kept for requestTerminalApi, which sends it as bluetoothId.
		addr = device.getAddress();

		try {
			if (mBinder.getCallback() != null) {
				// The one-way callback returns at once, so the rescan timer below is scheduled
				// without waiting for the client.
				mBinder.getCallback().getInfoForTag();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// 3500ms 이후 다시 스캔
		btHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                ActivityManager am = (ActivityManager) BluetoothLeBindService.this.getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks(1) lists the foreground task first, and its top activity tells
                // whether this app is in front.
                ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);
                ComponentName componentInfo = taskInfo.topActivity;

                Log.d(TAG, "reScan : " + String.valueOf(reScan));
				// The scan restarts only when all of these hold: Bluetooth is on, the screen is
				// interactive, this package is in front, the URL contains "?page=adddevice", and
				// reScan allows it.
				if(mBluetoothAdapter.isEnabled() && isScreenOn() && componentInfo.getPackageName().equalsIgnoreCase("com.tordelia.mtouchstore") && webUrl.contains("?page=adddevice") && reScan) {
					startScanning();
				}

                if(!reScan) {
                    reScan = true;
                }
			}
		}, SCAN_PERIOD);

	}
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive is used from API 20 onward; older devices fall back to isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }

	public class LocalBinder extends Binder {
		public BluetoothLeBindService getService() {
			return BluetoothLeBindService.this;
		}
	}

	/** === Bluetooth LE Scan START Lollipop 미만용 LeScanCallback */
	/*
	 * 스캔 결과 받는 부분
	 * */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// The legacy path applies the same record match as the scanner path before handing off
			// to scanDevice.
			String serviceData = BluetoothUuid.parseFromBytesForKong(scanRecord);
			if(serviceData.equals(KONG_PCB_DATA)) {
				scanDevice(device, rssi);
			}
		}
	};/** === Bluetooth LE Scan END */

	/*
	 * 태그기능이므로 최근 두 번의 rssi 값이 모두 특정 threshold 보다 커야 함
	 * */
	private void scanDevice(BluetoothDevice device, int rssi) {
		Log.d(TAG, "device : " + device);

		// A first sighting only stores its RSSI and clears tagFlag, so one reading never tags.
		if (bleDeviceMap.containsKey(device.getAddress())) {
			int[] rssiArr = bleDeviceMap.get(device.getAddress());
			if (rssiArr.length > 0) {
				// Shifts the previous reading into slot 1 before storing the new one in slot 0.
				rssiArr[1] = rssiArr[0];
			}
			rssiArr[0] = rssi;
			// Both readings must pass. For stored [-52] and a new -48, the array becomes [-48,
			// -52]; slot 0 is tested as -45 after its +3 bonus and slot 1 as -52, and each must
			// exceed Common.modelRSSI.
			for (int i = 0; i < rssiArr.length; i++) {
				int rss = 0;
				if (i == 0) {
					rss = rssiArr[i] + 3;
				} else {
					rss = rssiArr[i];
				}
				// On a device reporting Build.DEVICE "c1lgt", a value above -39 also passes.
				if(rss > Common.modelRSSI || (Build.DEVICE.equals("c1lgt") && rss > -39)) {
					tagFlag = true;
				} else {
					tagFlag = false;
					break;
				}
			}

			bleDeviceMap.put(device.getAddress(), rssiArr);
		} else {
			int[] rssiArr = new int[2];
			rssiArr[0] = rssi;
			bleDeviceMap.put(device.getAddress(), rssiArr);
			tagFlag = false;
		}

		// 태그로 결정
		if(tagFlag && !prefs.getBoolean(Common.MTOUCH_WAIT_TAG_FLAG, false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(Common.MTOUCH_WAIT_TAG_FLAG, true);
			editor.commit();
			delayedHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(Common.MTOUCH_WAIT_TAG_FLAG, false);
					editor.commit();
				}
			}, Common.MTOUCH_WAIT_TAG_TIME);

			// The flag is cleared so the next check starts fresh rather than carrying this tag's
			// result.
			tagFlag = false;
			tag(device, rssi);
		}
	}

	/** === IRemoteService START */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		// There is one callback slot: registering replaces it, and unregistering clears it
		// whatever argument is passed.
		private IRemoteServiceCallback callback;

        @Override
        public void init() {
            initialize();
        }

		@Override
		public void start() {
			startScanning();
		}

		@Override
		public void stop() {
			stopScanning();
		}

		@Override
		public void setScanningState(int state) {
			// Lets a client force the state, for example back to STATE_STOP so that a later
			// start() scans again.
			mScanningState = state;
		}

		@Override
		public IRemoteServiceCallback getCallback() {
			return callback;
		}

		@Override
		public void registerCallback(IRemoteServiceCallback cb) {
			callback = cb;
		}

		@Override
		public void unregisterCallback(IRemoteServiceCallback cb) {
			callback = null;
		}


        @Override
        public void setLoginFlag(boolean lf) {
            loginFlag = lf;
        }

        @Override
        public void setWebUrl(String wu) {
            webUrl = wu;
        }


		@Override
		public void setMethod(String m) {
			method = m;
		}

		@Override
		public void setUrl(String u) {
			url = u;
		}

		@Override
		public void setStoreIdx(int si) {
			storeIdx = si;
		}

		@Override
		public void setTerminalNumber(int tn) {
			terminalNumber = tn;
		}

		@Override
		public void setTerminalType(String tt) {
			terminalType = tt;
		}

        @Override
        public void setReScan(boolean r) {
            reScan = r;
        }

		@Override
		public void requestTerminalApi() {
			Bundle args = new Bundle();
			try {
				Log.d(TAG, "requestTerminalApi method : " + method);
				Log.d(TAG, "requestTerminalApi url : " + url);
				Log.d(TAG, "requestTerminalApi storeIdx : " + storeIdx);
				Log.d(TAG, "requestTerminalApi terminalNumber : " + terminalNumber);
				Log.d(TAG, "requestTerminalApi terminalType : " + terminalType);
				args.putString("method", method);
				args.putString("url", url);
				args.putInt("storeIdx", storeIdx);
				args.putString("bluetoothId", addr);
				args.putInt("terminalNumber", terminalNumber);
				args.putString("terminalType", terminalType);
				args.putInt("authed", 1);
				RequestApi requestApi = new RequestApi(args);
				// get() blocks this binder thread until the request task finishes.
				RequestApi.ResponseJson responseJson = (RequestApi.ResponseJson) requestApi.execute().get();
				// A response that is not a success and whose msg equals "not authenticated" is
				// dropped without any UI update; every other non-null response goes to one of the
				// branches below.
				if(responseJson != null && (responseJson.result || responseJson.msg == null || ( responseJson.msg != null && !responseJson.msg.equals("not authenticated")))) {
					// Error code 21 is the only failure that passes args along to the main
					// activity.
					if(!responseJson.result && responseJson.error_code == 21) {
						Common.updateMainActivity(getApplicationContext(), "already_reg_device", args);
					} else if(!responseJson.result && responseJson.error_code == 22) {
						Common.updateMainActivity(getApplicationContext(), "no_exist_device", null);
					} else if(!responseJson.result){
						Common.updateMainActivity(getApplicationContext(), "fail_add_device", null);
					} else if(responseJson.result) {
						// For terminal type "T", a success suppresses the next automatic rescan.
						if(terminalType.equals("T")) {
                            reScan = false;
                        }
						Common.updateMainActivity(getApplicationContext(), "finish", args);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

        @Override
        public void checkData() {
            try {
                Log.d(TAG, "webUrl : " + webUrl);
                Log.d(TAG, "loginFlag : " + String.valueOf(loginFlag));
                // The check here is for "page=adddevice" without the "?" that the rescan check
                // requires. When it passes, the device vibrates for 1000 ms and then asks the
                // client for terminal info.
                if(loginFlag && webUrl.contains("page=adddevice")) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(1000);
                    if (callback != null) {
                        callback.getTerminalInfo();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    };
    /** === IRemoteService END */
}
