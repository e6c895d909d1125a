/*
 * Shows the invite-a-friend promotion page: it inflates the layout, loads five banner images with
 * Picasso, and fills in the user's invite code and invited-friend count from
 * BaseApplication.currentUser. The invite code is the user's phone number. Taps go to onClick,
 * which does one of three things: it copies the code to the clipboard, opens a share picker, or
 * opens a reward dialog chosen by the invited count. showShareDialog builds the share picker once
 * and keeps it in shareDialog, and each of the picker's four buttons calls shareInvite with one
 * ShareSDK platform name. onCreateView must run before any click, since the views and listeners
 * are bound there.
 */
package com.weldero.msater.fragment.promotion;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.dialog.NoviceInviteDialog;
import com.weldero.msater.dialog.ShareChooseDialog;
import com.weldero.msater.utils.toast.ToastUtils;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class InviteFriendFragment extends Fragment implements View.OnClickListener {


    /**
     * Inflated layout root; initViews looks up every child view from it, so it must be set first.
     */
    private View rootView;
    /**
     * Five banner slots, each filled from a remote image in onCreateView.
     */
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ImageView imageView5;
    private TextView inviteCodeText;
    /**
     * Shows the raw invited-friend count string from the current user.
     */
    private TextView countText;
    private TextView guideText;
    private AutoLinearLayout copyLayout;
    private TextView inviteButton;
    private TextView receiveButton;

    /**
     * 分享选择dialog
     */
    private ShareChooseDialog shareDialog;

    /**
     * 初始化控件
     */
    private void initViews() {
        imageView1 = (ImageView) rootView.findViewById(R.id.invite_friend_imageview01);
        imageView2 = (ImageView) rootView.findViewById(R.id.invite_friend_imageview02);
        imageView3 = (ImageView) rootView.findViewById(R.id.invite_friend_imageview03);
        imageView4 = (ImageView) rootView.findViewById(R.id.invite_friend_imageview04);
        imageView5 = (ImageView) rootView.findViewById(R.id.invite_friend_imageview05);
        inviteCodeText = (TextView) rootView.findViewById(R.id.invite_friend_code);
        copyLayout = (AutoLinearLayout) rootView.findViewById(R.id.invite_friend_copy);
        inviteButton = (TextView) rootView.findViewById(R.id.invite_friend_invite);
        countText = (TextView) rootView.findViewById(R.id.invite_friend_count);
        receiveButton = (TextView) rootView.findViewById(R.id.invite_friend_receive);
        guideText = (TextView) rootView.findViewById(R.id.invite_friend_guide);
    }

    /**
     * 分享api封装
     *
     * @param name 平台名称
     */
    private void shareInvite(String name) {
        // Builds a one-key share with fixed text, title, links and image. The title carries the
        // user's phone number as the invite code, so currentUser must be non-null here.
        OnekeyShare oks = new OnekeyShare();
        // The platform is only forced when a name is given; with null it is left unset.
        if (name != null) {
            oks.setPlatform(name);
        }
        oks.disableSSOWhenAuthorize();
        oks.setText("装修师傅轻松找活！全程免费，现在加入即可领取限时福利哦！");
        oks.setTitle("邀请你一起赚钱，邀请码" + BaseApplication.currentUser.getPhoneNum());
        oks.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        oks.setTitleUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        oks.setSiteUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        oks.setImageUrl("http://www.service-host.example/Public/think/images/huodong/hd-index2.png");
        // Shown on the hosting activity, so the fragment must be attached when this runs.
        oks.show(getActivity());
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // Only these three views react to taps; the images and texts are display-only.
        copyLayout.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        receiveButton.setOnClickListener(this);
    }

    /**
     * 显示分享选择dialog
     */
    private void showShareDialog() {
        // Builds the dialog only on the first call and does nothing on later calls. Callers must
        // therefore still set its options and call show themselves.
        if (shareDialog == null) {
            shareDialog = new ShareChooseDialog.Builder(getActivity())
                    .setPyqListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each of the four listeners does the same steps: it initialises
                            // ShareSDK before looking up its platform, passes that platform's name
                            // to shareInvite, and then closes the picker.
                            ShareSDK.initSDK(getActivity());
                            Platform qq = ShareSDK.getPlatform(WechatMoments.NAME);
                            shareInvite(qq.getName());
                            dialog.cancel();
                        }
                    }).setWxListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareSDK.initSDK(getActivity());
                            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                            shareInvite(wechat.getName());
                            dialog.cancel();
                        }
                    }).setXlListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareSDK.initSDK(getActivity());
                            Platform zone = ShareSDK.getPlatform(QZone.NAME);
                            shareInvite(zone.getName());
                            dialog.cancel();
                        }
                    }).setQqListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareSDK.initSDK(getActivity());
                            Platform qq = ShareSDK.getPlatform(QQ.NAME);
                            shareInvite(qq.getName());
                            dialog.cancel();
                        }
                    }).create();
        }
    }

    /**
     * View点击回调
     *
     * @param v 被点击view
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; any other id falls to default and is ignored.
        switch (v.getId()) {
            case R.id.invite_friend_copy:
                //复制操作
                if (BaseApplication.loggedIn) {
                    ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cmb.setText(BaseApplication.currentUser.getPhoneNum());
                    ToastUtils.show(getActivity(), "邀请码已复制");
                }

                break;
            case R.id.invite_friend_invite:
                //进入分享call
                showShareDialog();
                shareDialog.setCanceledOnTouchOutside(true);
                shareDialog.show();
                break;
            case R.id.invite_friend_receive:
                NoviceInviteDialog dialog;
                // tjCount is the invited-friend count held as a string; "0" opens a dialog that
                // only offers to go and share.
                if (BaseApplication.currentUser.getTjCount().equals("0")) {
                    //尚未邀请到好友，引导去分享
                    dialog = new NoviceInviteDialog.Builder(getActivity())
                            .setTitle("您暂未邀请到好友\n快去邀请吧")
                            .setImageResource(R.mipmap.novice_invite_image02).setShare2Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    showShareDialog();
                                    shareDialog.setCanceledOnTouchOutside(true);
                                    shareDialog.show();
                                }
                            }).create();
                } else if (BaseApplication.currentUser.getTjCount().equals("1") && BaseApplication.currentUser.getIsCompany().equals("0")) {
                    //邀请到1位好友，可去开通新技能或继续分享
                    dialog = new NoviceInviteDialog.Builder(getActivity())
                            .setTitle("获得开通1项新技能\n评分已增加2%")
                            .setImageResource(R.mipmap.novice_invite_image01).setAddSkillListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent intent = new Intent(getActivity(), ContainerActivityS.class);
                                    // This is the same container id that SkillWelfareFragment uses
                                    // for its add or modify skill action.
                                    intent.putExtra("id", 623456);
                                    startActivity(intent);
                                }
                            }).setShare1Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    showShareDialog();
                                    shareDialog.setCanceledOnTouchOutside(true);
                                    shareDialog.show();
                                }
                            }).create();
                } else {
                    //显示已增加的评分，每位好友2%，最多10%
                    int count = Integer.parseInt(BaseApplication.currentUser.getTjCount());
                    int shouldAdd;
                    if (count <= 5) {
                        shouldAdd = Integer.parseInt(BaseApplication.currentUser.getTjCount()) * 2;
                    } else {
                        shouldAdd = 10;
                    }
                    dialog = new NoviceInviteDialog.Builder(getActivity())
                            .setTitle("评分已增加" + shouldAdd + "%")
                            .setImageResource(R.mipmap.novice_invite_image02).setShare2Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    showShareDialog();
                                    shareDialog.setCanceledOnTouchOutside(true);
                                    shareDialog.show();
                                }
                            }).create();
                }
                // Every branch above assigns dialog, so it can always be shown here; tapping
                // outside dismisses it.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Fragment创建回调
     *
     * @param savedInstanceState 保存的实例
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * view创建回调
     *
     * @param inflater           加载器
     * @param container          容器
     * @param savedInstanceState 保存的实例
     * @return 该fragment的view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_invite_friend, container, false);
        // Applies the autolayout device-size setting before the views are looked up and bound.
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();

        // Each image is fetched by its URL into its own slot, using the application context rather
        // than the activity.
        Picasso.with(BaseApplication.appContext)
                .load("http://www.service-host.example/Uploads/master/invite_friend_image01.jpg").into(imageView1);
        Picasso.with(BaseApplication.appContext)
                .load("http://www.service-host.example/Uploads/master/invite_friend_image02.jpg").into(imageView2);
        Picasso.with(BaseApplication.appContext)
                .load("http://www.service-host.example/Uploads/master/invite_friend_image03.jpg").into(imageView3);
        Picasso.with(BaseApplication.appContext)
                .load("http://www.service-host.example/Uploads/master/invite_friend_image04.jpg").into(imageView4);
        Picasso.with(BaseApplication.appContext)
                .load("http://www.service-host.example/Uploads/master/invite_friend_image05.png").into(imageView5);
        // The invite code shown is the phone number, the same value that is copied and shared.
        inviteCodeText.setText("我的邀请码        " + BaseApplication.currentUser.getPhoneNum());
        // Static rules text that matches the reward logic in onClick: 2% per friend, at most 10%
        // in all.
        guideText.setText("1、活动时间：2018年6月15日-2019年7月15日\n" +
                "2、本次活动针对师傅APP新用户；\n" +
                "3、邀请好友1位 可开通一项新技能 增加评分2%；\n" +
                "      邀请好友2位 再增加评分2%；\n" +
                "      邀请好友3位 再增加评分2%；\n" +
                "      邀请好友4位 再增加评分2%；\n" +
                "      邀请好友5位及以上 再增加评分2%\n" +
                "     （ 最多累积增加10%评分）\n" +
                "4、被邀请好友需注册并审核成功算作有效邀请；\n" +
                "5、邀请时间与好友注册时间需在活动时间内；\n" +
                "特别提示：\n" +
                "1、请下载最新版示例科技师傅，以免影响正常使用；\n" +
                "2、如发现作弊行为，主办方有权取消相关奖励；\n" +
                "3、最终解释权归示例科技。");
        // Displays the count unchanged; onClick parses the same string to pick the reward dialog.
        countText.setText(BaseApplication.currentUser.getTjCount());
        return rootView;
    }

    /**
     * Fragment生命周期监听
     */
    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the statistics service records this fragment as a page.
        StatService.onPause(this);
    }

    /**
     * Fragment生命周期监听
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
