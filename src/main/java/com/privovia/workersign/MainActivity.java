/*
 * Hosts the sign-in fragment as the whole screen, asks for location permission on start, and
 * offers app updates. Location starts only after the fine-location grant arrives in
 * onRequestPermissionsResult, which calls SignFra.initBaiduLocation. Updata shows a two-button
 * prompt, and confirming hands the file URL to the system DownloadManager.
 */
package com.privovia.workersign;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.privovia.workersign.base.BaseActivity;
import com.privovia.workersign.fragment.SignFra;

public class MainActivity extends BaseActivity {

    private static final int REQUEST_LOCATION = 1;

    public static BDLocation locationcheck;// 最近一次定位结果，未定位时为null

    public String apkUrlO = "";

    private SignFra signFra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signFra = new SignFra();
        // Replacing the root content view puts the fragment in place of any layout, so this
        // activity needs no layout file of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, signFra).commit();
        requestLocationPermission();
    }

    @TargetApi(23)
    private void requestLocationPermission() {
        // Below API 23 location permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is fine location, the first entry of the request
        // array.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Runs only when the user grants in this session. A permission granted earlier
            // produces no callback here.
            signFra.initBaiduLocation();
        }
    }

    /**
     * 提示更新，确认后交给系统下载
     */
    public void Updata(final String fileUrl, String describe) {
        // The negative button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(describe)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        // The request names only the URL. The download runs in the system service
                        // and outlives this activity.
                        downloadManager.enqueue(new DownloadManager.Request(Uri.parse(fileUrl)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
