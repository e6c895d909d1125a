/*
 * Shows a worker's star rating page: a progress ring with the current score, a level label and a
 * tip, status rows for deposit, identity check, phone, bank card, avatar, nickname and referrals,
 * and counts of rated orders. processBundleInfo fills these rows from the static
 * BaseApplication.currentUser, or with placeholder text when no one is logged in. It runs when the
 * view is created, on each broadcast caught by StarRatingReceiver, and after a successful avatar
 * change. Clicking a row opens another screen, or the login screen when logged out. An avatar
 * change goes from the picker popup, through the camera or gallery result in onActivityResult, to
 * a multipart file upload, and then to a second form request that saves the returned path on the
 * user record.
 */
package com.weldero.msater.fragment.mine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.activity.login.CorporateIdentityJoinActivity;
import com.weldero.msater.activity.login.JoinActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.SurePayDialog;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.utils.ToastUtil.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.image.ImageUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.weldero.msater.view.star.RoundProgressBar;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Acts as its own click listener: setControlListeners hands this fragment to twelve views, and
 * onClick dispatches on the id of the view that was clicked.
 */
public class StarRatingFragment extends Fragment implements View.OnClickListener{

    /**
     * Inflated in onCreateView; every lookup in initControl and processBundleInfo goes through it,
     * so those methods may only run after inflation.
     */
    private     View                rootView;
    /**
     * Its progress is set from the user's star number in processBundleInfo, and its animation is
     * stopped in onDestroy.
     */
    private     RoundProgressBar    scoreProgress;
    private     StarRatingReceiver  starRatingReceiver;
    private     ImageView           progressGuide;
    /**
     * A new popup is built on each showAvatarPicker call; the touch listener clears this field
     * after dismissing it.
     */
    private     PopupWindow         photoPopup;
    /**
     * Created in onCreateView and used from a background thread in updateHeadAddress to post the
     * profile form.
     */
    private     ApiClient           httpHelper;

    // 上传头像的请求参数
    private     Map<String,String>  updateParams;

    // 加载框
    private LoadingDialog loadingDialog;
    /**
     * Indexed by score band: 0 below 2, 1 for [2,3), 2 for [3,4), 3 for [4,5), and 4 for exactly
     * 5.
     */
    private String[]            scoreLevelLabels = {
            "「当前评分低」服务较差",
            "「当前评分一般」服务一般",
            "「当前评分良好」服务不错",
            "「当前评分高」服务很棒",
            "「当前评分满分」服务特别棒"
    };

    /**
     * Index 0 is shown whenever the profile counts as incomplete, whatever the score; indexes 1 to
     * 4 follow the same bands as scoreLevelLabels and apply only when the profile is complete.
     */
    private String[]            scoreTips       = {
            "立即完善资料增加星级评分~",
            "赶紧去大厅接单增加评分吧~",
            "不错，继续努力接单~",
            "再接再厉快接近满分了~",
            "你已经无人能敌，超级厉害~"
    };

    private     TextView    timeText, gradingRuleText, scoreTypeText, perfectInfoText;
    private     ImageView   bonusImage, certificationImage;
    private     AutoRelativeLayout  certificationLayout, identityLayout, bindPhoneLayout, bankCardLayout,
                                    uploadHeadLayout, uploadNickLayout, recommendLayout,
                                    evelutionLayout;
    private     TextView    certificationText, identityNumText, phoneNumText, bankNumText, headStateText,
                            nickStateText, recommendStateText;
    /**
     * Filled from the rated-order array in reverse: orderCount1 gets element 4 and orderCount5
     * gets element 0.
     */
    private     TextView    orderCount1, orderCount2, orderCount3, orderCount4, orderCount5;
    private     TextView    question1Text, question2Text, question3Text;

    // 奖分提示图片隐藏
    private     final int   removeBonus     = 123123;
    /**
     * Bound to the looper of the thread that constructs the fragment. Its only work is hiding the
     * bonus image when the delayed removeBonus message arrives.
     */
    private     Handler     handler         = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored here and passed to the superclass.
            if (msg.what == removeBonus) {
                bonusImage.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Starts true. The first processBundleInfo call that shows the bonus image sets it to false,
     * so later refreshes from broadcasts or avatar uploads neither show the image again nor queue
     * another hide message for this instance.
     */
    private boolean    tag = true;

    /**
     * Looks up each view once from rootView. It must run before setControlListeners and
     * processBundleInfo, because both dereference these fields.
     */
    private void initControl() {
        timeText            = (TextView)rootView.findViewById(R.id.star_rating_time_of);
        gradingRuleText     = (TextView)rootView.findViewById(R.id.star_rating_grading_rule);
        scoreProgress       = (RoundProgressBar)rootView.findViewById(R.id.star_rating_progressbar);
        progressGuide       = (ImageView)rootView.findViewById(R.id.star_rating_progressbar_guide);
        // Hands the guide image to the ring before processBundleInfo makes its first setProgress
        // call.
        scoreProgress.setGuide(progressGuide);
        scoreTypeText       = (TextView)rootView.findViewById(R.id.star_rating_score_type);
        perfectInfoText     = (TextView)rootView.findViewById(R.id.star_rating_perfect_info);
        bonusImage          = (ImageView)rootView.findViewById(R.id.star_rating_bonus_points);

        certificationLayout = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_certification);
        certificationText   = (TextView) rootView.findViewById(R.id.star_rating_certification_text);
        certificationImage  = (ImageView) rootView.findViewById(R.id.star_rating_certification_image);

        identityLayout      = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_identity_verification);
        identityNumText     = (TextView) rootView.findViewById(R.id.star_rating_identity_num);

        bindPhoneLayout     = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_bind_phone);
        phoneNumText        = (TextView) rootView.findViewById(R.id.star_rating_phone_num);

        bankCardLayout      = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_bank_card);
        bankNumText         = (TextView) rootView.findViewById(R.id.star_rating_bank_num);

        uploadHeadLayout    = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_upload_head);
        headStateText       = (TextView) rootView.findViewById(R.id.star_rating_head_state);

        uploadNickLayout    = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_upload_nick);
        nickStateText       = (TextView) rootView.findViewById(R.id.star_rating_nick_state);

        recommendLayout     = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_recommend);
        recommendStateText  = (TextView) rootView.findViewById(R.id.star_rating_recommend_state);

        orderCount1         = (TextView) rootView.findViewById(R.id.star_rating_amount01);
        orderCount2         = (TextView) rootView.findViewById(R.id.star_rating_amount02);
        orderCount3         = (TextView) rootView.findViewById(R.id.star_rating_amount03);
        orderCount4         = (TextView) rootView.findViewById(R.id.star_rating_amount04);
        orderCount5         = (TextView) rootView.findViewById(R.id.star_rating_amount05);

        evelutionLayout     = (AutoRelativeLayout) rootView.findViewById(R.id.star_rating_evelution);

        question1Text       = (TextView)rootView.findViewById(R.id.star_rating_question01);
        question2Text       = (TextView)rootView.findViewById(R.id.star_rating_question02);
        question3Text       = (TextView)rootView.findViewById(R.id.star_rating_question03);
    }

    private void setControlListeners() {
        gradingRuleText.setOnClickListener(this);
        certificationLayout.setOnClickListener(this);
        identityLayout.setOnClickListener(this);
        bindPhoneLayout.setOnClickListener(this);
        bankCardLayout.setOnClickListener(this);
        uploadHeadLayout.setOnClickListener(this);
        uploadNickLayout.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
        evelutionLayout.setOnClickListener(this);
        question1Text.setOnClickListener(this);
        question2Text.setOnClickListener(this);
        question3Text.setOnClickListener(this);
    }

    /**
     * Rebuilds every row from BaseApplication.currentUser and can run again at any time; only the
     * bonus image is limited by tag. Score and deposit values are strings passed through
     * Float.parseFloat and Long.parseLong, so a non-numeric value throws NumberFormatException.
     */
    private void processBundleInfo() {

        if (BaseApplication.loggedIn) {
            TextView t = (TextView) rootView.findViewById(R.id.star_rating_time_of);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            // Builds the date prefix from today's date, formatted as yyyy-MM-dd.
            t.setText("截止" + simpleDateFormat.format(date) + "您的累计星级评分结果");

            /** 进度条 */
            scoreProgress.setProgress(Float.parseFloat(BaseApplication.currentUser.getStarnum()));
            // The label for a score below 2 is set here regardless of profile state. The labels
            // for higher scores are chosen only in the complete-profile branch below.
            if (Float.parseFloat(BaseApplication.currentUser.getStarnum()) < 2) {
                scoreTypeText.setText(scoreLevelLabels[0]);
            }

            /** 完善信息+领取图标 */
            if (BaseApplication.currentUser.getActive().equals("1")
                    || BaseApplication.currentUser.getBankcard() == null
                    || BaseApplication.currentUser.getBankcard().equals("null")
                    || BaseApplication.currentUser.getHeadAddress().equals("/Uploads/face/default_face.png")
                    || BaseApplication.currentUser.getUserName().equals(BaseApplication.currentUser.getPhoneNum())) {
                // The profile counts as incomplete if any one of these holds: active is "1", the
                // bank card is missing or the literal string "null", the avatar is the default
                // path, or the nickname equals the phone number.
                perfectInfoText.setText(scoreTips[0]);

                // 领取奖分
                if(tag){
                    // Shows the bonus image and schedules its removal 3000 ms later through
                    // handler.
                    bonusImage.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(removeBonus, 3000);
                    tag = false;
                }
            } else {

                // Example: a star number of "3.5" parses to 3.5, fails the [2,3) test and passes
                // the [3,4) test, so labels[2] and tips[2] are shown. Only a value of exactly 5
                // matches the last test; a value above 5 matches none and leaves both texts as
                // they were.
                if (Float.parseFloat(BaseApplication.currentUser.getStarnum()) >= 2 && Float.parseFloat(BaseApplication.currentUser.getStarnum()) < 3) {
                    scoreTypeText.setText(scoreLevelLabels[1]);
                    perfectInfoText.setText(scoreTips[1]);
                } else if (Float.parseFloat(BaseApplication.currentUser.getStarnum()) >= 3 && Float.parseFloat(BaseApplication.currentUser.getStarnum()) < 4) {
                    scoreTypeText.setText(scoreLevelLabels[2]);
                    perfectInfoText.setText(scoreTips[2]);
                } else if (Float.parseFloat(BaseApplication.currentUser.getStarnum()) >= 4 && Float.parseFloat(BaseApplication.currentUser.getStarnum()) < 5) {
                    scoreTypeText.setText(scoreLevelLabels[3]);
                    perfectInfoText.setText(scoreTips[3]);
                } else if (Float.parseFloat(BaseApplication.currentUser.getStarnum()) == 5) {
                    scoreTypeText.setText(scoreLevelLabels[4]);
                    perfectInfoText.setText(scoreTips[4]);
                }

                // A complete profile hides the bonus image at once, even if a hide message is
                // still pending.
                bonusImage.setVisibility(View.GONE);
            }

            /** 已缴保证金 */
            if (BaseApplication.currentUser.getIsCompany().equals("1")) {
                // Company accounts are compared with getBondMoneyCompany and other accounts with
                // getBondMoneyUser. Example: paid "500" against a required "1000" shows the prompt
                // text and hides the image; a paid amount equal to or above the requirement shows
                // the image instead.
                if (Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany())) {
                    certificationText.setVisibility(View.VISIBLE);
                    certificationImage.setVisibility(View.GONE);
                } else {
                    certificationText.setVisibility(View.GONE);
                    certificationImage.setVisibility(View.VISIBLE);
                }
            } else {
                if (Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyUser())) {
                    certificationText.setVisibility(View.VISIBLE);
                    certificationImage.setVisibility(View.GONE);
                } else {
                    certificationText.setVisibility(View.GONE);
                    certificationImage.setVisibility(View.VISIBLE);
                }
            }

            /** 实人认证 */
            if (BaseApplication.currentUser.getActive().equals("0")) {
                // Active "0" gets the re-upload prompt; any other value shows the masked ID
                // number.
                identityNumText.setText("您的信息审核未通过，点击重新上传");
            } else {

                // Keeps the first six and last four characters with eight asterisks between them.
                // Example: "123456789012345678" becomes "123456********5678". The ID must have at
                // least six characters, or substring throws.
                identityNumText.setText(BaseApplication.currentUser.getIdCard().substring(0, 6)
                        + "********"
                        + BaseApplication.currentUser.getIdCard().substring(BaseApplication.currentUser.getIdCard().length() - 4, BaseApplication.currentUser.getIdCard().length()));
            }

            /** 绑定手机号 */
            char[] phoneNumChar = BaseApplication.currentUser.getPhoneNum().toCharArray();
            // Only 11-character numbers are masked, with positions 3 to 6 replaced. Example:
            // "12345678901" becomes "123****8901". A number of any other length leaves
            // phoneNumText unchanged.
            if (phoneNumChar.length == 11) {
                String phoneNum = "";
                for (int i = 0; i < 11; i++) {
                    if (i != 3 && i != 4 && i != 5 && i != 6) {
                        phoneNum += phoneNumChar[i];
                    } else {
                        phoneNum += "*";
                    }

                }
                phoneNumText.setText(phoneNum);
            }

            /** 添加银行卡 */
            if (BaseApplication.currentUser.getBankcard() == null || BaseApplication.currentUser.getBankcard().equals("") || BaseApplication.currentUser.getBankcard().equals("null") || BaseApplication.currentUser.getBankcard().equals(null)) {
                // Reached when the bank card is null, empty or the literal string "null"; in that
                // case no card is shown.
                bankNumText.setText("一键提现");
            } else {
                // Uses the same six-asterisks-four masking as the ID number, so the card number
                // also needs at least six characters.
                bankNumText.setText(BaseApplication.currentUser.getBankcard().substring(0, 6)
                        + "********"
                        + BaseApplication.currentUser.getBankcard().substring(BaseApplication.currentUser.getBankcard().length() - 4, BaseApplication.currentUser.getBankcard().length()));
            }

            /** 上传头像 */
            if (BaseApplication.currentUser.getHeadAddress().equals("/Uploads/face/default_face.png")) {
                // The default avatar path counts as "no avatar" here, the same test the
                // incomplete-profile check uses.
                headStateText.setText("真实照片易获取客户信任");
            } else {
                headStateText.setText("头像已上传");
            }

            /** 完善昵称 */
            if (BaseApplication.currentUser.getUserName().equals(BaseApplication.currentUser.getPhoneNum())) {
                // A nickname equal to the phone number counts as unset.
                nickStateText.setText("点击此处");
            } else {
                nickStateText.setText(BaseApplication.currentUser.getUserName());
            }

            /** 填写推荐人 */
            if (BaseApplication.currentUser.getTjCount().equals("0")) {
                // A referral count of "0" shows the prompt; otherwise the count is shown, e.g. "3"
                // gives a sentence saying three workers were referred.
                recommendStateText.setText("点击此处");
            } else {
                recommendStateText.setText("已成功推荐" + BaseApplication.currentUser.getTjCount() + "位师傅");
            }

            /** 已接订单 */
            if (BaseApplication.currentUser.getPingJiaOrderNum() != null) {
                // The array must hold at least five elements; they are displayed from the last
                // element to the first.
                orderCount1.setText(BaseApplication.currentUser.getPingJiaOrderNum()[4] + "单");
                orderCount2.setText(BaseApplication.currentUser.getPingJiaOrderNum()[3] + "单");
                orderCount3.setText(BaseApplication.currentUser.getPingJiaOrderNum()[2] + "单");
                orderCount4.setText(BaseApplication.currentUser.getPingJiaOrderNum()[1] + "单");
                orderCount5.setText(BaseApplication.currentUser.getPingJiaOrderNum()[0] + "单");
                // Returning here keeps the zero fills at the end of the method from overwriting
                // the real counts. A logged-in user whose array is null falls through and gets
                // zeros.
                return;
            }
        }else {
            // Logged-out branch: the date prefix is still shown, and every row gets placeholder
            // text instead of user data.
            TextView t = (TextView) rootView.findViewById(R.id.star_rating_time_of);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            t.setText("截止" + simpleDateFormat.format(date) + "您的累计星级评分结果");

            // 进度条
            scoreProgress.setProgress((float) 0);
            // These placeholder texts are string literals, not entries from scoreLevelLabels or
            // scoreTips.
            scoreTypeText.setText("「当前评分低」  服务较差");
            perfectInfoText.setText("立即完善资料增加星级评分");

            // The same once-per-instance bonus display as in the logged-in branch, controlled by
            // the same tag.
            if(tag){
                bonusImage.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(removeBonus, 3000);
                tag = false;
            }

            // 完善信息
            certificationText.setVisibility(View.VISIBLE);
            certificationImage.setVisibility(View.GONE);
            identityNumText.setText("请完善信息");
            phoneNumText.setText("请完善信息");
            bankNumText.setText("一键提现");
            headStateText.setText("真实照片易获取客户信任");
            nickStateText.setText("点击此处");
            recommendStateText.setText("点击此处");
        }

        // 已接订单
        orderCount1.setText("0" + "单");
        orderCount2.setText("0" + "单");
        orderCount3.setText("0" + "单");
        orderCount4.setText("0" + "单");
        orderCount5.setText("0" + "单");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_star_rating, container, false);

        // 打开可视化控件自适应布局支持
        AutoLayoutConifg.getInstance().useDeviceSize();
        // 软键盘始终隐藏
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // 加载提交显示框
        loadingDialog = new LoadingDialog(getActivity(), "支付中...");
        // 点击外部不可取消加载框
        loadingDialog.setCanceledOnTouchOutside(false);
        // 注册监听
        if (starRatingReceiver == null) {
            // The null check registers the receiver only once per fragment instance, even if
            // onCreateView runs again for a recreated view. It is registered on the activity and
            // unregistered from getActivity() in onDestroy.
            starRatingReceiver = new StarRatingReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weldero.msater.receiver.StarRatingReceiver");
            getActivity().registerReceiver(starRatingReceiver, intentFilter);
        }

        httpHelper  = new ApiClient();

        // The order matters: views are found first, then listeners are attached, then the views
        // are filled with data.
        initControl();
        setControlListeners();
        processBundleInfo();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera or gallery returns nothing to upload.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request 800 comes from the camera. Without an output URI, the camera intent
                // returns a small bitmap under the "data" extra.
                case 800:
                    Bitmap b = (Bitmap)data.getExtras().get("data");
                    // compressAndSave receives 256 and 256 and returns a name that is appended to
                    // SignUtils.imageDir. The bitmap is recycled afterwards because only the saved
                    // file is uploaded.
                    String file = SignUtils.imageDir + ImageUtils.compressAndSave(b, 256, 256);
                    b.recycle();
                    // Whether to upload is decided by the application's networkConnected flag;
                    // when offline, only a toast is shown.
                    if (BaseApplication.networkConnected)
                        uploadImage(file, "face");
                    else
                        ToastUtils.show(getActivity(), "请检查网络连接");
                    break;
                // Request 801 comes from the gallery. The returned URI is decoded through the
                // content resolver; a null bitmap shows a toast and stops before anything is saved
                // or uploaded.
                case 801:
                    Uri uri = data.getData();
                    ContentResolver cr = getActivity().getContentResolver();
                    Bitmap bm = ImageUtils.decodeUri(cr, uri);
                    if (bm == null) {
                        ToastUtils.show(getActivity(), "图片上传失败，请重新上传");
                        break;
                    }
                    String f = SignUtils.imageDir + ImageUtils.compressAndSave(bm, 256, 256);
                    if (BaseApplication.networkConnected) uploadImage(f, "face");
                    else
                        ToastUtils.show(getActivity(), "请检查网络连接");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed below fall through the switch and do nothing.
        switch (v.getId()) {

            // The grading-rule link and question 2 open the same guide, "49"; question 1 opens
            // "48" and question 3 opens "50". Each id is passed as a string under "id".
            case R.id.star_rating_grading_rule:
            case R.id.star_rating_question02:{
                openGuideDetail("49");
            }break;

            case R.id.star_rating_question01:{
                openGuideDetail("48");
            }break;

            case R.id.star_rating_question03:{
                openGuideDetail("50");
            }break;

            // 已接订单
            case R.id.star_rating_evelution:{
                // Passes the clicked view's own id as "id", and ContainerActivityT uses it to pick
                // the page to show.
                if (BaseApplication.loggedIn) {
                    Intent intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", v.getId());
                    startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "请先登入");
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;

            // 实人认证
            case R.id.star_rating_identity_verification:{
                // The dialog depends on the active value: "1" means under review, "2" and "3" both
                // mean success, and any other value, including "0", gets the failure dialog whose
                // button reopens registration. When logged out, this row opens login without a
                // toast.
                Intent intent;
                if (BaseApplication.loggedIn) {
                    SurePayDialog.Builder builder;
                    if (BaseApplication.currentUser.getActive().equals("1")) {
                        builder = new SurePayDialog.Builder(getContext()).setTitle("抱歉，您的信息正在审核");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                    } else {
                        if (BaseApplication.currentUser.getActive().equals("2")) {
                            builder = new SurePayDialog.Builder(getContext()).setTitle("您的身份认证成功");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                        } else if (BaseApplication.currentUser.getActive().equals("3")) {
                            builder = new SurePayDialog.Builder(getContext()).setTitle("您的身份认证成功");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                        } else {

                            builder = new SurePayDialog.Builder(getContext()).setTitle("抱歉，您的信息审核未通过，请重新上传");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent intent;
                                    // Active "0" goes to JoinActivity; any other failing value
                                    // goes to CorporateIdentityJoinActivity. Both receive the user
                                    // id under "userId".
                                    if (BaseApplication.currentUser.getActive().equals("0")) // 信息审核不通过
                                        intent = new Intent(getActivity(), JoinActivity.class);
                                    else
                                        intent = new Intent(getActivity(), CorporateIdentityJoinActivity.class);
                                    intent.putExtra("userId", BaseApplication.currentUser.getUserId());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    // Every branch above assigns builder before this point, so the dialog always
                    // has a title and an OK button.
                    SurePayDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;

            // 绑定手机号
            case R.id.star_rating_bind_phone:{
                Intent intent;
                if (BaseApplication.loggedIn) {
                    // Opens ContainerActivityT with the change-phone layout id as the page
                    // selector.
                    intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", R.id.person_change_phone);
                    startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;

            // 保证金缴纳
            case R.id.star_rating_certification:{
                Intent intent;
                if (BaseApplication.loggedIn) {
                    if (BaseApplication.networkConnected) {
                        // Starts a user-info sync before opening the deposit page in
                        // ContainerActivityS. Nothing happens without a network connection, apart
                        // from a toast.
                        UserInfoSyncManager.startSync(BaseApplication.appContext);
                        intent = new Intent(getActivity(), ContainerActivityS.class);
                        intent.putExtra("id", R.id.mine_certification);
                        startActivity(intent);
                    } else{
                        ToastUtils.show(getActivity(), "请检查网络连接");
                    }
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;

            // 银行卡
            case R.id.star_rating_bank_card:{
                Intent intent;
                if (BaseApplication.loggedIn) {

                    if (BaseApplication.networkConnected){
                        intent = new Intent(getActivity(), ContainerActivityT.class);
                        // Passes the fixed number 323455 instead of a resource id, so
                        // ContainerActivityT has to recognise this exact value.
                        intent.putExtra("id", 323455);
                        startActivity(intent);
                    } else{
                        ToastUtils.show(getActivity(), "请检查网络连接");
                    }
                } else {
                    ToastUtils.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;

            // 上传头像
            case R.id.star_rating_upload_head:{
                if (BaseApplication.loggedIn) {
                    // rootView is the anchor the popup is shown against at the bottom of the
                    // screen.
                    showAvatarPicker(rootView);
                } else {
                    ToastUtils.show(getActivity(), "请先登入");
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;

            // 完善昵称
            case R.id.star_rating_upload_nick:{
                Intent intent;
                if (BaseApplication.loggedIn) {
                    intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", R.id.person_change_nick);
                    startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;

            // 填写推荐人
            case R.id.star_rating_recommend:{
                Intent intent;
                if (BaseApplication.loggedIn) {
                    intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", R.id.mine_card_share);
                    // Besides the share page id, it passes "type" set to "1" to
                    // ContainerActivityT.
                    intent.putExtra("type","1");
                    startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }break;
        }
    }

    /**
     * An inner, non-static class, so it can call processBundleInfo on this fragment. Any broadcast
     * with the action registered in onCreateView triggers a full refresh of the page.
     */
    public class StarRatingReceiver extends  BroadcastReceiver{
        // 收到广播后刷新评分信息
        @Override
        public void onReceive(Context context, Intent intent) {
            processBundleInfo();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown: closes the loading dialog, unregisters the receiver from the same activity it
        // was registered on, stops the ring animation, and drops any pending hide message so
        // handler cannot touch bonusImage afterwards.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (starRatingReceiver != null) {
            getActivity().unregisterReceiver(starRatingReceiver);

        }
        if(scoreProgress != null){
            scoreProgress.stopAnimation();

        }
        if(handler !=null){
            handler.removeMessages(removeBonus);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 百度统计
        /**Fragment界面统计方式*/
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 百度统计
        /**Fragment界面统计方式*/
        StatService.onResume(this);
    }

    /**
     * Opens GuideDetailActivity with the guide id passed as a string extra.
     */
    private void openGuideDetail(String id){
        Intent intent = new Intent(getActivity(), GuideDetailActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * Opens ContainerActivityT with the given page id under "id", the same way several click cases
     * do inline.
     */
    private void openContainerPage(int id){
        Intent intent = new Intent(getActivity(), ContainerActivityT.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    private void showAvatarPicker(View rootView) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.popwindow_head, null, false);
        // The popup is focusable, so it receives touches and key events while open; it spans the
        // full width and wraps its content height.
        photoPopup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        photoPopup.setAnimationStyle(R.style.popup);
        photoPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        // Touching the popup's root view dismisses it and clears the field. Returning false lets
        // the touch continue to be handled.
        view.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (photoPopup != null && photoPopup.isShowing()) {
                    photoPopup.dismiss();
                    photoPopup = null;
                }
                return false;
            }
        });
        TextView camera = (TextView) view.findViewById(R.id.tack_photo);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 800 matches the camera case in onActivityResult.
                startActivityForResult(intent, 800);
                photoPopup.dismiss();
            }
        });
        TextView choose = (TextView) view.findViewById(R.id.tack_choose);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Any image type is accepted from ACTION_GET_CONTENT; request code 801 matches the
                // gallery case in onActivityResult.
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 801);
                photoPopup.dismiss();
            }
        });
        TextView cancle = (TextView) view.findViewById(R.id.tack_cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPopup.dismiss();
            }
        });
    }

    /**
     * 上传图片
     * @param fileName
     */
    private void uploadImage(String fileName, final String imgSort) {
        // The dialog opened here is closed through dismissLoading from the callbacks below, or
        // after the follow-up profile request.
        loadingDialog.show();
        long timeStamp = System.currentTimeMillis();
        // The same timestamp goes into both the signed string and the query, and "sort" tells the
        // server what kind of image this is ("face" for the avatar).
        String url = Api.updateFileUrl + SignUtils.sign("updatefile" + timeStamp + "SIGN_SALT")
                + "&timestamp=" + timeStamp + "&sort=" + imgSort;
        RequestParams params = new RequestParams(url);
        // The saved file is sent as the multipart "file" field; no content type is given.
        params.setMultipart(true);
        params.addBodyParameter("file", new File(fileName), null);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Runs on the main thread with the raw response body; a result code of 200 starts
                // the second request.
                handleUploadResponse(result);
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.show(getActivity(), "图片上传失败，请重新上传");
                dismissLoading();
            }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dismissLoading();
            }
            @Override
            public void onFinished() {
                // onFinished closes the dialog after success, error or cancellation alike.
                dismissLoading();
            }
        });
    }


    /**
     * A "code" of "200" means "data" holds the uploaded image's path on the server. Any other
     * code, a missing field or a body that is not JSON closes the dialog and shows a toast.
     */
    private void handleUploadResponse(String result) {
        try {
            JSONObject resultObject = new JSONObject(result);
            String    resultCode    = resultObject.getString("code");
            if (resultCode.equals("200")) {
                updateHeadAddress(resultObject.getString("data"));
            } else {
                dismissLoading();
                ToastUtils.show(getActivity(), "上传失败,请重新上传");
            }
        } catch (JSONException e) {
            dismissLoading();
            ToastUtils.show(getActivity(), "上传失败,请重新上传");
        }
    }

    private void updateHeadAddress(final String headAddress) {
        // A new map is built on each call and kept in the field that the background runnable
        // reads.
        updateParams = new HashMap<String, String>();
        updateParams.put("user_id", BaseApplication.currentUser.getUserId());
        updateParams.put("face", headAddress);
        // The form post blocks, so it runs on a background thread; every UI change from here on is
        // posted back to the main thread.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long   timeStamp    = System.currentTimeMillis();
                // Signed the same way as the upload, with "upduserinfo" in place of "updatefile".
                String url          = Api.updUserInfoUrl + SignUtils.sign("upduserinfo" + timeStamp + "SIGN_SALT") + "&timestamp=" + timeStamp;
                String resultStr    = httpHelper.postForm(updateParams, "UTF-8", url);
                try {
                    final JSONObject resultObject   = new JSONObject(resultStr);
                    String           resultCode     = resultObject.getString("code");
                    if (resultCode.equals("200")) {
                        // 成功后将头像字符串保存到本地
                        BaseApplication.currentUser.setHeadAddress(headAddress);
                        try {
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException e) { }
                        // 更新界面显示
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                headStateText.setText("头像已上传");
                                processBundleInfo();
                                UserInfoSyncManager.startSync(getActivity().getApplicationContext());
                            }
                        });
                        // This can be called from the background thread because dismissLoading
                        // posts the dismissal to the main thread.
                        dismissLoading();
                        ToastUtils.showOnUiThread(getActivity(), "上传头像成功");
                    } else {
                        dismissLoading();
                        ToastUtils.showOnUiThread(getActivity(), "上传头像失败,请重新上传");
                    }
                } catch (JSONException e) {
                    // Also reached when the response is not JSON or has no "code" field.
                    dismissLoading();
                    ToastUtils.showOnUiThread(getActivity(), "上传头像失败,请重新上传");
                }
            }
        });
    }

    /**
     * dismiss加载控件
     */
    private void dismissLoading(){
        // Posts the dismissal to the main thread, so both the xUtils callbacks and the background
        // profile request can use it.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }
}
