/*
 * Face sign-in: front-camera NV21 frames go to the silent liveness SDK on a single worker thread.
 * The SDK reports face state, then either an error or a passed scan with face images. The first
 * image is saved to external storage and uploaded with the project and location from the intent.
 * The server's respCode decides what happens next: show the worker for 5 s, forward to
 * NoMatchingActivity, or show a message. After every outcome except no-match, startScan
 * re-initialises the SDK for the next worker. mScanning and mFrameBusy, shared between the UI and
 * SDK threads, gate which frames reach the SDK.
 */
package com.privovia.workersign.activity.silent;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.privovia.workersign.R;
import com.privovia.workersign.activity.sign.NoMatchingActivity;
import com.privovia.workersign.base.BaseActivity;
import com.privovia.workersign.global.GlobalContants;
import com.privovia.workersign.utils.JsonUtils;
import com.privovia.workersign.utils.SDCardUtils;
import com.privovia.workersign.utils.WebApi;
import com.privovia.workersign.view.MyLoadingDialog;
import com.sensetime.senseid.sdk.liveness.silent.OnLivenessListener;
import com.sensetime.senseid.sdk.liveness.silent.SilentLivenessApi;
import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;
import com.sensetime.senseid.sdk.liveness.silent.type.BoundInfo;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 静默活体扫脸：前置摄像头的预览帧交给活体SDK，通过后上传人脸签到
 */
public class SilentLivenessActivity extends BaseActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, OnLivenessListener {

    /**
     * These key constants, the license and CONFIG are passed to SilentLivenessApi.init on every
     * startScan.
     */
    private static final String API_KEY = "workersign-api-key";
    private static final String API_SECRET = "workersign-api-secret";
    private static final String LICENSE_FILE_NAME = "liveness_silent.lic";
    private static final String CONFIG = "liveness_silent";
    /**
     * Applied with setDetectTimeout after each successful init, before start.
     */
    private static final long DETECT_TIMEOUT = 10000;

    /**
     * respCode values in the upload response; any other code shows entry.respMsg.
     */
    private static final int RESP_CODE_SIGNED = 998;// 签到成功，返回工人信息
    private static final int RESP_CODE_NO_MATCHING = 990;// 没有匹配的工人

    /**
     * Intent extras, sent with the upload and forwarded to NoMatchingActivity on a no-match
     * result.
     */
    private String projectId, projectName, projectCoordinate;
    private String baiduLongitude, baiduLatitude;

    private SurfaceView svPreview;
    private TextView tvHint;
    private Camera mCamera;
    /**
     * Camera facing, sensor orientation and frame size are set in openCamera and passed with every
     * frame to inputData.
     */
    private boolean mFrontCamera;
    private int mRotation;
    private Size mFrameSize;
    private Size mScreenSize;
    /**
     * Screen-space circle for the face. For a 1080x1920 screen it is built as (540, 960, 432): the
     * screen centre and two fifths of the width.
     */
    private BoundInfo mScanRange;

    // 所有SDK调用都在这一个线程上，通过后的联网检测也在这里
    private final ExecutorService mSdkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Frames reach the SDK only while this is true. It is set on the SDK thread after start and
     * cleared on pause, online check, error and detect end.
     */
    private volatile boolean mScanning;
    /**
     * At most one frame is queued on the executor. Frames that arrive while one is pending are
     * dropped, not buffered.
     */
    private volatile boolean mFrameBusy;
    /**
     * Used only on the main thread, to decide whether openCamera or surfaceCreated starts the
     * preview.
     */
    private boolean mSurfaceReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_silent_liveness);

        Intent intent = getIntent();
        projectId = intent.getStringExtra("projectId");
        projectName = intent.getStringExtra("projectName");
        projectCoordinate = intent.getStringExtra("projectCoordinate");
        baiduLongitude = intent.getStringExtra("baiduLongitude");
        baiduLatitude = intent.getStringExtra("baiduLatitude");
        setTitle(projectName);

        svPreview = (SurfaceView) findViewById(R.id.sv_preview);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        svPreview.getHolder().addCallback(this);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenSize = new Size(dm.widthPixels, dm.heightPixels);
        mScanRange = new BoundInfo(dm.widthPixels / 2, dm.heightPixels / 2, dm.widthPixels * 2 / 5);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera opens before the SDK is ready, but frames are ignored until the init task
        // sets mScanning.
        openCamera();
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so no new frame is queued after this point.
        mScanning = false;
        // Release is queued, not called directly, so it runs after any pending init or inputData
        // task on the same thread.
        mSdkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SilentLivenessApi.release();
            }
        });
        if (mCamera != null) {
            // The callback is removed before stopping, so no frame arrives for a camera that is
            // being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks already queued, such as the release from onPause, still run; later ones are
        // rejected.
        mSdkExecutor.shutdown();
    }

    private void openCamera() {
        // Stays 0 when no camera reports front facing.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            showToastMsgShort("无法打开相机");
            return;
        }
        mFrontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mRotation = info.orientation;
        Camera.Parameters parameters = mCamera.getParameters();
        // Matches the PixelFormat.NV21 that onPreviewFrame declares to the SDK.
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        Camera.Size previewSize = parameters.getPreviewSize();
        // Read after setParameters, so it is the size the camera will actually deliver.
        mFrameSize = new Size(previewSize.width, previewSize.height);
        mCamera.setPreviewCallback(this);
        // When resuming, the surface may already exist and surfaceCreated will not fire again, so
        // the preview starts here. On a first start the surface is not ready yet, and
        // surfaceCreated starts the preview instead.
        if (mSurfaceReady) {
            startPreview(svPreview.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            // On failure the preview stays stopped and no frames arrive, so the scan never
            // progresses.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is not stopped here; onPause releases the camera.
        mSurfaceReady = false;
    }

    /**
     * 初始化SDK（授权文件从assets读取）并开始检测；初始化失败时在屏幕上提示
     */
    private void startScan() {
        // Read on the calling thread before queuing. On an IOException the license is the empty
        // string, and the result of init decides the outcome.
        final String license = readLicense();
        mSdkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This activity is the listener, so SDK callbacks arrive on the executor thread
                // and must post UI work to the main thread.
                final ResultCode resultCode = SilentLivenessApi.init(SilentLivenessActivity.this, API_KEY, API_SECRET,
                        license, CONFIG, SilentLivenessActivity.this);
                if (resultCode == ResultCode.OK) {
                    SilentLivenessApi.setDetectTimeout(DETECT_TIMEOUT);
                    SilentLivenessApi.start();
                    // Set only after start(), so no frame is handed in before the SDK is running.
                    mScanning = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a failed init nothing retries; the hint stays until the activity
                        // resumes again.
                        tvHint.setText(resultCode == ResultCode.OK ? "请将人脸放入框内" : "活体检测初始化失败：" + resultCode);
                    }
                });
            }
        });
    }

    private String readLicense() {
        try {
            return new String(WebApi.getBytes(getAssets().open(LICENSE_FILE_NAME)), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Drops the frame when scanning is off or the previous frame is still in the SDK.
        if (!mScanning || mFrameBusy) {
            return;
        }
        mFrameBusy = true;
        // The view size is read here on the main thread, then captured for the SDK task.
        final Size previewSize = new Size(svPreview.getWidth(), svPreview.getHeight());
        mSdkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SilentLivenessApi.inputData(data, PixelFormat.NV21, mFrameSize, previewSize, mScreenSize,
                        mFrontCamera, mRotation, mScanRange);
                // Cleared only after inputData returns, which keeps one frame at a time in flight.
                mFrameBusy = false;
            }
        });
    }

    @Override
    public void onStatusUpdate(final FaceState faceState, final FaceDistance faceDistance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Face state is checked before distance, so a MISSED frame, which has a null
                // distance, shows "no face" without reading distance.
                if (faceState == FaceState.MISSED) {
                    tvHint.setText("未检测到人脸");
                } else if (faceState == FaceState.OUT_OF_BOUND) {
                    tvHint.setText("请将人脸移入框内");
                } else if (faceDistance == FaceDistance.CLOSE) {
                    tvHint.setText("请离远一点");
                } else if (faceDistance == FaceDistance.FAR) {
                    tvHint.setText("请靠近一点");
                } else {
                    tvHint.setText("请保持不动");
                }
            }
        });
    }

    @Override
    public void onOnlineCheckBegin() {
        // Stops feeding frames while the cloud check runs; the scan ends in onDetectOver or
        // onError.
        mScanning = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvHint.setText("正在检测，请稍候");
            }
        });
    }

    @Override
    public void onError(final ResultCode resultCode) {
        mScanning = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastMsgShort("检测失败：" + resultCode);
                // Recovers by running the whole init and start again on the SDK thread.
                startScan();
            }
        });
    }

    @Override
    public void onDetectOver(ResultCode resultCode, String protobufId, final List imageData, Rect faceRect) {
        mScanning = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String photoPath = savePhoto((byte[]) imageData.get(0));
                if (photoPath == null) {
                    showToastMsgShort("文件保存路径无法访问");
                    // A failed save skips the upload and starts a new scan.
                    startScan();
                } else {
                    upDataSignPhoto(photoPath);
                }
            }
        });
    }

    /**
     * Returns the written file path, or null when the folder cannot be created or the write fails.
     * With a timestamp of 1234 the path is <sd>/autoupdate/1234signphoto.jpg.
     */
    private String savePhoto(byte[] image) {
        String fileDir = SDCardUtils.getSDCardPath() + "/autoupdate/";
        if (!SDCardUtils.isFolderExists(fileDir)) {
            return null;
        }
        String photoPath = fileDir + System.currentTimeMillis() + "signphoto.jpg";
        // try-with-resources closes the stream on success and on failure.
        try (FileOutputStream out = new FileOutputStream(photoPath)) {
            out.write(image);
            return photoPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 上传人脸照片签到
     */
    private void upDataSignPhoto(final String photoPath) {
        // The loading dialog is created and shown on the main thread before the background post,
        // and dismissed when the result arrives.
        new AsyncTask<Void, Void, String>() {
            private MyLoadingDialog mDialog;

            @Override
            protected void onPreExecute() {
                mDialog = new MyLoadingDialog(SilentLivenessActivity.this);
                mDialog.setTitle("请稍等");
                mDialog.setMessage("正在签到");
                mDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                Map<String, String> paramsText = new HashMap<String, String>();
                Map<String, String> paramsPic = new HashMap<String, String>();
                paramsPic.put("idImage", photoPath);
                paramsText.put("projectId", projectId);
                paramsText.put("longitude", baiduLongitude);
                paramsText.put("latitude", baiduLatitude);
                paramsText.put("projectCoordinate", projectCoordinate);
                try {
                    // The photo is sent under the field idImage; text fields carry the project and
                    // the Baidu coordinates.
                    return WebApi.getRsltWithPostImageAllCompressByPathByQueryByContext(SilentLivenessActivity.this,
                            GlobalContants.QUERY_FACEID, paramsText, paramsPic, 150);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                mDialog.dismiss();
                // Null means the request threw an IOException; the user is told and a new scan
                // starts.
                if (result == null) {
                    showToastMsgShort("网络异常，请检查网络");
                    startScan();
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(result);
                    int respCode = jo.getInt("respCode");
                    // Read before the respCode branches, so a response without entry throws
                    // JSONException, shows nothing, and falls through to startScan.
                    JSONObject entryObj = jo.getJSONObject("entry");
                    if (respCode == RESP_CODE_NO_MATCHING) {
                        Intent intent = new Intent(SilentLivenessActivity.this, NoMatchingActivity.class);
                        intent.putExtra("photoImageUrl", photoPath);
                        intent.putExtra("projectId", projectId);
                        intent.putExtra("projectName", projectName);
                        intent.putExtra("longitude", baiduLongitude);
                        intent.putExtra("latitude", baiduLatitude);
                        intent.putExtra("projectCoordinate", projectCoordinate);
                        startActivity(intent);
                        // Returns without startScan. Scanning resumes through onResume when the
                        // user comes back from NoMatchingActivity.
                        return;
                    }
                    // A 998 with a null worker falls to the else branch and shows respMsg.
                    if (respCode == RESP_CODE_SIGNED && !entryObj.isNull("worker")) {
                        showWorkerInfo(entryObj.getJSONObject("worker"));
                    } else {
                        showToastMsgShort(entryObj.getString("respMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Restarts for the next worker while any worker dialog is still open.
                startScan();
            }
        }.execute();
    }

    /**
     * 显示签到的工人，5秒后关闭，继续扫下一位
     */
    private void showWorkerInfo(JSONObject workerObj) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.toast_show_workerinfo_view, null);
        ImageView ivFace = (ImageView) contentView.findViewById(R.id.iv_worker_face);
        String photoUrl = JsonUtils.getJsonValue(workerObj, "idImage", null);
        if (photoUrl != null && !"".equals(photoUrl)) {
            BitmapUtils bu = new BitmapUtils(this);
            bu.configDefaultLoadFailedImage(R.mipmap.portrait_big);
            // idImage is a relative name, appended to the fixed image host.
            bu.display(ivFace, "http://images.example/" + photoUrl);
        } else {
            ivFace.setImageResource(R.mipmap.portrait_big);
        }
        ((TextView) contentView.findViewById(R.id.tv_show_worker_name)).setText(JsonUtils.getJsonValue(workerObj, "name", null));
        ((TextView) contentView.findViewById(R.id.tv_show_worker_time)).setText(JsonUtils.getJsonValue(workerObj, "time", null));
        ((TextView) contentView.findViewById(R.id.tv_show_worker_projectname)).setText(projectName);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(contentView).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 5000);
    }
}
