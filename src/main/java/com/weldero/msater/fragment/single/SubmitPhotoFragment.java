/*
 * Lets the user attach up to two photos to an order, upload each one as soon as it is taken or
 * picked, and submit the returned image references to complete the order. Tapping an empty slot
 * opens a bottom popup with camera, gallery and cancel items, and the chosen item starts an
 * activity whose request code (604/605 camera, 606/607 gallery) records which slot it is for.
 * onActivityResult turns that result into a local file named by imagePath and calls uploadImage,
 * whose callback handleUploadResult stores the server's "data" string in imageUrl1 or imageUrl2
 * and shows the preview. submitOrder joins the stored references with "#" and posts them with the
 * order id on a background thread. imagePath is shared by all these steps and is kept in the saved
 * instance state so a camera round trip that recreates the fragment still finds its file.
 */
package com.weldero.msater.fragment.single;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.image.ImageUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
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
import org.xutils.x;

/**
 *  提交照片
 */
public class SubmitPhotoFragment extends Fragment implements View.OnClickListener{
    private View rootView;
    private ImageView photoImage1;
    private TextView deleteButton1;
    private ImageView photoImage2;
    private TextView deleteButton2;
    private TextView submitButton;
    private PopupWindow popupWindow;
    /**
     * Server references returned by a successful upload for slot 1 and slot 2; null means the slot
     * is empty, which the slot click handler, the submit guard and submitOrder all test.
     */
    private String imageUrl1 = null;
    private String imageUrl2 = null;
    /**
     * Local file of the latest capture or pick; it is set before the camera starts and replaced by
     * the resized or saved copy before upload, and uploadImage and the preview read whatever it
     * names at that moment.
     */
    private String imagePath = null;
    /**
     * Read from the hosting activity's intent extra "orderId" in onCreateView; submitOrder closes
     * the activity when it is null.
     */
    private String orderId;
    private ApiClient apiClient;
    /**
     * Rebuilt on every submitOrder call and then read by the background thread that posts it.
     */
    private Map<String,String> requestParams;
    private LoadingDialog loadingDialog;


    /**
     *  初始化控件
     */
    private void initViews(){
        // Requires rootView to be inflated, so it runs from onCreateView right after inflation.
        photoImage1 = (ImageView) rootView.findViewById(R.id.submit_photo01);
        deleteButton1 = (TextView) rootView.findViewById(R.id.submit_delete01);
        photoImage2 = (ImageView) rootView.findViewById(R.id.submit_photo02);
        deleteButton2 = (TextView) rootView.findViewById(R.id.submit_delete02);
        submitButton = (TextView) rootView.findViewById(R.id.submit_sure);
    }

    /**
     *  获取图片PopupWindow
     */
    private void showPopupWindow(View view , final String type){
        // Inflated with no parent because the popup window supplies its own container; the last
        // constructor argument makes the popup focusable.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.popwindow_head, null, false);
        popupWindow = new PopupWindow(contentView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popup);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Touches on the content area that no item consumes dismiss the popup and clear the field;
        // returning false lets the event keep travelling.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(popupWindow!=null&&popupWindow.isShowing()){
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        // The slot type "1" or "2" is passed on so each item handler can start its activity with
        // the request code of the right slot.
        bindPopupListeners(contentView,type);
    }

    /**
     *  图片上传
     */
    private void uploadImage(final String type){

        // The dialog shown here is hidden through dismissLoading from every callback; onFinished
        // also hides it, so more than one dismiss may run for one upload.
        loadingDialog.show();

        long timestamp = System.currentTimeMillis();
        // The signature covers the action name, the millisecond timestamp and a fixed string, and
        // the same timestamp value is appended to the URL so both refer to one moment.
        String signature = SignUtils.getSignature("updatefile"+timestamp+"SIGN_SALT_PLACEHOLDER");
        StringBuilder stringBuilder = new StringBuilder();
        // The signature is appended straight after updateFileUrl, followed by "&timestamp=", the
        // timestamp and "&sort=skillimg".
        stringBuilder.append(Api.updateFileUrl)
                .append(signature)
                .append("&timestamp=")
                .append(timestamp)
                .append("&sort=skillimg");
        RequestParams params = new RequestParams(stringBuilder.toString());
        params.setMultipart(true);  //有上传文件时使用multipart
        // The file is taken from imagePath at call time, so imagePath must already name the
        // prepared image.
        File file = new File(imagePath);
        params.addBodyParameter("file",file,null);
        // Multipart POST through xUtils; the raw response body goes to handleUploadResult together
        // with the slot type.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleUploadResult(result,type);
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.show(getActivity(),"图片上传失败，请重新上传");
                dismissLoading();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dismissLoading();
            }

            @Override
            public void onFinished() {
                dismissLoading();
            }
        });
    }

    /**
     *  处理图片上传返回数据
     *  @param  result  返回结果
     *  @param  type    区别上传图片
     */
    private void handleUploadResult(String result,String type){
        try {
            // Expects a JSON object with a string "code" and, when it equals "200", a string
            // "data"; a missing key or bad JSON throws JSONException and lands in the catch.
            JSONObject resultObject = new JSONObject(result);
            String code = resultObject.getString("code");
            if(code.equals("200")){
                ToastUtils.show(getActivity(),"上传成功");
                String image = resultObject.getString("data");
                // Any type other than "1" fills slot 2.
                if(type.equals("1")){
                    imageUrl1 = image;
                    // The preview is decoded from the local file at imagePath at that file's own
                    // size, not fetched from the server.
                    photoImage1.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                    deleteButton1.setVisibility(View.VISIBLE);
                }else{
                    imageUrl2 = image;
                    photoImage2.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                    deleteButton2.setVisibility(View.VISIBLE);
                }
                dismissLoading();
            }else{
                dismissLoading();
                ToastUtils.show(getActivity(),"上传失败,请稍后重试");
                return;
            }
        } catch (JSONException e) {
            dismissLoading();
            ToastUtils.show(getActivity(),"上传失败,请稍后重试");
        }
    }

    /**
     *  绑定控件点击事件
     */
    private void bindClickListeners(){
        // All five views share onClick, which switches on the view id.
        photoImage1.setOnClickListener(this);
        deleteButton1.setOnClickListener(this);
        photoImage2.setOnClickListener(this);
        deleteButton2.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     *  绑定弹窗控件点击事件
     *  @param  view    控件View，用于查找子控件
     *  @param  type    区别上传图片
     */
    private void bindPopupListeners(View view , final String type){
        TextView camera = (TextView) view.findViewById(R.id.tack_photo);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera permission is checked again at the moment of capture; without it the
                // popup closes and nothing is launched.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED){
                    ToastUtils.show(getActivity(),"无调用摄像头权限，请先设置");
                    popupWindow.dismiss();
                    return;
                }

                // The pattern yields digits down to milliseconds, so two captures get different
                // names unless they happen within the same millisecond.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                String time = sdf.format(new Date());
                String filename = "NOT&" + time + ".jpg";
                File file = new File(SignUtils.FilePath);
                // mkdir creates only the last folder level if it is missing.
                if(!file.exists()){
                    file.mkdir();
                }
                // Set before launching so onActivityResult knows where the camera wrote; FilePath
                // is joined without a separator, so it has to end with one.
                imagePath = SignUtils.FilePath+filename;
                // FileProvider.getUriForFile throws IllegalArgumentException unless the authority
                // and this path match a provider configured for the app.
                Uri imageUri = FileProvider.getUriForFile(getActivity(), "com.weldero.msater.ffileprovider", new File(imagePath));
                Intent intent = new Intent();
                // Grants the camera app access to the content URI it receives through
                // EXTRA_OUTPUT.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // 604 and 605 mark a camera capture for slot 1 and slot 2; onActivityResult maps
                // them back.
                if(type.equals("1")){
                    startActivityForResult(intent, 604);
                }else{
                    startActivityForResult(intent, 605);
                }
                popupWindow.dismiss();
            }
        });

        TextView ablum = (TextView) view.findViewById(R.id.tack_choose);
        ablum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                if(type.equals("1")){
                    startActivityForResult(intent, 606);
                }else{
                    startActivityForResult(intent, 607);
                }
                popupWindow.dismiss();
            }
        });

        TextView cancle = (TextView) view.findViewById(R.id.tack_cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * If any of the three permissions is missing, all three are requested together; because the
     * activity is passed, the answer for request code 9999 goes to the activity rather than to
     * this fragment.
     */
    private void requestPermissions(){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
            // 缺少权限时去申请，会弹出对话框
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    9999);
        }
    }

    /**
     *  提交订单
     */
    private void submitOrder(){

        // Created lazily on the first submit and reused by later ones.
        if(apiClient == null) apiClient = new ApiClient();
        requestParams = new HashMap<>();
        // Without an order id the screen is closed and nothing is sent.
        if(orderId != null){
            requestParams.put("order_id",orderId);
        }else{
            getActivity().finish();
            return;
        }
        // Example: slot 1 "a" and slot 2 "b" give "a#b"; only slot 2 gives "b"; neither gives a
        // toast and no request.
        String image;
        if(imageUrl1 != null){
            image = imageUrl1;
            if(imageUrl2 != null){
                image += "#"+imageUrl2;
            }
        }else if(imageUrl2 != null) {
            image = imageUrl2;
        }else{
            ToastUtils.show(getActivity(),"请上传照片");
            return;
        }
        requestParams.put("img",image);

        loadingDialog.show();
        // postForm returns the response body directly, so the request and its parsing run off the
        // main thread and every UI call goes through a main-thread helper.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // Same signing scheme as uploadImage but with the action name "completeimgorder"
                // and no extra query fields.
                String signature = SignUtils.getSignature("completeimgorder"+timestamp+"SIGN_SALT_PLACEHOLDER");
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(Api.completeImgOrderUrl)
                        .append(signature)
                        .append("&timestamp=")
                        .append(timestamp);
                String requestUrl = stringBuilder.toString();
                String result = apiClient.postForm(requestParams,"UTF-8",requestUrl);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    String code = resultObject.getString("code");
                    if(code.equals("200")){
                        dismissLoading();
                        // The activity may be gone by the time the request returns, so the success
                        // branch checks it before showing the toast and finishing.
                        FragmentActivity activity = getActivity();
                        if(activity != null){
                            ToastUtils.showOnUiThread(activity,"提交成功");
                            activity.finish();
                        }
                    }else{
                        dismissLoading();
                        // On a non-200 code the server's own "message" text is shown; a missing
                        // "message" ends in the JSONException branch.
                        ToastUtils.showOnUiThread(getActivity(),resultObject.getString("message"));
                    }
                }catch (JSONException e){
                    dismissLoading();
                    ToastUtils.showOnUiThread(getActivity(),"数据解析失败，请稍后重试");
                }
            }
        });
    }

    /**
     *  隐藏加载数据Dialog
     */
    private void dismissLoading(){
        // Posts to the main thread so the same helper works from upload callbacks and from the
        // submit background thread.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks fall through and leave both slots unchanged.
        if(resultCode == Activity.RESULT_OK ){
            // Camera codes 604/605 find the full image already at imagePath; gallery codes 606/607
            // have to copy the picked image into FilePath first.
            switch (requestCode){
                case 604:
                    if(BaseApplication.networkConnected){
                        // saveSampledFile returns a name relative to FilePath, so the path is
                        // rebuilt and imagePath now points at the resized copy that gets uploaded.
                        imagePath = SignUtils.FilePath+ImageUtils.saveSampledFile(imagePath);
                        uploadImage("1");
                    }else{
                        ToastUtils.show(getActivity(),"请检查网络连接");
                    }
                    break;

                case 605:
                    if(BaseApplication.networkConnected){
                        imagePath = SignUtils.FilePath+ImageUtils.saveSampledFile(imagePath);
                        uploadImage("2");
                    }else{
                        ToastUtils.show(getActivity(),"请检查网络连接");
                    }
                    break;

                case 606:
                    // The picked content URI is decoded into a bitmap; a null bitmap means it
                    // could not be read, and the slot stays empty.
                    Uri originUri2 = data.getData();
                    ContentResolver resolver2 = getActivity().getContentResolver();
                    Bitmap bitmap2 = ImageUtils.decodeUri(resolver2, originUri2);
                    if(bitmap2 == null){
                        ToastUtils.show(getActivity(),"图片读取失败，请重新选择");
                        break;
                    }
                    // Unlike the camera cases, the picked image is saved to FilePath before the
                    // network check, so a copy is written even when offline.
                    imagePath = SignUtils.FilePath+ImageUtils.saveBitmap(bitmap2);
                    if(BaseApplication.networkConnected){
                        uploadImage("1");
                    }else{
                        ToastUtils.show(getActivity(),"请检查网络连接");
                    }
                    break;

                case 607:
                    Uri originUri = data.getData();
                    ContentResolver resolver = getActivity().getContentResolver();
                    Bitmap bitmap = ImageUtils.decodeUri(resolver, originUri);
                    if(bitmap == null){
                        ToastUtils.show(getActivity(),"图片读取失败，请重新选择");
                        break;
                    }
                    imagePath = SignUtils.FilePath+ImageUtils.saveBitmap(bitmap);
                    if(BaseApplication.networkConnected){
                        uploadImage("2");
                    }else{
                        ToastUtils.show(getActivity(),"请检查网络连接");
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit_photo01:
                // A filled slot ignores taps; the user must delete it first to pick a new photo.
                if(imageUrl1 == null){
                    // Slot 1 requires camera permission before it opens the popup, while slot 2
                    // checks both storage permissions, each with its own toast.
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED){
                        if(BaseApplication.networkConnected){
                            showPopupWindow(v,"1");
                        }else{
                            ToastUtils.show(getActivity(),"请检查网络连接");
                        }
                    }else{
                        ToastUtils.show(getActivity(),"无调用摄像头权限，请先设置");
                    }
                }
                break;

            case R.id.submit_delete01:
                // Clears only the local preview and reference; no request is sent, and the next
                // submit simply leaves this image out.
                photoImage1.setImageResource(0);
                imageUrl1 = null;
                deleteButton1.setVisibility(View.GONE);
                break;

            case R.id.submit_photo02:
                if(imageUrl2 == null){
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED){
                        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED){
                            if(BaseApplication.networkConnected){
                                showPopupWindow(v,"2");
                            }else{
                                ToastUtils.show(getActivity(),"请检查网络连接");
                            }
                        }else{
                            ToastUtils.show(getActivity(),"无访问SD卡权限，请先设置");
                        }
                    }else{
                        ToastUtils.show(getActivity(),"无访问SD卡权限，请先设置");
                    }
                }
                break;

            case R.id.submit_delete02:
                photoImage2.setImageResource(0);
                imageUrl2 = null;
                deleteButton2.setVisibility(View.GONE);
                break;

            case R.id.submit_sure:
                // Submit needs at least one uploaded reference and a network connection;
                // submitOrder repeats the empty check.
                if(imageUrl1 == null && imageUrl2 == null){
                    ToastUtils.show(getActivity(),"请上传照片");
                }else{
                    if(BaseApplication.networkConnected){
                        submitOrder();
                    }else{
                        ToastUtils.show(getActivity(),"请检查网络连接");
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending capture path so a camera result that arrives after recreation still
        // finds its file.
        if(savedInstanceState != null){
            imagePath = savedInstanceState.getString("imagePath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the capture path survives the fragment being recreated while the camera app is
        // in front.
        outState.putString("imagePath",imagePath);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_submit_photo,container,false);
        // Makes the auto-layout scaling use the device's screen size for this view.
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        bindClickListeners();
        // The dialog is created here, so uploadImage and submitOrder can run only after the view
        // exists.
        loadingDialog = new LoadingDialog(getActivity(),"图片上传中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // Asks for any missing permission each time the view is created.
        requestPermissions();
        orderId = getActivity().getIntent().getStringExtra("orderId");
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The dialog exists only once the view has been created, hence the null check; hiding it
        // is posted to the main thread.
        if(loadingDialog != null){
            dismissLoading();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page statistics are recorded per fragment, paired with the onResume call below.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
