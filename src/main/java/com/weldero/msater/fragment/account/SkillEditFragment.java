/*
 * Lets a logged-in worker pick service skills and attach certificate photos, or, in "join" mode,
 * just pick skills and hand them back to the calling screen. onCreateView reads the intent extras
 * and the current user, fills the skill list, and shows the two upload slots for skills "3" and
 * "4". A slot tap opens a camera/album popup, and onActivityResult saves the chosen image locally
 * before uploadImage posts it. The returned server path is kept in diangongImage or suojiangImage.
 * The confirm button either returns the selection or, after a dialog, calls submitSkills, which
 * re-checks that required photos exist and posts everything off the main thread.
 */
package com.weldero.msater.fragment.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.adapter.OrderPreferenceAdapter2;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.BaseFragmentActivity;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.ReadySingleFailureDialog;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.image.ImageUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.weldero.msater.view.scroll.ScrollListView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SkillEditFragment extends Fragment implements View.OnClickListener, OrderPreferenceAdapter2.OrderChangeListener {

	/**
	 * Memory cache is off and RGB_565 uses 2 bytes per pixel instead of 4, which keeps the two
	 * bound certificate previews light.
	 */
	private ImageOptions displayOptions = new ImageOptions.Builder().setUseMemCache(false).setConfig(Bitmap.Config.RGB_565).build();
	private View rootView;
	private ScrollView scrollView;
	private ScrollListView skillListView;
	private AutoLinearLayout uploadLayout1, uploadLayout2;
	private ImageView uploadImage1, uploadImage2;
	private TextView sureView;
	private LoadingDialog loadingDialog;
	private PopupWindow popupWindow;
	private OrderPreferenceAdapter2 skillAdapter;
	private Map<String, String> skillParams;
	/**
	 * type comes from the intent and switches between "join" and edit mode. skillIds is a
	 * '#'-separated id list set just before submitSkills runs. The two image fields hold
	 * server-side paths, and null means no photo yet.
	 */
	private String type, skillCount, skillIds, diangongImage, suojiangImage;
	private String[] skills;
	/**
	 * Recomputed on every submit from skillIds, so deselecting skill 3 or 4 drops its photo
	 * requirement.
	 */
	private boolean needsDiangong = false, needsSuojiang = false;
	/**
	 * Shared between the camera button, which sets the target file, and onActivityResult, which
	 * reads it back and then replaces it with the saved copy's path.
	 */
	private String photoPath = null;

	private void initViews() {
		scrollView = (ScrollView) rootView.findViewById(R.id.skills_scrollview);
		skillListView = (ScrollListView) rootView.findViewById(R.id.skills_listview);
		uploadLayout1 = (AutoLinearLayout) rootView.findViewById(R.id.skills_upload_layout1);
		uploadLayout2 = (AutoLinearLayout) rootView.findViewById(R.id.skills_upload_layout2);
		uploadImage1 = (ImageView) rootView.findViewById(R.id.skills_upload_image1);
		uploadImage2 = (ImageView) rootView.findViewById(R.id.skills_upload_image2);
		sureView = (TextView) rootView.findViewById(R.id.skills_sure);
	}

	/**
	 * type "1" targets the first upload slot and any other value the second; it is passed through
	 * to bindPopupButtons to choose the request code.
	 */
	private void showPhotoPopup(View parentView, final String type) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View popupView = inflater.inflate(R.layout.popwindow_head, null, false);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. true makes the popup
		// focusable, so it can take touches and the back key.
		popupWindow = new PopupWindow(popupView, -1, -2, true);
		popupWindow.setAnimationStyle(R.style.popup);
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		// A touch on the popup's own root view closes it. Returning false lets the touch continue
		// to normal handling.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		bindPopupButtons(popupView, type);
	}

	/**
	 * Request codes 600/601 fill the first slot and 602/603 the second. Camera or album only
	 * matters earlier, in onActivityResult. The preview comes from the local file that was
	 * uploaded, not from the server copy.
	 */
	private void handleUploadResult(String result, int requestCode, String snapshotPath) {
		try {
			JSONObject resultJson = new JSONObject(result);
			// Only the string code "200" counts as success. Any other code, or JSON missing
			// "code", ends in a failure toast.
			if (resultJson.getString("code").equals("200")) {
				ToastUtils.showToast(getActivity(), "上传成功");
				String image = resultJson.getString("data");
				switch (requestCode) {
					case 600:
						diangongImage = image;
						uploadImage1.setImageBitmap(BitmapFactory.decodeFile(snapshotPath));
						break;
					case 601:
						diangongImage = image;
						uploadImage1.setImageBitmap(BitmapFactory.decodeFile(snapshotPath));
						break;
					case 602:
						suojiangImage = image;
						uploadImage2.setImageBitmap(BitmapFactory.decodeFile(snapshotPath));
						break;
					case 603:
						suojiangImage = image;
						uploadImage2.setImageBitmap(BitmapFactory.decodeFile(snapshotPath));
						break;
				}
				hideLoading();
			} else {
				hideLoading();
				ToastUtils.showToast(getActivity(), "上传失败,请稍后重试");
			}
		} catch (JSONException e) {
			hideLoading();
			ToastUtils.showToast(getActivity(), "上传失败,请稍后重试");
		}
	}

	/**
	 * Uploads one file as multipart under field "file". Every callback path hides the loading
	 * dialog. onFinished also runs after success or error, so the dialog is dismissed more than
	 * once, which the callbacks rely on being harmless.
	 */
	private void uploadImage(final String filePath, String sort, final int requestCode) {
		showLoading();
		long time = System.currentTimeMillis();
		// The signature covers the action name and the same timestamp sent in the query, so the
		// two must come from one currentTimeMillis call.
		String signCode = SignUtils.sign("updatefile" + time + "<SIGN_SALT>");
		RequestParams params = new RequestParams(Api.updateFileUrl + signCode + "&timestamp=" + time + "&sort=" + sort);
		params.setMultipart(true);
		params.addBodyParameter("file", new File(filePath), null);
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(Callback.CancelledException arg0) {
				hideLoading();
			}

			@Override
			public void onError(Throwable e, boolean b) {
				ToastUtils.showToast(getActivity(), "图片上传失败，请重新上传");
				hideLoading();
			}

			@Override
			public void onFinished() {
				hideLoading();
			}

			@Override
			public void onSuccess(String result) {
				handleUploadResult(result, requestCode, filePath);
			}
		});
	}

	private void bindClickListeners() {
		uploadImage1.setOnClickListener(this);
		uploadImage2.setOnClickListener(this);
		sureView.setOnClickListener(this);
	}

	/**
	 * Camera picks send request code 600 or 602 and album picks send 601 or 603, so
	 * onActivityResult can tell both the source and the slot.
	 */
	private void bindPopupButtons(View popupView, final String type) {
		TextView openCameraView = (TextView) popupView.findViewById(R.id.tack_photo);
		openCameraView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A millisecond timestamp in the name keeps repeated captures from overwriting one
				// another.
				String photoName = "NOT&" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".jpg";
				File outputImage = new File(SignUtils.photoDirectory);
				if (!outputImage.exists()) {
					// mkdir creates only the last directory level, so the parent of photoDirectory
					// must already exist.
					outputImage.mkdir();
				}
				photoPath = SignUtils.photoDirectory + photoName;
				// The camera app needs a content Uri from the FileProvider authority declared for
				// this app rather than a file path.
				Uri imageUri = FileProvider.getUriForFile(getActivity(), "com.weldero.msater.ffileprovider", new File(photoPath));
				Intent intent = new Intent();
				// 添加这一句表示对目标应用临时授权该Uri所代表的文件
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setAction("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				if (type.equals("1")) {
					startActivityForResult(intent, 600);
				} else {
					startActivityForResult(intent, 602);
				}
				popupWindow.dismiss();
			}
		});
		TextView openAlbumView = (TextView) popupView.findViewById(R.id.tack_choose);
		openAlbumView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				if (type.equals("1")) {
					startActivityForResult(intent, 601);
				} else {
					startActivityForResult(intent, 603);
				}
				popupWindow.dismiss();
			}
		});
		TextView cancelView = (TextView) popupView.findViewById(R.id.tack_cancle);
		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * The dialog cannot be dismissed by touching outside or pressing back. Its only button closes
	 * the whole activity, so an account under audit cannot edit skills.
	 */
	private void showAuditDialog() {
		ReadySingleFailureDialog auditDialog = new ReadySingleFailureDialog.Builder(getActivity()).setMessage("您的技能申请暂处于审核中，请耐心等待，如有需要请提交反馈").setOnConfirmListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getActivity().finish();
			}
		}).build();
		auditDialog.setCanceledOnTouchOutside(false);
		auditDialog.setCancelable(false);
		auditDialog.show();
	}

	/**
	 * Checks the required photos first. For example, skillIds "1#3" sets needsDiangong only, so a
	 * null diangongImage stops the submit with a toast and a scroll down to the upload slots.
	 * Photo parameters are sent only for skills that are still selected.
	 */
	private void submitSkills() {
		needsDiangong = false;
		needsSuojiang = false;
		String[] skillArr = skillIds.split("#");
		for (int i = 0; i < skillArr.length; i++) {
			if (skillArr[i].equals("3")) {
				needsDiangong = true;
			} else if (skillArr[i].equals("4")) {
				needsSuojiang = true;
			}
		}
		if (needsDiangong && diangongImage == null) {
			ToastUtils.showToast(getActivity(), "请上传电工技能证");
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			return;
		} else if (needsSuojiang && suojiangImage == null) {
			ToastUtils.showToast(getActivity(), "请上传锁匠技能证");
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			return;
		}
		showLoading();
		skillParams = new HashMap<String, String>();
		skillParams.put("user_id", BaseApplication.currentUser.getUserId());
		skillParams.put("skill_id", skillIds);
		if (needsDiangong) {
			skillParams.put("diangong_img", diangongImage);
		}
		if (needsSuojiang) {
			skillParams.put("suojiang_img", suojiangImage);
		}
		// The Activity is captured on the main thread so the background task keeps a reference for
		// the broadcast, toasts and finish.
		final Activity activity = getActivity();
		ThreadUtil.runInBackground(new Runnable() {

			@Override
			public void run() {
				long time = System.currentTimeMillis();
				String signCode = SignUtils.sign("upduseraddress" + time + "<SIGN_SALT>");
				String url = Api.updUserAddressUrl + signCode + "&timestamp=" + time;
				String result = Api.postForm(skillParams, "UTF-8", url);
				try {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.getString("code").equals("200")) {
						// Setting field five to "1" makes the next onCreateView show the audit
						// dialog. The sync and the broadcast pass the change to other parts of the
						// app.
						BaseApplication.currentUser.setFieldFive("1");
						UserInfoSyncManager.startSync(BaseApplication.appContext);
						Intent intent = new Intent();
						intent.setAction("com.weldero.msater.receiver.SingleReceiver");
						activity.sendBroadcast(intent);
						// hideLoading and showToastOnUiThread hop to the main thread, so they can
						// be called here.
						hideLoading();
						ToastUtils.showToastOnUiThread(activity, "提交成功");
						activity.finish();
					} else {
						hideLoading();
						ToastUtils.showToastOnUiThread(activity, "提交失败,请重新提交");
					}
				} catch (JSONException e) {
					hideLoading();
					ToastUtils.showToastOnUiThread(activity, "提交失败,请重新提交");
				}
			}
		});
	}

	/**
	 * Both loading helpers post to the main thread, so upload callbacks and the background submit
	 * can call them. loadingDialog must already exist, which onCreateView ensures.
	 */
	private void showLoading() {
		ThreadUtil.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				loadingDialog.show();
			}
		});
	}

	private void hideLoading() {
		ThreadUtil.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				loadingDialog.dismiss();
			}
		});
	}

	@Override
	public void setType3Visibility(int visibility) {
		if (type == null) {
			uploadLayout1.setVisibility(visibility);
		}
	}

	@Override
	public void setType4Visibility(int visibility) {
		if (type == null) {
			uploadLayout2.setVisibility(visibility);
		}
	}

	@Override
	public void onSelectedCountChanged(int selectedCount) {
		((BaseFragmentActivity) getActivity()).onPageChanged(selectedCount);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored silently. A case that hits break reaches the
		// shared network toast below. Unknown request codes return without it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 600:
					if (BaseApplication.networkConnected) {
						// saveSampledFile returns only a file name, so the directory is prefixed
						// again to form the path that gets uploaded.
						photoPath = SignUtils.photoDirectory + ImageUtils.saveSampledFile(photoPath);
						uploadImage(photoPath, "skillimg", 600);
						return;
					}
					break;
				case 601:
					// Album picks are decoded through the ContentResolver and saved as a new local
					// file, because the returned Uri is not a plain path the upload can read.
					Uri uri = data.getData();
					ContentResolver contentResolver = getActivity().getContentResolver();
					Bitmap bitmap = ImageUtils.decodeUri(contentResolver, uri);
					if (bitmap == null) {
						ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择");
						return;
					}
					photoPath = SignUtils.photoDirectory + ImageUtils.saveBitmap(bitmap);
					if (BaseApplication.networkConnected) {
						uploadImage(photoPath, "skillimg", 601);
						return;
					}
					break;
				case 602:
					if (BaseApplication.networkConnected) {
						photoPath = SignUtils.photoDirectory + ImageUtils.saveSampledFile(photoPath);
						uploadImage(photoPath, "skillimg", 602);
						return;
					}
					break;
				case 603:
					Uri uri2 = data.getData();
					ContentResolver contentResolver2 = getActivity().getContentResolver();
					Bitmap bitmap2 = ImageUtils.decodeUri(contentResolver2, uri2);
					if (bitmap2 == null) {
						ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择");
						return;
					}
					photoPath = SignUtils.photoDirectory + ImageUtils.saveBitmap(bitmap2);
					if (BaseApplication.networkConnected) {
						uploadImage(photoPath, "skillimg", 603);
						return;
					}
					break;
				default:
					return;
			}
			ToastUtils.showToast(getActivity(), "请检查网络连接");
		}
	}

	@Override
	public void onClick(View view) {
		// The upload slots need network before the popup opens, since the picked image is uploaded
		// right away.
		switch (view.getId()) {
			case R.id.skills_upload_image1:
				if (BaseApplication.networkConnected) {
					showPhotoPopup(view, "1");
				} else {
					ToastUtils.showToast(getActivity(), "请检查网络连接");
				}
				break;
			case R.id.skills_upload_image2:
				if (BaseApplication.networkConnected) {
					showPhotoPopup(view, "2");
				} else {
					ToastUtils.showToast(getActivity(), "请检查网络连接");
				}
				break;
			case R.id.skills_sure:
				String skillId = null;
				// A null id string means nothing is selected, or the skill list has not loaded
				// yet.
				if (skillAdapter != null) {
					skillId = skillAdapter.getSelectedIds();
				}
				if (skillId == null) {
					ToastUtils.showToast(getActivity(), "请选择服务技能");
				} else if ((type != null && type.equals("join"))) {
					Intent intent = new Intent();
					intent.putExtra("skills", skillId);
					intent.putExtra("skillsName", skillAdapter.getSelectedNames());
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else if (BaseApplication.loggedIn) {
					if (BaseApplication.networkConnected) {
						// Stored before the dialog because submitSkills reads the field, not a
						// parameter.
						skillIds = skillId;
						SureSingleDialog sureSingleDialog = new SureSingleDialog.Builder(getContext()).setTitle("是否要重新提交技能？(审核需要5~7个工作日)").setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								submitSkills();
							}
						}).create();
						sureSingleDialog.setCanceledOnTouchOutside(false);
						sureSingleDialog.show();
					} else {
						ToastUtils.showToast(getActivity(), "请检查网络连接");
					}
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The steps run in order. Views and listeners must exist before the intent-driven
		// visibility changes below, and loadingDialog before any upload.
		rootView = inflater.inflate(R.layout.fragment_skills, container, false);
		AutoLayoutConifg.getInstance().useDeviceSize();
		initViews();
		bindClickListeners();
		loadingDialog = new LoadingDialog(getActivity(), "修改技能...");
		loadingDialog.setCanceledOnTouchOutside(false);
		String selectSkills = getActivity().getIntent().getStringExtra("skills");// 之前界面已选的技能ids
		type = getActivity().getIntent().getStringExtra("type");
		skillCount = getActivity().getIntent().getStringExtra("skillCount");// 技能数量
		if (BaseApplication.loggedIn) {
			// A logged-in user's own skill count overrides the intent extra.
			skillCount = BaseApplication.currentUser.getSkillCount();
		}
		if ((type != null && type.equals("join"))) {
			uploadLayout1.setVisibility(View.GONE);
			uploadLayout2.setVisibility(View.GONE);
			// With no skills passed in, join mode starts from the user's saved skills. For a
			// guest, skills stays null.
			if (selectSkills == null) {
				if (BaseApplication.loggedIn) {
					selectSkills = BaseApplication.currentUser.getSkills();
					skills = selectSkills.split("#");
				}
			} else {
				skills = selectSkills.split("#");
			}
		} else {
			if (BaseApplication.loggedIn) {
				skills = BaseApplication.currentUser.getSkills().split("#");
				// Edit mode shows and preloads only the certificate slots for skills the user
				// already has. The stored server paths become the current images, so resubmitting
				// without new photos still passes the check in submitSkills.
				for (int i = 0; i < skills.length; i++) {
					if (skills[i].equals("3")) {
						uploadLayout1.setVisibility(View.VISIBLE);
						x.image().bind(uploadImage1, "http://www.skillservice.example" + BaseApplication.currentUser.getDiangong_img(), displayOptions);
						diangongImage = BaseApplication.currentUser.getDiangong_img();
					} else if (skills[i].equals("4")) {
						uploadLayout2.setVisibility(View.VISIBLE);
						x.image().bind(uploadImage2, "http://www.skillservice.example" + BaseApplication.currentUser.getSuojiang_img(), displayOptions);
						suojiangImage = BaseApplication.currentUser.getSuojiang_img();
					}
				}
			}
		}
		// The skill categories are cached in BaseApplication.cityList. If they are missing, they
		// are loaded in the background and the adapter is built on the main thread once they
		// arrive.
		if (BaseApplication.cityList != null) {
			skillAdapter = new OrderPreferenceAdapter2(BaseApplication.cityList, skills, SkillEditFragment.this, skillCount, getActivity());
			skillListView.setAdapter(skillAdapter);
		} else {
			ThreadUtil.runInBackground(new Runnable() {

				@Override
				public void run() {
					Api.loadCategories();
					if (BaseApplication.cityList != null) {
						ThreadUtil.runOnMainThread(new Runnable() {

							@Override
							public void run() {
								skillAdapter = new OrderPreferenceAdapter2(BaseApplication.cityList, skills, SkillEditFragment.this, skillCount, getActivity());
								skillListView.setAdapter(skillAdapter);
							}
						});
					} else {
						// If loading still leaves the list null, only a toast is shown and
						// skillAdapter stays null. The confirm button then reports that no skill
						// is selected.
						ToastUtils.showToastOnUiThread(getActivity(), "获取技能列表失败，请稍后在试");
					}
				}
			});
		}
		if (BaseApplication.loggedIn) {
			if (BaseApplication.currentUser.getFieldFive().equals("1")) {
				showAuditDialog();
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Dismisses the loading dialog so it does not outlive the fragment when an upload or
		// submit is still running.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The Baidu StatService pause and resume calls are paired to record page time.
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

}
