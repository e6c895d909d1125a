/*
 * Shows the user's invitation code and a QR code, and shares an invitation message through
 * ShareSDK's one-key share panel to one of four platforms. On each resume, a logged-in user's QR
 * bitmap is built on a background thread from a signed value plus the user id, then shown; a
 * logged-out user sees a bundled QR image and a login prompt. shareTo attaches an image path,
 * reusing a cached JPEG named per user (or the logged-out name), or creating one through
 * createQrBitmap and saveQrBitmap. onClick routes taps to login, a clipboard copy, a guide screen
 * or sharing.
 */
package com.weldero.msater.fragment.info;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.SignUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class ShareFragment extends Fragment implements View.OnClickListener{

    private View rootView;

    private TextView codeView;
    private TextView copyView;

    private ImageView qrCodeView;
    private ImageView selfQrCodeView;

    private TextView guideView;

    private AutoLinearLayout wxLayout;
    private AutoLinearLayout wxMomentsLayout;
    private AutoLinearLayout qqLayout;
    private AutoLinearLayout qqZoneLayout;

    /**
     * Set by the background task started in onResume, and null until it finishes or when encoding
     * fails; recycled in onDestroy.
     */
    private Bitmap qrBitmap;

    //---------------------------------------------------------------------------------

    private void initViews() {

        codeView = (TextView) rootView.findViewById(R.id.share_code);

        copyView = (TextView) rootView.findViewById(R.id.share_copy);

        qrCodeView = (ImageView) rootView.findViewById(R.id.share_qc_code);
        selfQrCodeView = (ImageView) rootView.findViewById(R.id.share_qc_code_self);

        guideView = (TextView) rootView.findViewById(R.id.share_guide);

        wxLayout = (AutoLinearLayout) rootView.findViewById(R.id.share_wx);
        wxMomentsLayout = (AutoLinearLayout) rootView.findViewById(R.id.share_wx_pyq);
        qqLayout = (AutoLinearLayout) rootView.findViewById(R.id.share_qq);
        qqZoneLayout = (AutoLinearLayout) rootView.findViewById(R.id.share_qq_zone);
    }

    private void initListeners() {
        codeView.setOnClickListener(this);
        copyView.setOnClickListener(this);
        guideView.setOnClickListener(this);
        wxLayout.setOnClickListener(this);
        wxMomentsLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qqZoneLayout.setOnClickListener(this);
    }

    private void shareTo(String platform) {
        OnekeyShare oks = new OnekeyShare();
        // With null, no platform is set on the share; each caller in onClick passes a platform
        // name.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.disableSSOWhenAuthorize();
        oks.setText("不用蹲点挂靠，让装修师傅轻松找到活！不收一分钱全程免费！");

        if (BaseApplication.loggedIn) {
            // The phone number serves as the invitation code, the same value onClick copies to the
            // clipboard.
            oks.setTitle("装修师傅的接单神器，邀请码"+ BaseApplication.currentUser.getPhoneNum());
        } else {
            oks.setTitle("装修师傅的接单神器");
        }

        oks.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        oks.setTitleUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        oks.setSiteUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");

        // Reuse the saved QR image if present, otherwise generate and save one
        String imagePath;
        if (BaseApplication.loggedIn) {
            // Cache names match saveQrBitmap: "USER&" plus the user id plus ".jpg" when logged in,
            // the SYSTEM name otherwise; an existing file is reused without encoding again.
            File file = new File(SignUtils.cacheDir+"USER"+"&"+BaseApplication.currentUser.getUserId()+".jpg");
            if (file.exists()) {
                imagePath = SignUtils.cacheDir+"USER"+"&"+BaseApplication.currentUser.getUserId()+".jpg";
            } else {
                // Uses the bitmap from onResume if that task has finished; otherwise it encodes
                // the same content synchronously here.
                if (qrBitmap != null) {
                    imagePath = SignUtils.cacheDir+saveQrBitmap(qrBitmap);
                } else {
                    // Same content as onResume: the signature of a fixed prefix plus the user id,
                    // followed by the user id itself.
                    Bitmap iconBitmap = createQrBitmap(SignUtils.sign("<INVITATION_SALT>" + BaseApplication.currentUser.getUserId()) + BaseApplication.currentUser.getUserId());
                    imagePath = SignUtils.cacheDir+saveQrBitmap(iconBitmap);
                }
            }
        } else {
            File file = new File(SignUtils.cacheDir+"SYSTEM"+"&"+"craftbot"+".jpg");
            if (file.exists()) {
                imagePath = SignUtils.cacheDir+"SYSTEM"+"&"+"craftbot"+".jpg";
            } else {
                // Logged out, the bundled QR image resource is saved and shared.
                Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_code);
                imagePath = SignUtils.cacheDir+saveQrBitmap(iconBitmap);
            }
        }
        oks.setImagePath(imagePath);

        oks.show(getActivity());
    }

    public Bitmap createQrBitmap(String content) {
        try {
            // Null or empty content yields null and no encoding is attempted.
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            } else {
                Hashtable<EncodeHintType, String> qrParam = new Hashtable<>();
                qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");

                QRCodeWriter writer = new QRCodeWriter();

                int width = 500;
                int height = 500;
                // zxing scales the QR modules to a 500 by 500 matrix with UTF-8 content; each set
                // cell becomes a black pixel and each clear cell a white one.
                BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, qrParam);

                int[] pixels = new int[width*height];
                // Pixels are stored row by row with stride width, as setPixels reads them; e.g.
                // x=3, y=2 goes to index 2*500+3 = 1003.
                for (int y=0;y<width;y++) {
                    for (int x=0;x<height;x++) {
                        if (matrix.get(x, y)) {
                            pixels[y*width+x] = 0xFF000000;
                        } else {
                            pixels[y*width+x] = 0xFFFFFFFF;
                        }
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels,0,width,0,0,width,height);
                return bitmap;
            }
        } catch (WriterException | OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 60 into SignUtils.cacheDir and returns only the file
     * name, which callers join to cacheDir. On an exception the stream is closed and the partly
     * written file deleted, but the name is still returned.
     */
    public String saveQrBitmap(Bitmap bitmap) {

        String fileName;
        if (BaseApplication.loggedIn) {
            fileName = "USER"+"&"+BaseApplication.currentUser.getUserId()+".jpg";
        } else {
            fileName = "SYSTEM"+"&"+"craftbot"+".jpg";
        }

        File file = new File(SignUtils.cacheDir);
        if (!file.exists()) {
            // mkdir creates only the last directory level, so the parent of cacheDir must already
            // exist.
            file.mkdir();
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(SignUtils.cacheDir+fileName);
            if (fileOutputStream != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (Exception ignored) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                }
                new File(SignUtils.cacheDir+fileName).delete();
            }
        }
        return fileName;
    }

    //---------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Stays null for branches that return; only share_code while logged out and share_guide
        // reach startActivity.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.share_code:
                if (!BaseApplication.loggedIn) {
                    intent = new Intent(getActivity(), LoginActivity.class);
                } else {
                    // A tap on the code while logged in does nothing.
                    return;
                }
                break;
            case R.id.share_copy:
                if (BaseApplication.loggedIn) {
                    ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the phone number, which is the invitation code shown on screen; while
                    // logged out the tap does nothing.
                    cmb.setText(BaseApplication.currentUser.getPhoneNum());
                    ToastUtil.showMessage(getActivity(),"邀请码已复制");
                    return;
                } else {
                    return;
                }
            case R.id.share_guide:
                intent = new Intent(getActivity(), GuideDetailActivity.class);
                // Passed as a String, so GuideDetailActivity has to read it as a string extra.
                intent.putExtra("id","46");
                break;
            case R.id.share_wx:
                // Each share branch initialises ShareSDK with this activity, looks up the
                // platform, then passes its name to shareTo.
                ShareSDK.initSDK(getActivity());
                shareTo(ShareSDK.getPlatform(Wechat.NAME).getName());
                return;
            case R.id.share_wx_pyq:
                ShareSDK.initSDK(getActivity());
                shareTo(ShareSDK.getPlatform(WechatMoments.NAME).getName());
                return;
            case R.id.share_qq:
                ShareSDK.initSDK(getActivity());
                shareTo(ShareSDK.getPlatform(QQ.NAME).getName());
                return;
            case R.id.share_qq_zone:
                ShareSDK.initSDK(getActivity());
                shareTo(ShareSDK.getPlatform(QZone.NAME).getName());
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_share,container,false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        initListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (qrBitmap != null) {
            // Frees the pixel memory of the latest QR bitmap; older bitmaps were dropped in
            // onResume by nulling the field, without recycling.
            qrBitmap.recycle();
        }
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);

        // Runs on each resume, so returning from the login screen after logging in switches to the
        // personal code and QR image.
        if (!BaseApplication.loggedIn) {
            codeView.setText("登入获取邀请码");
            qrCodeView.setImageResource(R.mipmap.qr_code);
            qrCodeView.setVisibility(View.VISIBLE);
            selfQrCodeView.setVisibility(View.GONE);
        } else {
            codeView.setText(BaseApplication.currentUser.getPhoneNum());
            // Cleared first so that a share tapped before the new bitmap is ready encodes its own
            // rather than using an older one.
            qrBitmap = null;

            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    qrBitmap = createQrBitmap(SignUtils.sign("<INVITATION_SALT>" + BaseApplication.currentUser.getUserId()) + BaseApplication.currentUser.getUserId());
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // On the main thread, swaps the bundled image for the personal QR code
                            // once encoding is done.
                            selfQrCodeView.setImageBitmap(qrBitmap);
                            qrCodeView.setVisibility(View.GONE);
                            selfQrCodeView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }
}
