/*
 * Shows knowledge-guide entries for six category tabs, which map to server category ids 2 through
 * 7. Tapping a tab swaps its icon and label colour, then shows that id's cached list or fetches it
 * on a background thread. Fetched JSON becomes Guide objects, which are cached and displayed on
 * the main thread. Views must be found before listeners are bound, and both happen in onCreateView
 * before any load. A row tap opens GuideDetailActivity with the tapped Guide, and the support text
 * opens the work-order or login screen.
 */
package com.weldero.msater.fragment.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.WorkOrderActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.adapter.GuideQuestionAdapter;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.guide.Guide;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.weldero.msater.view.scroll.ScrollListView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指南模块的Fragment
 */
public class GuideFragment extends Fragment implements View.OnClickListener {

    private View rootView;   //根视图

    private TextView supportText;    //支持，跳转LoginActivity\WorkOrderActivity

    /**
     * Holds the server category id (2–7), not the tab position: tab n uses id n+1, so the default
     * 2 means the first tab.
     */
    private int selectedCategory = 2;   //被选中的分类
    /**
     * Indexed by tab position 0–5, which is the category id minus 2; for example, id 4 uses index
     * 2.
     */
    private int[] selectedIcons = {R.mipmap.guide_btn_select01, R.mipmap.guide_btn_select02, R.mipmap.guide_btn_select03,
            R.mipmap.guide_btn_select04, R.mipmap.guide_btn_select05, R.mipmap.guide_btn_select06};   //被选中的分类的图标的资源ID
    private int[] normalIcons = {R.mipmap.guide_btn_normal01, R.mipmap.guide_btn_normal02, R.mipmap.guide_btn_normal03,
            R.mipmap.guide_btn_normal04, R.mipmap.guide_btn_normal05, R.mipmap.guide_btn_normal06};  //未被选中的分类的图标的资源ID

    private AutoLinearLayout categoryLayout1, categoryLayout2, categoryLayout3, categoryLayout4, categoryLayout5, categoryLayout6;  //分类布局
    private ImageView categoryIcon1, categoryIcon2, categoryIcon3, categoryIcon4, categoryIcon5, categoryIcon6;    //分类图标
    private TextView categoryLabel1, categoryLabel2, categoryLabel3, categoryLabel4, categoryLabel5, categoryLabel6; //分类标题

    private GuideQuestionAdapter guideAdapter;  //知识指南适配器
    private List<Guide> guides; //知识指南列表
    private ScrollListView guideList;   //知识指南列表控件

    /**
     * Keyed by category id; once an id has an entry, even an empty list, selecting it again shows
     * the entry and sends no request for the fragment's lifetime.
     */
    private Map<Integer, List<Guide>> guideCache;  //知识指南缓存

    /**
     * Set in onCreateView after views and listeners exist; the category click cases do nothing
     * while it is false.
     */
    private boolean initialized;    //是否初始化完毕

    private LoadingDialog loadingDialog; //加载中对话框

    private ApiClient requestClient; //请求工具


    /**
     * 初始化组件
     */
    private void initViews(){
        categoryLayout1 = rootView.findViewById(R.id.guide_layout01);
        categoryLayout2 = rootView.findViewById(R.id.guide_layout02);
        categoryLayout3 = rootView.findViewById(R.id.guide_layout03);
        categoryLayout4 = rootView.findViewById(R.id.guide_layout04);
        categoryLayout5 = rootView.findViewById(R.id.guide_layout05);
        categoryLayout6 = rootView.findViewById(R.id.guide_layout06);

        categoryIcon1 = rootView.findViewById(R.id.guide_image01);
        categoryIcon2 = rootView.findViewById(R.id.guide_image02);
        categoryIcon3 = rootView.findViewById(R.id.guide_image03);
        categoryIcon4 = rootView.findViewById(R.id.guide_image04);
        categoryIcon5 = rootView.findViewById(R.id.guide_image05);
        categoryIcon6 = rootView.findViewById(R.id.guide_image06);

        categoryLabel1 = rootView.findViewById(R.id.guide_text01);
        categoryLabel2 = rootView.findViewById(R.id.guide_text02);
        categoryLabel3 = rootView.findViewById(R.id.guide_text03);
        categoryLabel4 = rootView.findViewById(R.id.guide_text04);
        categoryLabel5 = rootView.findViewById(R.id.guide_text05);
        categoryLabel6 = rootView.findViewById(R.id.guide_text06);

        guideList = rootView.findViewById(R.id.guide_listview);
        // Removes row separators from the list.
        guideList.setDivider(null);

        supportText = rootView.findViewById(R.id.guide_support);

    }

    /**
     * 绑定各种监听器
     */
    private void bindListeners() {
        categoryLayout1.setOnClickListener(this);
        categoryLayout2.setOnClickListener(this);
        categoryLayout3.setOnClickListener(this);
        categoryLayout4.setOnClickListener(this);
        categoryLayout5.setOnClickListener(this);
        categoryLayout6.setOnClickListener(this);

        supportText.setOnClickListener(this);

        // The tapped position goes straight to the adapter, so the Guide sent under the "guide"
        // key is whatever the adapter currently holds at that position.
        guideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GuideDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("guide", (Guide) guideAdapter.getItem(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }

    /**
     * 取消选择分类
     */
    private void deselectCategory(){
        // Reads the old selectedCategory, so it must run before that field is changed; for
        // example, with id 4 it gives categoryIcon3 normalIcons[2] and greys categoryLabel3. Ids
        // outside 2–7 return without touching any view.
        TextView tempText;
        switch (selectedCategory){
            case 2:
                categoryIcon1.setBackgroundResource(normalIcons[0]);
                tempText = categoryLabel1;
                break;

            case 3:
                categoryIcon2.setBackgroundResource(normalIcons[1]);
                tempText = categoryLabel2;
                break;

            case 4:
                categoryIcon3.setBackgroundResource(normalIcons[2]);
                tempText = categoryLabel3;
                break;

            case 5:
                categoryIcon4.setBackgroundResource(normalIcons[3]);
                tempText = categoryLabel4;
                break;

            case 6:
                categoryIcon5.setBackgroundResource(normalIcons[4]);
                tempText = categoryLabel5;
                break;

            case 7:
                categoryIcon6.setBackgroundResource(normalIcons[5]);
                tempText = categoryLabel6;
                break;

            default:
                return ;
        }
        // Grey label colour for a tab that is not selected.
        tempText.setTextColor(0xFF676767);
    }

    /**
     * 选择分类
     */
    private void selectCategory(){
        // Mirror of deselectCategory, so it must run after selectedCategory holds the new id; an
        // id outside 2–7 leaves every tab unhighlighted.
        TextView tempText;
        switch (selectedCategory){
            case 2:
                categoryIcon1.setBackgroundResource(selectedIcons[0]);
                tempText = categoryLabel1;
                break;

            case 3:
                categoryIcon2.setBackgroundResource(selectedIcons[1]);
                tempText = categoryLabel2;
                break;

            case 4:
                categoryIcon3.setBackgroundResource(selectedIcons[2]);
                tempText = categoryLabel3;
                break;

            case 5:
                categoryIcon4.setBackgroundResource(selectedIcons[3]);
                tempText = categoryLabel4;
                break;

            case 6:
                categoryIcon5.setBackgroundResource(selectedIcons[4]);
                tempText = categoryLabel5;
                break;

            case 7:
                categoryIcon6.setBackgroundResource(selectedIcons[5]);
                tempText = categoryLabel6;
                break;

            default:
                return ;
        }
        // Orange label colour marks the selected tab.
        tempText.setTextColor(0xFFff6600);
    }


    /**
     * Rebuilt by each loadGuides call and read by the background task that call starts.
     */
    private Map<String, String> requestParams;  //请求参数

    /**
     * 加载知识指南
     */
    private void loadGuides(){
        // Every outcome below dismisses this dialog, either in its main-thread block or through
        // dismissLoading.
        loadingDialog.show();

        //准备参数
        requestParams = new HashMap<>();
        requestParams.put("cat_id", selectedCategory + "");
        // Captures the id at request time, so the response is cached under the id it was requested
        // for even if the user switches tabs before it arrives.
        final int requestedCategory = selectedCategory;

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // One timestamp feeds both the signed string and the timestamp query parameter, so
                // the two always carry the same value.
                long currentTimestamp = System.currentTimeMillis();

                //接口地址后拼接签名和时间戳
                String response = requestClient.postForm(
                                requestParams,
                                "UTF-8",
                                Api.getSmessUrl
                                + SignUtils.sign("getsmess" + currentTimestamp + "YOUR_SIGN_SALT")
                                + "&timestamp=" + currentTimestamp);

                try{
                    JSONObject result = new JSONObject(response);
                    // Each element of "data" needs all five keys; a missing key throws
                    // JSONException and sends the whole response to the parse-error path, so
                    // nothing from it is cached.
                    if (result.getString("code").equals("200")){
                        final List<Guide> loaded = new ArrayList<>();
                        JSONObject data;
                        JSONArray dataArray = result.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); ++i){
                            data = dataArray.getJSONObject(i);
                            Guide guide = new Guide();
                            guide.setId(data.getString("id"));
                            guide.setStitle(data.getString("stitle"));
                            guide.setTitle(data.getString("title"));
                            guide.setType(data.getString("type"));
                            guide.setUrl(data.getString("url"));
                            loaded.add(guide);
                        }

                        // Cache and adapter changes run on the main thread; the list is replaced
                        // only if the user has not moved to another tab meanwhile, but the result
                        // is cached either way.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                guideCache.put(requestedCategory, loaded);
                                if (selectedCategory == requestedCategory) {
                                    guides = loaded;
                                    guideAdapter.setItems(loaded);
                                }
                                loadingDialog.dismiss();
                            }
                        });
                    }else if (result.getString("code").equals("404")){
                        // A "404" code is treated as an empty category: an empty list is cached,
                        // so later taps on that tab show nothing without asking the server again.
                        final List<Guide> loaded = new ArrayList<>();

                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                guideCache.put(requestedCategory, loaded);
                                if (selectedCategory == requestedCategory) {
                                    guides = loaded;
                                    guideAdapter.setItems(loaded);
                                }
                                loadingDialog.dismiss();
                            }
                        });
                    }else {
                        // For any other code nothing is cached, so the next selection of this tab
                        // requests again; the list keeps the items it showed before.
                        ToastUtils.showAsync(getActivity(), "网络异常，请稍后重试");
                        dismissLoading();
                    }
                }catch (JSONException e){
                    // Also reached when the response is not a JSON object at all.
                    ToastUtils.showAsync(getActivity(), "数据解析异常");
                    dismissLoading();
                }
            }
        });
    }

    /**
     * 异步取消加载中对话框
     */
    private void dismissLoading() {
        // Posts to the main thread because both failure paths in loadGuides call this from the
        // background thread.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.guide_layout01:
                if (BaseApplication.networkConnected) {
                    if (initialized && selectedCategory != 2) {
                        deselectCategory();
                        selectedCategory = 2;
                        selectCategory();
                        // A cached list, including an empty one, is shown at once with no dialog
                        // or request.
                        if (guideCache.get(selectedCategory) == null) {
                            loadGuides();
                        } else {
                            guideAdapter.setItems(guideCache.get(selectedCategory));
                        }
                    }
                }else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;
            case R.id.guide_layout02:
                if (BaseApplication.networkConnected) {
                    if (initialized && selectedCategory != 3) {
                        deselectCategory();
                        selectedCategory = 3;
                        selectCategory();
                        if (guideCache.get(selectedCategory) == null) {
                            loadGuides();
                        } else {
                            guideAdapter.setItems(guideCache.get(selectedCategory));
                        }
                    }
                }else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;
            case R.id.guide_layout03:
                if (BaseApplication.networkConnected) {
                    if (initialized && selectedCategory != 4) {
                        deselectCategory();
                        selectedCategory = 4;
                        selectCategory();
                        if (guideCache.get(selectedCategory) == null) {
                            loadGuides();
                        } else {
                            guideAdapter.setItems(guideCache.get(selectedCategory));
                        }
                    }
                }else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;

            case R.id.guide_layout04:
                if (BaseApplication.networkConnected) {
                    if (initialized && selectedCategory != 5) {
                        deselectCategory();
                        selectedCategory = 5;
                        selectCategory();
                        if (guideCache.get(selectedCategory) == null) {
                            loadGuides();
                        } else {
                            guideAdapter.setItems(guideCache.get(selectedCategory));
                        }
                    }
                }else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;
            case R.id.guide_layout05:
                if (BaseApplication.networkConnected) {
                    if (initialized && selectedCategory != 6) {
                        deselectCategory();
                        selectedCategory = 6;
                        selectCategory();
                        if (guideCache.get(selectedCategory) == null) {
                            loadGuides();
                        } else {
                            guideAdapter.setItems(guideCache.get(selectedCategory));
                        }
                    }
                }else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;
            case R.id.guide_layout06:
                if (BaseApplication.networkConnected) {
                    if (initialized && selectedCategory != 7) {
                        deselectCategory();
                        selectedCategory = 7;
                        selectCategory();
                        if (guideCache.get(selectedCategory) == null) {
                            loadGuides();
                        } else {
                            guideAdapter.setItems(guideCache.get(selectedCategory));
                        }
                    }
                }else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;
            // Logged-in users go to WorkOrderActivity; others see a toast and go to LoginActivity.
            // Both need the network flag to be set.
            case R.id.guide_support:
                if (BaseApplication.networkConnected) {
                    if (BaseApplication.loggedIn){
                        intent = new Intent(getActivity(), WorkOrderActivity.class);
                    }else {
                        ToastUtils.show(getActivity(), "请先登入");
                        intent = new Intent(getActivity(), LoginActivity.class);
                    }
                    startActivity(intent);
                }else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;
            default:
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
        rootView = inflater.inflate(R.layout.fragment_guide, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        // Created before the first loadGuides call below, which shows it.
        loadingDialog = new LoadingDialog(getActivity(), "加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);

        initViews();
        bindListeners();

        initialized = true;

        requestClient = new ApiClient();

        // The hosting activity may pass a category id as "index"; 0, or a missing extra, keeps the
        // default 2. For example, index 5 clears tab 1 and highlights tab 4, and 5 is then sent as
        // cat_id.
        Intent intent = getActivity().getIntent();
        int index = intent.getIntExtra("index", 0);
        if (index != 0){
            deselectCategory();
            selectedCategory = index;
            selectCategory();
        }

        // The cache and adapter are created after the intent handling, which touches only the tab
        // views, and before the first load, which writes to both.
        guides = new ArrayList<>();
        guideCache = new HashMap<>();
        guideAdapter = new GuideQuestionAdapter(guides);
        guideList.setAdapter(guideAdapter);



        // initialized is already true at this point, so only the network flag decides whether the
        // first category loads.
        if (BaseApplication.networkConnected) {
            if (initialized) {
                loadGuides();
            }
        }else {
            ToastUtils.show(getActivity(), "请检查网络连接");
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog so it is not left showing after the fragment is destroyed.
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * 页面统计
     */
    @Override
    public void onPause() {
        super.onPause();
        // Page statistics calls, paired with StatService.onResume below.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
