/*
 * Shows a verification-code dialog for the current user: their phone number, a code field, a
 * button that requests a code and a confirm button that passes the typed code back. Requesting a
 * code posts a signed form on a background thread. On a "201" reply it starts a 60-second
 * countdown held in BaseApplication.pendingCount, so the wait carries over when the dialog is
 * closed and rebuilt. A Handler polls that shared counter once a second to relabel the button, and
 * it re-enables requests when the counter reads zero. build() sends a first request by itself when
 * the network is up and no countdown is running.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.service.CountDownService;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取验证码 弹窗
 */

public class ObtainCodeDialog extends Dialog {
    public ObtainCodeDialog(Context context, int theme) {
        super(context, theme);
    }

    public ObtainCodeDialog(Context context) {
        super(context);
    }

    /**
     * Receives the dialog and the typed code, which is never empty; the dialog is not closed for
     * the caller, so the listener decides whether to dismiss it.
     */
    public interface OnCodeConfirmListener{
        void onConfirm(ObtainCodeDialog dialog, String code);
    }

    public static class Builder {
        private Context context;
        private InputMethodManager inputMethodManager;

        /**
         * Gate against overlapping requests: it is cleared as soon as a request starts, and set
         * again on a non-success reply, on a parse failure, or when the countdown reaches zero.
         */
        private boolean canObtainCode=true;
        private ApiClient requester;
        private TextView obtainButton,sureButton;
        private EditText codeEdit;

        private OnCodeConfirmListener confirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Polls the shared counter rather than counting down itself: each message shows
         * pendingCount and reschedules one second later, and the loop ends once pendingCount reads
         * 0. The id 2111 is only a tag, because handleMessage never checks msg.what.
         */
        private Handler countDownHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(BaseApplication.pendingCount==0){
                    canObtainCode=true;
                    obtainButton.setText("获取验证码");
                    return;
                }
                obtainButton.setText(BaseApplication.pendingCount+"s");
                countDownHandler.sendEmptyMessageDelayed(2111,1000);
            }
        };
        private TextWatcher codeWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The confirm button switches to its active background as soon as the field holds
                // any text, and back to the normal background when the field is emptied.
                if(!codeEdit.getText().toString().equals("")){
                    sureButton.setBackgroundResource(R.drawable.background_login_sure);
                }else{
                    sureButton.setBackgroundResource(R.drawable.background_login_normal);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        /**
         * Must run only after build(), since the success path writes to obtainButton.
         */
        private void sendVerifyCode(){
            canObtainCode=false;
            if(requester==null){
                requester=new ApiClient();
            }
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    Map<String,String> map=new HashMap<>();
                    map.put("user_id", BaseApplication.currentUser.getUserId());
                    map.put("eqb_id", BaseApplication.currentUser.getFieldOne());

                    // One read of the clock feeds both the signed string, built from a fixed
                    // prefix, this timestamp and a fixed suffix, and the timestamp query
                    // parameter, so the two always match.
                    long cur=System.currentTimeMillis();
                    String result= Api.postForm(map,"UTF-8",
                            Api.userSignPdfUrl+ SignUtils.sign("usersignpdf"+cur+"SIGN_SALT")+"&timestamp="+cur);
                    try {
                        JSONObject res=new JSONObject(result);
                        // Only the string "201" counts as success; any other code shows the
                        // server's message field and reopens the button for another try.
                        if(res.getString("code").equals("201")){
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show();
                                    // Sets the shared counter to 60 and labels the button before
                                    // the first tick is scheduled one second later, so "60s" shows
                                    // at once.
                                    BaseApplication.pendingCount=60;
                                    obtainButton.setText(BaseApplication.pendingCount+"s");
                                    context.startService(new Intent(context, CountDownService.class));
                                    countDownHandler.sendEmptyMessageDelayed(2111,1000);
                                }
                            });
                        }else{
                            ToastUtils.showToast(context,res.getString("message"));
                            canObtainCode=true;
                        }
                    } catch (JSONException e) {
                        ToastUtils.showToast(context,"数据解析失败");
                        canObtainCode=true;
                    }

                }
            });
        }

        public Builder setOnConfirmListener(OnCodeConfirmListener listener){
            this.confirmListener=listener;
            return this;
        }

        /**
         * Create the dialog with the set up parameters
         */
        public ObtainCodeDialog build() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }
            // instantiate the dialog with the custom Theme
            final ObtainCodeDialog dialog = new ObtainCodeDialog(context, R.style.Dialog);
            // inflate the layout and set components state and text
            View layout = inflater.inflate(R.layout.dialog_obtain_code, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            String number = BaseApplication.currentUser.getPhoneNum();
            ((TextView) layout.findViewById(R.id.dialog_obtain_code_phonenum))
                    .setText(number);
            codeEdit = (EditText) layout.findViewById(R.id.dialog_obtain_code_edit);
            codeEdit.addTextChangedListener(codeWatcher);
            obtainButton = (TextView) layout.findViewById(R.id.dialog_obtain_code_obtain);
            // A non-zero counter means a countdown from an earlier dialog is still running. The
            // button is then locked, shows the remaining seconds and resumes polling instead of
            // sending a new request.
            if(BaseApplication.pendingCount!=0){
                canObtainCode=false;
                obtainButton.setText(""+BaseApplication.pendingCount+"s");
                context.startService(new Intent(context,CountDownService.class));
                countDownHandler.sendEmptyMessageDelayed(2111,1000);
            }
            inputMethodManager=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            sureButton = (TextView) layout.findViewById(R.id.dialog_obtain_code_sure);
            // Without a listener, the confirm button gets no click handler at all.
            if(confirmListener!=null){
                sureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(codeEdit.getText().toString().equals("")){
                            ToastUtils.showTip(context,"请输入验证码");
                            return;
                        }
                        // The keyboard is hidden before the code is handed over, so it is already
                        // gone when the caller acts on the result.
                        if (inputMethodManager.isActive()) {//有输入法显示
                            inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
                        }
                        confirmListener.onConfirm(dialog,codeEdit.getText().toString());
                    }
                });
            }
            obtainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offline taps only show a tip; online taps while canObtainCode is false are
                    // ignored silently.
                    if(BaseApplication.networkConnected){
                        if(canObtainCode){
                            sendVerifyCode();
                        }
                    }else{
                        ToastUtils.showTip(context,"当前网络不可用，请重新连接");
                    }
                }
            });
            // Automatic first request, skipped when offline or while a countdown is still running.
            if(BaseApplication.networkConnected&&BaseApplication.pendingCount==0){
                sendVerifyCode();
            }

            dialog.setContentView(layout);

            return dialog;
        }
    }

}
