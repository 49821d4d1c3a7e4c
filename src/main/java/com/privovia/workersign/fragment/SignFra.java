/*
 * Finds the device's location, asks the server for nearby projects, lets the user pick one and
 * then opens the liveness screen with that project. Control runs in this order: initBaiduLocation,
 * the location callback, queryScopeProject on a background task, showContractorList, preToNext,
 * and then either startLivenessActivity straight away or after onRequestPermissionsResult. The
 * callback, the list dialog and the intent builder share state through proList, projectId,
 * projectName, projectCoordinate and the last coordinates. Each finished project search also
 * starts a version check, which hands an available update to MainActivity.
 */
package com.privovia.workersign.fragment;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.privovia.workersign.MainActivity;
import com.privovia.workersign.R;
import com.privovia.workersign.activity.sign.NoProjectActivity;
import com.privovia.workersign.activity.silent.SilentLivenessActivity;
import com.privovia.workersign.base.BaseFragment;
import com.privovia.workersign.domain.ProjectInfo;
import com.privovia.workersign.global.ConfigureContants;
import com.privovia.workersign.global.GlobalContants;
import com.privovia.workersign.utils.AppUtils;
import com.privovia.workersign.utils.JsonUtils;
import com.privovia.workersign.utils.NetUtils;
import com.privovia.workersign.utils.WebUtil;
import com.privovia.workersign.utils.baiduUtils.LocationUtil;
import com.privovia.workersign.view.MyLoadingDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignFra extends BaseFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the layout is inflated and its click listener bound only
     * once per fragment instance.
     */
    private View rootView;

    private String projectName;
    /**
     * Refilled by each project search; its indexes match the picker's items, and the whole list
     * goes to the next screen.
     */
    private List<ProjectInfo> proList;// 工程集合定位附近

    private TextView tv_changepro;

    private LocationUtil locationUtils;

    /**
     * Decimal strings from the last non-null location fix, passed on as intent extras.
     */
    private String baiduLongitude, baiduLatitude; // 经度，纬度

    /**
     * Set only when the user picks an item in the project dialog.
     */
    private String projectId, projectCoordinate;
    private Intent updataService;
    private String apkUrlO="";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_sign, null);
            initView(rootView);
        }

        // A view can have only one parent, so the cached view must be detached before it is
        // returned again, or adding it back would throw IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Runs on every view creation, so each time the view is recreated a new location request
        // and nearby-project search start.
        initBaiduLocation();

        return rootView;
    }

    public static boolean isneedsearchprojct = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        System.out.println("主页可见" + isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location updates so the callback cannot start a search after the fragment is gone.
        if (locationUtils != null) {
            locationUtils.stopMonitor();
        }
    }

    /**
     * 绑定组件
     */
    private void initView(View view) {
        mTrackConfig = 1114624;

        // Created once with the view; later searches clear and refill this same instance.
        proList = new ArrayList<ProjectInfo>();

        tv_changepro = (TextView) view.findViewById(R.id.tv_changepro);
        tv_changepro.setOnClickListener(this);//工程切换

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_changepro:
                // The new location request starts either way; the toast depends only on
                // MainActivity.locationcheck being null.
                initBaiduLocation();

                if (MainActivity.locationcheck == null) {
                    showToastMsgShort("权限未开启或定位失败");
                }

                break;
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * 百度定位
     */
    public void initBaiduLocation() {
        //开始监听
        if (locationUtils != null) {
            // Stops the old monitor before replacing it, so two monitors cannot each deliver a fix
            // and start duplicate searches.
            locationUtils.stopMonitor();
        }
        locationUtils = new LocationUtil(getActivity());

        locationUtils.setmBaiduLocationCallBack(new LocationUtil.BaiduLocationCallBack() {
            @Override
            public void doBaiduLocation(BDLocation location) {
                // A null fix is ignored and the monitor keeps running, waiting for a usable one.
                if (location == null) {
                    return;
                }

                // Concatenating with "" turns the double into its decimal text, e.g. 116.4 becomes
                // "116.4".
                baiduLongitude = location.getLongitude() + "";
                baiduLatitude = location.getLatitude() + "";

                // 搜索附近项目
                queryScopeProject(location.getLongitude(), location.getLatitude());

                // Stopping after the first usable fix means one fix leads to one search request.
                locationUtils.stopMonitor();
            }

        });

        locationUtils.startMonitor();

    }


    /**
     * 搜索附近项目
     */
    private void queryScopeProject(final double baiduLongitude, final double baiduLatitude) {
        // The loading dialog is shown on the UI thread, the request runs off it, and the parsing
        // and dialogs run back on the UI thread.
        new AsyncTask<Void, Void, String>() {
            private MyLoadingDialog mDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mDialog = new MyLoadingDialog(getActivity());
                mDialog.setTitle("请稍等");
                mDialog.setMessage("搜索工程");
                mDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                Map<String, String> bodyParams = new HashMap<String, String>();
                bodyParams.put("baiduLongitude", baiduLongitude + "");
                bodyParams.put("baiduLatitude", baiduLatitude + "");

                try {
                    return WebUtil.doGet(GlobalContants.QUERY_SCOPE_PROJECT, bodyParams);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NetworkErrorException e) {
                    e.printStackTrace();
                }

                // Any of the three caught failures returns null, which onPostExecute reports as a
                // network error.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                System.out.println("工程" + result);
                // The fragment may be detached by the time the request returns; getActivity is
                // then null, so no UI work is done.
                if (getActivity() == null) {
                    return;
                }

                mDialog.dismiss();
                // The version check starts after every search, whatever the search returned.
                CheckVersion();//检查版本

                // Cleared before parsing, so a failed or error response leaves no projects from an
                // earlier search.
                proList.clear();

                if (result == null) {
                    Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String respCode = jsonObject.getString("respCode");
                        JSONObject entryObj = jsonObject.getJSONObject("entry");

                        // Code "1" turns each element of entry.result into one ProjectInfo in
                        // array order, keeping list index equal to picker index.
                        if ("1".equals(respCode)) {
                            JSONArray ja = entryObj.getJSONArray("result");
                            int len = ja.length();
                            for (int ii = 0; ii < len; ii++) {
                                JSONObject object = ja.getJSONObject(ii);

                                ProjectInfo info = new ProjectInfo();
                                info.setProjectName(JsonUtils.getJsonValue(object, "projectName", null));
                                info.setProjectId(JsonUtils.getJsonValue(object, "projectId", null));
                                info.setProjectCoordinate(JsonUtils.getJsonValue(object, "projectCoordinate", null));

                                proList.add(info);
                            }
                            showContractorList();
                        } else if ("2000".equals(respCode)) {
                            startActivity(new Intent(getActivity(), NoProjectActivity.class));
                            getActivity().finish();

                        } else {
                            Toast.makeText(getActivity(), entryObj.getString("respMsg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A response missing respCode or entry ends here with only a log, leaving
                        // the list empty and showing no dialog.
                        e.printStackTrace();
                    }
                }
            }
        }.execute();


    }

    private void showContractorList() {
        // Covers a "1" response with an empty result array: a toast is shown instead of an empty
        // picker.
        if (proList.size() == 0) {

            showToastMsgShort("该范围内没有您的工程");
        } else {
            // Names array parallel to proList, so the clicked index whichbut selects the same
            // project in both.
            final String[] proNameArray = new String[proList.size()];
            for (int ii = 0, len = proList.size(); ii < len; ii++) {
                proNameArray[ii] = proList.get(ii).getProjectName();
            }

            new AlertDialog.Builder(getActivity())
                    .setItems(proNameArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichbut) {
                            projectId = proList.get(whichbut).getProjectId();
                            projectCoordinate = proList.get(whichbut).getProjectCoordinate();
                            projectName = proNameArray[whichbut];

                            preToNext();
                        }
                    }).show();
        }
    }

    /**
     * 准备跳转到下一页面
     */
    @TargetApi(23)
    private void preToNext() {
        // Runtime permission checks exist from API 23; on older systems the permissions come with
        // the install, so it goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = null;
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (permissions == null) {
                    permissions = new ArrayList<String>();
                }
                permissions.add(Manifest.permission.CAMERA);
            }
            // Still null only when both storage and camera are already granted.
            if (permissions == null) {
                startLivenessActivity();
            } else {
                String[] permissionArray = new String[permissions.size()];
                permissions.toArray(permissionArray);
                // Request code 0 is the one onRequestPermissionsResult checks for.
                requestPermissions(permissionArray, 0);
            }
        } else {
            startLivenessActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (0 == requestCode) {
            // Starts false for an empty result array, as when the request is cancelled, then ANDs
            // each result, so a single denial shows the error.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted &= PackageManager.PERMISSION_GRANTED == grantResult;
            }
            if (granted) {
                startLivenessActivity();
            } else {
                showToastMsgShort(R.string.txt_error_permission);
            }
        }
    }


    /**
     * 开始活体跳转
     */
    private void startLivenessActivity() {
        // Sends the chosen project, the whole nearby list and the last fix; the Serializable cast
        // works because proList is an ArrayList.
        Intent intent = new Intent(getActivity(), SilentLivenessActivity.class);

        intent.putExtra("projectId", projectId);
        intent.putExtra("projectName", projectName);
        intent.putExtra("proList", (Serializable) proList);
        intent.putExtra("projectCoordinate", projectCoordinate);
        intent.putExtra("baiduLongitude", baiduLongitude);
        intent.putExtra("baiduLatitude", baiduLatitude);
        getActivity().startActivity(intent);
        // Finishes the host so going back does not return to the project search.
        getActivity().finish();
    }

    /**
     * 版本更新
     */

    private void CheckVersion() {
        // No request is made without a connection; only the toast is shown.
        if (!NetUtils.isConnection(getActivity())) {
            showToastMsgShort("您还没有联网");
            return;
        }

        new AsyncTask<Void, Void, String>() {
            // Read when the task is constructed on the UI thread, before execute moves work off
            // it.
            String version = AppUtils.getVersionName(getActivity());

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sourcetype", ConfigureContants.VERSION_CHECK_SOURCE_TYPE);
                    params.put("versionParam", version);

                    // Any exception gives null, which onPostExecute reports as a failed version
                    // check.
                    return WebUtil.doPost(GlobalContants.VERSION_CHECK, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (getActivity() == null) {
                    return;
                }
                if (result == null) {
                    showToastMsgShort("版本检查失败");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String respCode = jsonObject.getString("respCode");
                        JSONObject entryObj = jsonObject.getJSONObject("entry");
                        // Read before the code is checked, so a reply without respMsg throws even
                        // for "90001" or "90002" and is only logged.
                        String respMsg = entryObj.getString("respMsg");

                        // "90001" does nothing; "90002" stores the download URL on MainActivity
                        // and hands the update to it; any other code shows respMsg.
                        if (!respCode.equals("90001")) {
                            if (respCode.equals("90002")) {
                                JSONObject versionObj = entryObj.getJSONObject("version");

                                String fileUrl = versionObj.getString("updateFileUrl");
                                ((MainActivity) getActivity()).apkUrlO = fileUrl;

                                String describe = versionObj.getString("describe");

                                Updata(fileUrl, describe);
                            } else {

                                showToastMsgShort(respMsg);
                            }

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.execute();
    }

    /**
     * Assumes the host activity is MainActivity; any other host would throw ClassCastException.
     */
    private void Updata(String fileUrl, String describe) {
        ((MainActivity) getActivity()).Updata(fileUrl, describe);
    }

    private int mTrackConfig = 0;
    private static int REQUESTPERMISSION = 110;
}
