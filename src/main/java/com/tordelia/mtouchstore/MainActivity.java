/*
 * The app's start. Shows the store's web pages, fetches the phone model's tag settings, binds
 * BluetoothLeBindService and starts its scan, answers the service's callbacks with the login
 * state, the page shown and the terminal fields from its preferences, and shows the user the
 * results that the service broadcasts.
 */
package com.tordelia.mtouchstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.Toast;

import com.tordelia.mtouchstore.Bluetooth.BluetoothLeBindService;
import com.tordelia.mtouchstore.Lib.Common;
import com.tordelia.mtouchstore.Lib.RequestApi;

/**
 * Holds the WebView, the preferences and the service binding; the callbacks answer the service
 * from the latter two.
 */
public class MainActivity extends Activity {

    /**
     * Holds the login flag, store index, terminal number and terminal type that the callbacks pass
     * on to the service.
     */
    private SharedPreferences prefs;
    private WebView webView;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onDestroy checks it
     * before stopping the service.
     */
    private IRemoteService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service reads this same file.
        prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Common.H_MAIN_PAGE);

        // Runtime permission requests exist from API 23; on earlier versions the permission is
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Common.PERMISSION_REQUEST);
        }

        // RequestApi writes the answer into Common's tag settings.
        Bundle args = new Bundle();
        args.putString("method", "POST");
        // The phone's model name ends the path, so the server answers with the settings for this
        // model, for example "/android-rssi/SM-N900S".
        args.putString("url", Common.USER_APP_PROTOCOL + Common.API_DEFAULT_URL + "/android-rssi/" + Build.MODEL);
        new RequestApi(args).execute();

        // Receives the result broadcasts from the service; onDestroy unregisters it.
        registerReceiver(mReceiver, new IntentFilter(Common.MTOUCH_BLUETOOTH_INTENT));
        bindService(new Intent(this, BluetoothLeBindService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        try {
            // The service may not have connected yet, leaving mService null.
            if (mService != null) {
                // Unregistering before stop keeps the service from calling back into an activity
                // that is being destroyed.
                mService.unregisterCallback(mCallback);
                mService.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Releases the BIND_AUTO_CREATE binding, letting the system destroy the service once no
        // client is bound.
        unbindService(mConnection);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IRemoteService.Stub.asInterface(service);
            try {
                // The callback is registered before init and start, so a tag found by the first
                // scan can already reach getInfoForTag.
                mService.registerCallback(mCallback);
                mService.init();
                mService.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
        @Override
        public void getInfoForTag() {
            // The page's address is read on the UI thread, where the WebView lives.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Defaults to not logged in when the key is absent.
                        mService.setLoginFlag(prefs.getBoolean(Common.MTOUCH_IS_LOGIN, false));
                        mService.setWebUrl(webView.getUrl());
                        // checkData comes last because it reads the login flag and URL set just
                        // above.
                        mService.checkData();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void getTerminalInfo() throws RemoteException {
            // requestTerminalApi reads the fields these setters fill, so all of them must come
            // first; missing preferences give store index 0, terminal number 0 and type "P".
            mService.setMethod("POST");
            mService.setUrl(Common.USER_APP_PROTOCOL + Common.API_DEFAULT_URL + "/terminal");
            mService.setStoreIdx(prefs.getInt(Common.MTOUCH_STORE_IDX, 0));
            mService.setTerminalNumber(prefs.getInt(Common.MTOUCH_TERMINAL_NUMBER, 0));
            mService.setTerminalType(prefs.getString(Common.MTOUCH_TERMINAL_TYPE, "P"));
            mService.requestTerminalApi();
        }
    };

    /** Shows the result that the service sent: finish, already_reg_device, no_exist_device or fail_add_device. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
        }
    };
}
