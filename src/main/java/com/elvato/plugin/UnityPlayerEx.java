/*
 * Extends the Unity activity to handle two picker results: a companion Bluetooth device from the
 * chooser, and a folder from the document tree picker. It also tracks whether the activity is
 * paused in a static flag. Any result that is not RESULT_OK is ignored after the superclass sees
 * it.
 */
package com.elvato.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerEx extends UnityPlayerActivity{
    private static final String TAG = "UnityPlayerEx";

    /**
     * Starts true so the app counts as paused until the first onResume.
     */
    public static boolean activityPaused = true;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult "+requestCode +" "+resultCode+" "+ data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // companion device chooser result
            case ElvaToPlugin.SELECT_DEVICE_REQUEST_CODE:
                if(data != null) {
                    // The chooser returns a BluetoothDevice for a classic association and a
                    // ScanResult for a BLE association, so both forms are unwrapped here.
                    Parcelable extra = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
                    BluetoothDevice device = null;
                    if (extra instanceof BluetoothDevice) {
                        device = (BluetoothDevice) extra;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        android.bluetooth.le.ScanResult scanResult = (android.bluetooth.le.ScanResult) extra;
                        device = scanResult.getDevice();
                        Log.d(TAG, "BLE device  " + device.getName());
                    }
                    if (device != null) {
                        // Bonding is requested before ElvaToPlugin is told about the new device.
                        device.createBond();
                        ElvaToPlugin.onCompanionDevicePaired(device);
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            // video folder chosen in the document tree picker
            case ElvaToPlugin.REQUEST_OPEN_DOC:
                // Persisting the grant keeps read and write access to the folder after the app
                // restarts. The picker intent asks for FLAG_GRANT_PERSISTABLE_URI_PERMISSION to
                // allow this.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                VideoInfo.SetVideoFolder(DocumentFile.fromTreeUri(this, data.getData()));
                // Restarts the pending download once a folder has been chosen, when ElvaToPlugin
                // has set restartDownloadTrack.
                if (ElvaToPlugin.restartDownloadTrack)
                    ElvaToPlugin.processDownload(ElvaToPlugin.trackInDowload, false);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "----------------onPause");
        activityPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "----------------onResume");
        activityPaused = false;
        // Refreshes BLE data on every resume, but only when the companion API is turned on.
        if (ElvaToPlugin.ACTIVATE_COMPANION_API)
            ElvaToPlugin.notifyBleDataSetChanged();
    }
}
