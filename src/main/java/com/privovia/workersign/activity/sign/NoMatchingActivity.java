/*
 * Handles the case where a sign-in face matched no worker: it shows the captured photo, takes an
 * ID card number and posts both to the server with the project and location sent in the intent.
 * initView reads the intent extras and, once the photo view has been laid out, draws the photo
 * file scaled to that view. Submitting validates the number and then runs an AsyncTask upload
 * whose JSON reply decides whether the screen closes or stays for another try. Code 998 with
 * worker data opens a dialog and posts a delayed Handler message; reStartScan then closes the
 * dialog and the activity. takePhotoStorySDCard and onActivityResult share photoImageUrl, so a new
 * capture replaces the file that is shown and uploaded.
 */
package com.privovia.workersign.activity.sign;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.privovia.workersign.R;
import com.privovia.workersign.base.BaseActivity;
import com.privovia.workersign.base.BaseDialog;
import com.privovia.workersign.global.GlobalContants;
import com.privovia.workersign.utils.IdcardValidator;
import com.privovia.workersign.utils.JsonUtils;
import com.privovia.workersign.utils.SDCardUtils;
import com.privovia.workersign.utils.WebApi;
import com.privovia.workersign.view.MyLoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class NoMatchingActivity extends BaseActivity {
	
	private EditText et_idnum;
	private String photoImageUrl,projectId,projectName;
	private BitmapUtils bu;
	private ImageView ivPhoto;
	private TextView submit;
	private String baiduLongitude,baiduLatitude;//检点无此人的时候的百度地图经度、纬度
	private String projectCoordinate;
	private ImageView takePhoneAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_nomatching);
		buildTitlbar();
		initView();
	}

	private void buildTitlbar() {
		TextView back = (TextView) this.findViewById(R.id.center_view);
		back.setText("匹配人脸");
		View rightView = this.findViewById(R.id.right_view);
		rightView.setVisibility(View.GONE);
	}

	private BaseDialog mBackDialog;
	/**
	 * Builds a one-button dialog whose button both dismisses it and finishes the activity, sending
	 * the user back to enter a number again or rescan.
	 */
	private void initBackDialog() {

		mBackDialog = BaseDialog.getDialog(this, "提示",
				"该项目查无此人，请重新输入身份证，或重扫人脸", "好的",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						NoMatchingActivity.this.finish();
					}
				}, null,null);
		mBackDialog.setButton1Background(R.drawable.btn_default_popsubmit);
	}

	private void initView() {
		bu = new BitmapUtils(this);
		// The portrait_big image also stands in when a worker face loaded later by showWorkerInfo
		// fails to download.
		bu.configDefaultLoadFailedImage(R.mipmap.portrait_big);
		Intent intent = getIntent();
		photoImageUrl = intent.getStringExtra("photoImageUrl");
		projectId = intent.getStringExtra("projectId");
		projectName = intent.getStringExtra("projectName");
		
		baiduLongitude = intent.getStringExtra("longitude");
		baiduLatitude = intent.getStringExtra("latitude");
		projectCoordinate = intent.getStringExtra("projectCoordinate");
		
		ivPhoto = (ImageView) findViewById(R.id.iv_show_signphoto);
		et_idnum = (EditText) findViewById(R.id.et_idnum);
		submit = (TextView) findViewById(R.id.tv_submit);
		takePhoneAgain = (ImageView) findViewById(R.id.tv_againtake);
		// setPic divides by the view's width and height, which are still 0 before the first layout
		// pass, so the photo is drawn only from this listener. The listener removes itself so the
		// decode runs once, and it is skipped when the extra is missing or the file is gone.
		ivPhoto.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ivPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						if (photoImageUrl != null && SDCardUtils.isFileExists(photoImageUrl)) {
							setPic(photoImageUrl);
						}
					}
				});

	}

	/**
	 * Returns true only for a non-empty trimmed number that IdcardValidator accepts; each failure
	 * shows its own toast and returns false, so the caller only has to check the result.
	 */
	private boolean validate() {

		if (et_idnum.getText().toString().trim() == null || "".equals(et_idnum.getText().toString().trim())) {
			showToastMsgShort("请输入身份证号码");
			return false;
		} else if (IdcardValidator.isValidatedAllIdcard(et_idnum.getText().toString().trim())) {
			return true;
		} else {
			showToastMsgShort("身份证格式不合格");
			return false;
		}
	}

	/**
	 * Click handler keyed on view id: retake simply closes this screen, tv_noworker does nothing,
	 * and submit uploads only after validate passes.
	 */
	public void myclick(View v) {
		switch (v.getId()) {
		
		case R.id.tv_noworker:
			break;
		case R.id.tv_againtake:
			finish();
			break;
			
		case R.id.tv_submit:
			//提交检点无此人信息
			if (validate()) {
				upDataSignPhotoBitmap();
			}
		
			
			break;

		default:
			break;
		}
	}

	/**
	 * Request code 0 is the one used by takePhotoStorySDCard. On success the new file at
	 * photoImageUrl is drawn; a cancel or any other result shows the default portrait instead.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	          if (requestCode == 0 && resultCode == RESULT_OK) {
	        	  setPic(photoImageUrl);
	           }else {
	        	   ivPhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.portrait_big));
	           }
	}

	public void takePhotoStorySDCard(){
		String fileDir ;
		String fileName ;
		if(SDCardUtils.isSDCardEnable()){
			fileDir = SDCardUtils.getSDCardPath() + "/autoupdate/";
			// Prefixing the current time in milliseconds gives each capture a new file name, so an
			// older photo is not overwritten.
			fileName =	System.currentTimeMillis()+"signphoto.jpg";
		}else{
			fileDir =SDCardUtils.getSDCardPath() + "/autoupdate/" ;
			fileName =System.currentTimeMillis()+"signphoto.jpg";
		}
		/**
		 * 验证保存照片的文件夹是否可用
		 */
		if (SDCardUtils.isFolderExists(fileDir)) {
			// photoImageUrl is set before the camera starts, so onActivityResult and a later
			// upload both use the new file.
			photoImageUrl = fileDir + fileName;
			File file = new File(photoImageUrl);
			Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(this, "文件保存路径无法访问", Toast.LENGTH_SHORT).show();
		}
			
	}
	
	
	
	
	
	/**
	 * Decodes in two passes: the first reads only the photo's size and the second samples it down
	 * to roughly the view's size, which keeps a large camera image from being fully loaded. For
	 * example, a 3000x4000 photo in a 300x400 view gives min(10, 10) = 10; the decoder rounds
	 * inSampleSize down to a power of two, so it decodes at 1/8. A photo smaller than the view
	 * gives 0, which is treated as 1.
	 */
	private void setPic(String pathimageUrl) {
		// Get the dimensions of the View
		int targetW = ivPhoto.getWidth();
		int targetH = ivPhoto.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathimageUrl, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		System.out.println("图片宽" + targetW + "高" + targetH + "~~~~~~~~照片宽"
				+ photoW + "~~~~~~~~照片高" + photoH);

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		/* Set bitmap options to scale the image decode target */
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		/* Decode the JPEG file into a Bitmap */
		Bitmap bitmap = BitmapFactory.decodeFile(pathimageUrl, bmOptions);

		/* Associate the Bitmap to the ImageView */
		ivPhoto.setImageBitmap(bitmap);
	}
	
	
	
	//======================================上传签名人脸的方法============================================
	
	public void upDataSignPhotoBitmap(){
		// The upload runs off the UI thread. Submit and retake stay disabled from onPreExecute
		// until onPostExecute, so a second upload cannot start while one is running and the photo
		// cannot be replaced during it.
		new AsyncTask<Void, Void, String>() {
			
			private MyLoadingDialog mDialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mDialog = new MyLoadingDialog(NoMatchingActivity.this);
				mDialog.setTitle("请稍等");
				mDialog.setMessage("等待验证");
				mDialog.show();
				submit.setClickable(false);
				takePhoneAgain.setClickable(false);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				Map<String,String> params_text = new HashMap<String,String>();   
				Map<String,String> params_pic = new HashMap<String, String>();   
				// A missing photo returns the "filenotfound999" marker rather than null, so
				// onPostExecute can tell it apart from a failed request.
				if(SDCardUtils.isFileExists(photoImageUrl)){
					params_pic.put("idImage", photoImageUrl);
					params_text.put("idNumber", et_idnum.getText().toString().trim());
					params_text.put("projectId", projectId);
					
					params_text.put("longitude", baiduLongitude);
					params_text.put("latitude", baiduLatitude);
					params_text.put("projectCoordinate", projectCoordinate);
					
					try {
						return WebApi.getRsltWithPostImageAllCompressByPathByQueryByContext(
								NoMatchingActivity.this, GlobalContants.QUERY_WORKER_BYIDNUMBER, params_text, params_pic,150);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					return "filenotfound999";
				}
				// Reached only after a caught network exception, and reported to the user as a
				// network error.
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				mDialog.dismiss();
				submit.setClickable(true);
				takePhoneAgain.setClickable(true);
				System.out.println("上传签名图片：" + result);
				if (result == null) {
					showToastMsgShort("网络异常，请检查网络");
				} else if("filenotfound999".equals(result)){
					showToastMsgShort("未能找到拍照照片，请确认是否拍照");
				}
				else {
					JSONObject jo;
					try {
						jo = new JSONObject(result);
						// Expects an int respCode and a respMsg string inside "entry". If either
						// is missing, a JSONException is thrown and only logged, leaving the
						// screen open with no message.
						int respCode = jo.getInt("respCode");
						
						JSONObject entryObj = jo.getJSONObject("entry");
						String respMsg = entryObj.getString("respMsg");
						// Codes 1, 988, 998, 104020 and 956 close this screen (998 with worker data
						// after its five-second dialog). Any other code only shows the message, so the
						// user can correct the number and submit again.
						if (respCode == 1) {
							showToastMsgShort(respMsg);
							finish();
						}else if (respCode == 988) {
							showToastMsgShort(respMsg);
							finish();
						}else if (respCode == 998) {//显示工人信息
								// respMsg is shown either way. With worker data, the dialog closes the
								// activity after five seconds; without it, the activity finishes now.
								if(!entryObj.isNull("worker")){
									JSONObject workerObj = entryObj.getJSONObject("worker");
									// name,time,idImage
									String name = JsonUtils.getJsonValue(workerObj,
											"name", null);
									String time = JsonUtils.getJsonValue(workerObj,
											"time", null);
									String idImage = JsonUtils.getJsonValue(workerObj,
											"idImage", null);
									// Each field falls back to null when it is absent; the dialog
									// then shows empty text or the default portrait.
									showWorkerInfo(name, time, idImage);
								}else{
									showToastMsgShort("没有这个工人");
									finish();
								}
								showToastMsgShort(respMsg);
								
						}
						else if (respCode == 104020) {
							showToastMsgShort(respMsg);
							finish();
						}else if (respCode == 956) {
							showToastMsgShort(respMsg);
							finish();
						}else {
							showToastMsgShort(respMsg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}.execute();
		
	}


	
	//弹出窗，结束窗口显示工人信息，不操作，5S后，自动点击返回
	AlertDialog workerDialog;
	
	/**
	 * Fills the worker dialog with the face, name, time and the projectName from the intent, shows
	 * it, and schedules message 0x11 on handlertime to run reStartScan after 5000 ms.
	 */
	@SuppressLint("InflateParams")
	private void showWorkerInfo(String personName,String time,String photoUrl) {
		
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.toast_show_workerinfo_view, null);
		ImageView ivFace = (ImageView) contentView.findViewById(R.id.iv_worker_face);
		TextView tvName = (TextView) contentView.findViewById(R.id.tv_show_worker_name);
		TextView tvTime = (TextView) contentView.findViewById(R.id.tv_show_worker_time);
		TextView tvProjectName = (TextView) contentView.findViewById(R.id.tv_show_worker_projectname);
		
		// A null or empty path shows the bundled portrait. Otherwise the path is appended to the
		// image host URL and loaded by bu, which falls back to portrait_big if the download fails.
		if(photoUrl!=null && !"".equals(photoUrl)){
			bu.display(ivFace, "http://images.example/"+ photoUrl);
		}else{
			ivFace.setImageResource(R.mipmap.portrait_big);
		}
		tvName.setText(personName);
		tvTime.setText(time);
		tvProjectName.setText(projectName);
		
		workerDialog = new AlertDialog.Builder(this).create();// 生成对象
		workerDialog.setView(contentView);// 参数是一个View的对象
		workerDialog.show();
		
		handlertime.sendEmptyMessageDelayed(0x11, 5000);
		
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch the dialog and finish the activity. Only what 0x11 is acted on.
	 */
	Handler handlertime = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x11) {
				reStartScan();
			}
		};
	};	
	
	public void reStartScan() {
		// Does nothing if the screen is already closing, for example after the user has left
		// it with back.
		if (isFinishing()) {
			return;
		}
		// The worker dialog is closed before finish so it does not outlive the activity; the field
		// is null when no worker dialog was ever shown.
		if (workerDialog!=null) {
			workerDialog.dismiss();
		}

		finish();
	}

}
