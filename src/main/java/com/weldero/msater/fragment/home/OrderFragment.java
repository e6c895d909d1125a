/*
 * Shows the signed-in user's orders in a pull-to-refresh list, with a type filter and actions on
 * each order. Each load runs on a background thread. loadOrders posts a signed form request for
 * one page and parses the JSON into Product objects, which come in two shapes ("orderready" and
 * the rest). It then hands them to OrderAdapter on the main thread. The volatile canLoad flag,
 * claimed through tryStartLoad, keeps list loads, deletions and cancellations from overlapping.
 * The filter typeId is set from a dropdown popup or from extras of a broadcast caught by
 * OrderReceiver. Adapter callbacks open other activities, confirmation dialogs or the dialer.
 */
package com.weldero.msater.fragment.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.adapter.OrderAdapter;
import com.weldero.msater.activity.ImagePhotoActivity;
import com.weldero.msater.activity.PayMoneyActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.KehuCom;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.bean.product.ShiFu;
import com.weldero.msater.bean.product.ShifuCom;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.toast.CustomToast;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.weldero.msater.view.popup.DimPopupWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
 * Receives the OrderAdapter.OrderActionListener callbacks (state, image, item, phone and cancel
 * taps) for each row, so all navigation and server actions for a row start here.
 */
public class OrderFragment extends Fragment implements OrderAdapter.OrderActionListener {
    private View rootView;
    private AutoLinearLayout animationLayout;
    private ImageView animationImage;
    private AnimationDrawable loadingAnimation;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private OrderAdapter orderAdapter;
    /**
     * Volatile because it is read and written on both the main thread and background threads;
     * false while a list load, deletion or cancellation request is in flight.
     */
    private volatile boolean canLoad = true;
    /**
     * Shared by every request method and rebuilt from scratch just before each request.
     */
    private Map<String, String> requestParams;
    /**
     * Replaced with a fresh client in onCreateView before any load starts.
     */
    private ApiClient httpClient = new ApiClient();
    /**
     * Holds either the page just parsed or, in onActivityResult, the adapter's own list.
     */
    private List<Product> productList;
    /**
     * One-based page number. Pull-down resets it to 1 and pull-up raises it before loading.
     * loadOrders lowers it again when a later page comes back empty (code "400") or fails to
     * parse.
     */
    private int page = 1;
    private TextView allTypeText, ongoingText, cancelText, completeText, topText;
    /**
     * "0" means no filter, and no type_id is sent. "2", "3" and "4" match the ongoing, cancel and
     * complete popup buttons.
     */
    private String typeId = "0";
    /**
     * Created lazily by showTypePopup and set to null when a touch on the popup's background
     * dismisses it, so the next request builds a new one.
     */
    private DimPopupWindow typePopup;
    private OrderReceiver orderReceiver;
    private LoadingDialog loadingDialog;

    /**
     * Blocking network call, so every caller runs it on a background thread. It marks canLoad
     * false itself, which also covers the first load from onCreateView, since that one does not
     * pass through tryStartLoad. After a normal or JSON-failure return it stops the pull
     * indicator, reopens canLoad and updates the empty view.
     */
    private void loadOrders() {
        canLoad = false;
        requestParams = new HashMap<>();
        // Callers check BaseApplication.loggedIn (or are reached only after the user confirmed an
        // action), so currentUser is expected to be set here.
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("page", page + "");
        if (!typeId.equals("0"))
            requestParams.put("type_id", typeId);
        long time = System.currentTimeMillis();
        // The signature covers the endpoint action name, this timestamp and a fixed suffix. The
        // same time value is sent as the timestamp query parameter so both sides hash the same
        // input.
        String sign = SignUtils.sign("getorder21" + time + "dingguangjqr");
        // Synchronous post whose body is parsed right below. A body that is not JSON lands in the
        // JSONException branch.
        String response = httpClient.postForm(requestParams, "UTF-8", Api.getOrder21Url + sign + "&timestamp=" + time);

        try {
            JSONObject responseObj = new JSONObject(response);
            // Only codes "200" and "400" change the list. Any other code leaves the adapter
            // untouched, but the refresh indicator is still stopped at the end.
            if (responseObj.getString("code").equals("200")) {
                productList = new ArrayList<>();
                JSONArray orderArr = responseObj.getJSONArray("data");
                for (int i = 0; i < orderArr.length(); i++) {
                    Product product = new Product();
                    JSONObject orderObj = orderArr.getJSONObject(i);
                    // getString and getJSONObject throw when a key is missing. A single malformed
                    // order therefore aborts the whole page through the outer catch, unlike the
                    // per-master and orderinfo catches further down.
                    product.setType(orderObj.getString("type"));
                    product.setId(orderObj.getString("id"));
                    product.setCatId(orderObj.getString("cart_id"));
                    product.setCreatetime(orderObj.getString("createtime"));
                    product.setStatus(orderObj.getString("status"));
                    product.setFile(orderObj.getString("img_thumb"));
                    product.setTitle(orderObj.getString("title"));
                    product.setCounty(orderObj.getString("area"));
                    // The region path's first three entries are joined in front of the street
                    // address. For example, ["A","B","C"] with address "Room 5" gives "ABCRoom 5".
                    String[] addrTree = RegionData.findRegionPath(product.getCounty());
                    product.setVagueAdd(addrTree[0] + addrTree[1] + addrTree[2] + orderObj.getString("address"));
                    product.setKehuName(orderObj.getString("address_name"));
                    product.setUpdatetime(orderObj.getString("updatetime"));
                    product.setPrice1(orderObj.getString("total_price"));
                    product.setArrvTime(orderObj.getString("arrv_time"));
                    product.setCause(orderObj.getString("cause"));
                    product.setArrcTime(orderObj.getString("arrc_time"));
                    product.setPrice2(orderObj.getString("price1"));
                    product.setPhone(orderObj.getString("mobile"));
                    // "orderready" entries carry a nested orderinfo and a list of masters. Every
                    // other type carries order number, location, an optional orderinfo and a
                    // comment block.
                    if (product.getType().equals("orderready")) {
                        JSONObject orderDetailObj = orderObj.getJSONObject("orderinfo");
                        product.setOrderNo(orderDetailObj.getString("order_no"));
                        // Image paths arrive as one '#'-separated string. For example,
                        // "a.jpg#b.jpg" becomes ["a.jpg","b.jpg"].
                        String[] images = orderDetailObj.getString("orderimg").split("#");
                        product.setOrderimg(images);
                        // Replaces the cause set above with the value from the nested orderinfo.
                        product.setCause(orderDetailObj.getString("cause"));
                        JSONArray shifulist = orderObj.getJSONArray("shifulist");
                        List<ShiFu> list = new ArrayList<>();
                        for (int j = 0; j < shifulist.length(); j++) {
                            // Each master is parsed in its own try, so one malformed entry is
                            // skipped while the others are still added.
                            try {
                                ShiFu shiFu = new ShiFu();
                                JSONObject shifuListObj = shifulist.getJSONObject(j);
                                shiFu.setTotalPrice(shifuListObj.getString("total_price"));
                                shiFu.setStatus(shifuListObj.getString("status"));
                                JSONObject shifuObj = shifuListObj.getJSONObject("shifu");
                                shiFu.setNick(shifuObj.getString("nick"));
                                // is_company "1" shows the company name; any other value shows the
                                // personal name.
                                String name = shifuObj.getString("is_company").equals("1") ? shifuObj.getString("company_name") :
                                        shifuObj.getString("truename");
                                shiFu.setTruename(name);
                                shiFu.setFace(shifuObj.getString("face"));
                                shiFu.setIsActiveS(shifuObj.getString("is_active_s"));
                                shiFu.setStar(shifuObj.getString("star"));
                                shiFu.setPhone(shifuObj.getString("phone"));
                                list.add(shiFu);
                            } catch (JSONException e) {
                            }
                        }
                        // sorderinfo is read only when the order status is "2"; for other statuses
                        // statusOrder is not set here.
                        if (product.getStatus().equals("2"))
                            product.setStatusOrder(orderObj.getJSONObject("sorderinfo").getString("status"));
                        product.setList(list);
                    } else {
                        product.setOrderNo(orderObj.getString("order_no"));
                        product.setSignBuliding(orderObj.getString("location"));
                        // When orderinfo is missing or incomplete, the price falls back to "0.00"
                        // and the image list to the single string "null".
                        try {
                            product.setPrice3(orderObj.getJSONObject("orderinfo").getString("price1"));
                            String[] images = orderObj.getJSONObject("orderinfo").getString("orderimg").split("#");
                            product.setOrderimg(images);
                        } catch (JSONException e) {
                            product.setPrice3("0.00");
                            String[] images = new String[]{"null"};
                            product.setOrderimg(images);
                        }
                        // The comment block has a customer part and a master part. Each is turned
                        // into a comment object only when its count is exactly "1", so the
                        // product's comment fields stay unset otherwise.
                        JSONObject kehuObj = orderObj.getJSONObject("comment");
                        JSONObject guestObj = kehuObj.getJSONObject("kehu");
                        if (guestObj.getString("count").equals("1")) {
                            KehuCom kehuCom = new KehuCom();
                            kehuCom.setComment(guestObj.getString("comments"));
                            String[] labels = guestObj.getString("label").split("#");
                            kehuCom.setTable(labels);
                            kehuCom.setStar(guestObj.getString("star1"));
                            kehuCom.setTime(guestObj.getString("createtime"));
                            kehuCom.setHead(guestObj.getJSONObject("userinfo").getString("face"));
                            kehuCom.setName(guestObj.getJSONObject("userinfo").getString("nick"));
                            product.setKehuCom(kehuCom);
                        }
                        JSONObject masterObj = kehuObj.getJSONObject("shifu");
                        if (masterObj.getString("count").equals("1")) {
                            ShifuCom shifuCom = new ShifuCom();
                            shifuCom.setComment(masterObj.getString("comments"));
                            shifuCom.setTime(masterObj.getString("createtime"));
                            shifuCom.setStar(masterObj.getString("star1"));
                            product.setShifuCom(shifuCom);
                        }
                    }
                    productList.add(product);
                }
                // Adapter changes are made on the main thread. Page 1 replaces the rows and later
                // pages append to them.
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (page == 1) {
                            orderAdapter.setOrders(productList);
                        } else {
                            orderAdapter.addOrders(productList);
                        }
                    }
                });
            } else if (responseObj.getString("code").equals("400")) {
                // "400" is handled as no data for this page. On page 1 the list is emptied. On
                // later pages the page number is rolled back: for example, a pull-up that raised
                // page from 2 to 3 returns it to 2, so the next pull-up asks for page 3 again.
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        productList = new ArrayList<>();
                        if (page == 1) {
                            orderAdapter.setOrders(productList);
                        } else {
                            page--;
                            orderAdapter.addOrders(productList);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // A parse failure also rolls back a pull-up's page increment; page 1 is never lowered
            // below 1.
            if (page > 1)
                page--;
            ToastUtils.show(getActivity(), "加载失败,请稍后再试");
        }

        // Reached after both handled codes, other codes and parse failures, so the pull indicator
        // is cleared and loads are allowed again.
        stopRefreshing();
        canLoad = true;
        updateEmptyView();
    }

    /**
     * Inflates a new popup view on each call and rebinds the four filter buttons to it. The popup
     * is non-focusable but outside-touchable, so touches outside it dismiss it without taking
     * focus from the list.
     */
    private void showTypePopup(View anchor) {
        View typePopView = getActivity().getLayoutInflater().inflate(R.layout.popwindow_order_type, null, false);
        typePopup = new DimPopupWindow(typePopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        typePopup.setFocusable(false);
        typePopup.setOutsideTouchable(true);
        typePopup.clearAnchors();
        typePopup.setTopAnchor(anchor);
        typePopup.showAsDropDown(anchor);

        // A parent's touch listener runs only for touches its children did not consume. Taps on
        // the empty area of the popup therefore close it, while the filter buttons still get their
        // clicks.
        typePopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (typePopup != null && typePopup.isShowing()) {
                    typePopup.dismiss();
                    typePopup = null;
                }
                return false;
            }
        });

        initTypeButtons(typePopView);
    }

    /**
     * INVISIBLE rather than GONE keeps the layout's space reserved when rows are present.
     */
    private void updateEmptyView() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (orderAdapter.getCount() == 0)
                    animationLayout.setVisibility(View.VISIBLE);
                else
                    animationLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The four fields are re-pointed at the buttons of the newly inflated popup view each time a
     * popup is built.
     */
    private void initTypeButtons(View view) {
        allTypeText = (TextView) view.findViewById(R.id.order_type_all);
        ongoingText = (TextView) view.findViewById(R.id.order_type_ongoing);
        cancelText = (TextView) view.findViewById(R.id.order_type_cancel);
        completeText = (TextView) view.findViewById(R.id.order_type_complete);
        // Colours the current filter before any listener is attached, so a reopened filter shows
        // its selection immediately.
        highlightSelectedType();

        // Each button follows the same pattern. When the choice changes, it greys the old button,
        // stores the new id and colours its own button orange. It then reloads and closes the
        // popup even when the same filter is picked again.
        allTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!typeId.equals("0")) {
                    // Must run before typeId is overwritten, because clearTypeHighlight picks the
                    // button to grey from the current id.
                    clearTypeHighlight();
                    typeId = "0";
                    allTypeText.setTextColor(0xffff6600);
                }
                refreshOrders();
                typePopup.dismiss();
            }
        });

        ongoingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!typeId.equals("2")) {
                    clearTypeHighlight();
                    typeId = "2";
                    ongoingText.setTextColor(0xffff6600);
                }
                refreshOrders();
                typePopup.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!typeId.equals("3")) {
                    clearTypeHighlight();
                    typeId = "3";
                    cancelText.setTextColor(0xffff6600);
                }
                refreshOrders();
                typePopup.dismiss();
            }
        });

        completeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!typeId.equals("4")) {
                    clearTypeHighlight();
                    typeId = "4";
                    completeText.setTextColor(0xffff6600);
                }
                refreshOrders();
                typePopup.dismiss();
            }
        });
    }

    /**
     * Driven by three optional extras. "isShow" asks for the filter popup, "type" maps to a filter
     * and triggers a reload, and "amount" shows a payment toast. For example, type "10" sets
     * filter "4", "2" sets "2", and "8", "9" or "1" set "0"; unlisted types keep the current
     * filter but still reload.
     */
    public class OrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            String show = intent.getStringExtra("isShow");

            if (BaseApplication.networkConnected) {
                // Without isShow, the broadcast is a reload request; with it, only the value "1"
                // does anything.
                if (show == null) {
                    if (type != null) {
                        if (type.equals("8") || type.equals("9"))
                            typeId = "0";
                        else if (type.equals("10"))
                            typeId = "4";
                        else if (type.equals("1"))
                            typeId = "0";
                        else if (type.equals("2"))
                            typeId = "2";
                        else if (type.equals("3"))
                            typeId = "4";
                    }
                    refreshOrders();
                } else {
                    if (show.equals("1")) {
                        // The first request builds the popup. Later ones reuse the existing popup,
                        // re-colour the current filter and show it again under the title.
                        if (typePopup == null) {
                            showTypePopup(topText);
                        } else {
                            highlightSelectedType();
                            typePopup.showAsDropDown(topText);
                        }
                    }
                }
            } else {
                ToastUtils.showWarning(getActivity(), "请检查网络连接");
            }

            // Handled whatever the network state, so the payment notice appears even when the
            // reload branch was skipped.
            String amount = intent.getStringExtra("amount");
            if (amount != null) {
                CustomToast toast = new CustomToast(getActivity(), (AutoLinearLayout) getActivity().findViewById(R.id.toast_custom_parent));
                toast.show("订单支付成功  叮咣币+" + amount, 2000);
            }
        }
    }

    /**
     * Registered on the host activity with a single custom action; only broadcasts using exactly
     * this action string reach OrderReceiver.
     */
    private void registerOrderReceiver() {
        orderReceiver = new OrderReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldero.msater.receiver.OrderReceiver");
        getActivity().registerReceiver(orderReceiver, intentFilter);
    }

    /**
     * The loading drawable comes from the image's background. Its start is posted so it runs once
     * the view is attached, since an AnimationDrawable started before that may not play.
     */
    private void initViews() {
        topText = (TextView) rootView.findViewById(R.id.order_top);
        animationLayout = (AutoLinearLayout) rootView.findViewById(R.id.order_animation);
        animationImage = (ImageView) rootView.findViewById(R.id.order_animation_image);
        loadingAnimation = (AnimationDrawable) animationImage.getBackground();
        animationImage.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.start();
            }
        });
        refreshList = (PullToRefreshListView) rootView.findViewById(R.id.order_refresh);
        // BOTH enables pull-down (reload from page 1) and pull-up (next page).
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        stopRefreshing();
        listView = refreshList.getRefreshableView();
        listView.setDivider(null);
    }

    /**
     * Both handlers move to a background thread because loadOrders blocks on the network. Each
     * checks network, then login, then claims the load slot before touching page. Without login it
     * clears the indicator, shows a toast and opens LoginActivity.
     */
    private void initRefresh() {
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseApplication.networkConnected) {
                            if (BaseApplication.loggedIn) {
                                if (tryStartLoad()) {
                                    ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            animationLayout.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    // page is reset only after tryStartLoad succeeds, so a load
                                    // already in flight never sees its page number changed
                                    // underneath it.
                                    page = 1;
                                    loadOrders();
                                } else {
                                    stopRefreshing();
                                }
                            } else {
                                stopRefreshing();
                                ToastUtils.show(getActivity(), "请先登入");
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }
                        } else {
                            stopRefreshing();
                            ToastUtils.show(getActivity(), "请检查网络连接");
                        }
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseApplication.networkConnected) {
                            if (BaseApplication.loggedIn) {
                                if (tryStartLoad()) {
                                    ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            animationLayout.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    // Raised before loading. loadOrders lowers it again if the
                                    // server has no such page or the response fails to parse.
                                    page++;
                                    loadOrders();
                                }
                            } else {
                                stopRefreshing();
                                ToastUtils.show(getActivity(), "请先登入");
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }
                        } else {
                            stopRefreshing();
                            ToastUtils.show(getActivity(), "请检查网络连接");
                        }
                    }
                });
            }
        });
    }

    /**
     * Greys only the button matching the current typeId; an id outside "0", "2", "3" and "4"
     * leaves every button unchanged.
     */
    private void clearTypeHighlight() {
        TextView view = null;
        if (typeId.equals("0"))
            view = allTypeText;
        else if (typeId.equals("2"))
            view = ongoingText;
        else if (typeId.equals("3"))
            view = cancelText;
        else if (typeId.equals("4"))
            view = completeText;
        if (view != null) {
            view.setTextColor(0xff222222);
        }
    }

    /**
     * Resets all four buttons to grey, then colours the one for typeId. It needs initTypeButtons
     * to have bound the fields, which holds whenever a popup has been built.
     */
    private void highlightSelectedType() {
        allTypeText.setTextColor(0xff222222);
        ongoingText.setTextColor(0xff222222);
        cancelText.setTextColor(0xff222222);
        completeText.setTextColor(0xff222222);

        TextView view = null;
        if (typeId.equals("0"))
            view = allTypeText;
        else if (typeId.equals("2"))
            view = ongoingText;
        else if (typeId.equals("3"))
            view = cancelText;
        else if (typeId.equals("4"))
            view = completeText;
        if (view != null)
            view.setTextColor(0xffff6600);
    }

    /**
     * Reloads page 1 on a background thread. When logged out, it empties the list and shows the
     * empty view instead. When a load is already running, tryStartLoad fails and the request is
     * dropped without feedback.
     */
    private void refreshOrders() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (BaseApplication.loggedIn) {
                    if (tryStartLoad()) {
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                animationLayout.setVisibility(View.INVISIBLE);
                                // Shows the pull indicator for reloads that were not started by a
                                // pull gesture, such as filter changes, broadcasts and finished
                                // deletions.
                                refreshList.setRefreshing(true);
                            }
                        });
                        page = 1;
                        loadOrders();
                    }
                } else {
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            productList = new ArrayList<>();
                            orderAdapter.setOrders(productList);
                            animationLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Synchronized check-and-set, so two threads can never both claim the slot. Reopening is a
     * plain write to the volatile field.
     */
    private synchronized boolean tryStartLoad() {
        if (!canLoad)
            return false;
        canLoad = false;
        return true;
    }

    /**
     * Posted to the main thread because callers include background runnables; onRefreshComplete
     * ends the pull indicator.
     */
    private void stopRefreshing() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshList.onRefreshComplete();
                refreshList.d();
            }
        });
    }

    /**
     * Posted to the main thread because deleteOrder and cancelReadyOrder call it from background
     * threads.
     */
    private void dismissLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * For type "order": status "1" opens ContainerActivityT with id 123456 and the product, "2" or
     * "3" opens PayMoneyActivity, and "6" does nothing. Any other status opens either the
     * master-comment screen or ContainerActivityT with id 123457, depending on whether a master
     * comment exists. Other types open ContainerActivityO with id 323456 and an order summary.
     */
    @Override
    public void onStateClick(int pos, Product product) {
        if (product.getType().equals("order")) {
            Intent intent;
            Bundle bundle;
            if (product.getStatus().equals("1")) {
                intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", 123456);
                bundle = new Bundle();
            } else if (product.getStatus().equals("2") || product.getStatus().equals("3")) {
                intent = new Intent(getActivity(), PayMoneyActivity.class);
                bundle = new Bundle();
            } else if (product.getStatus().equals("6")) {
                return;
            } else {
                // With no master comment yet, the screen is opened for a result and told the row
                // position, so onActivityResult can attach the new comment to that same row.
                if (product.getShifuCom() == null) {
                    intent = new Intent(getActivity(), ContainerActivityO.class);
                    intent.putExtra("id", 123458);
                    intent.putExtra("position", pos);
                    intent.putExtra("order_id", product.getId());
                    startActivityForResult(intent, requestCode);
                    return;
                } else {
                    intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", 123457);
                    bundle = new Bundle();
                }
            }
            // Every branch that reaches here has created a bundle; the product travels as a
            // Serializable extra.
            bundle.putSerializable("product", product);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ContainerActivityO.class);
            intent.putExtra("id", 323456);
            intent.putExtra("status", product.getStatus());
            intent.putExtra("statusOrder", String.valueOf(product.getStatusOrder()));
            intent.putExtra("count", product.getList().size());
            intent.putExtra("time", product.getCreatetime());
            // At most three masters are attached, as shifu1 to shifu3. For example, a list of five
            // sends three masters while "count" still says 5.
            for (int i = 0; i < product.getList().size() && i < 3; i++)
                intent.putExtra("shifu" + (i + 1), product.getList().get(i));
            startActivity(intent);
        }
    }

    /**
     * Passes the tapped image index as "id" and every image path of the row as "path".
     */
    @Override
    public void onImageClick(int pos, String[] images) {
        Intent intent = new Intent(getActivity(), ImagePhotoActivity.class);
        intent.putExtra("id", pos);
        intent.putExtra("path", images);
        startActivity(intent);
    }

    /**
     * Only "order" rows open a detail screen on tap; taps on other types are ignored.
     */
    @Override
    public void onItemClick(Product product) {
        if (product.getType().equals("order")) {
            Intent intent = new Intent(getActivity(), ContainerActivityT.class);
            intent.putExtra("id", 123456);
            Bundle bundle = new Bundle();
            bundle.putSerializable("product", product);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Matches the request code used in onStateClick with the one checked in onActivityResult.
     */
    private final int requestCode = 101;

    /**
     * Asks for confirmation first. ACTION_DIAL only fills in the dialer and does not place the
     * call, and a null phone just closes the dialog.
     */
    @Override
    public void onPhoneClick(final String phone) {
        SureSingleDialog dialog = new SureSingleDialog.Builder(getActivity())
                .setTitle("是否要拨打电话？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (null != phone) {
                            Uri uri = Uri.parse("tel:" + phone);
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(intent);
                        }
                    }
                })
                .create();
        // Outside taps are ignored so the user must pick one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Called from a dialog click on the main thread. It shows the loading dialog and closes
     * canLoad, then posts the signed delete in the background. The type argument is sent as
     * type_id: "order" for plain orders and "sorderready" for the other kind.
     */
    public void deleteOrder(final String type, final String orderId) {
        loadingDialog.show();
        canLoad = false;
        requestParams = new HashMap<>();
        requestParams.put("id", orderId);
        requestParams.put("type_id", type);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // The action name in the signature input differs per endpoint and must match the
                // URL being called.
                String sign = SignUtils.sign("deleteorder" + time + "dingguangjqr");
                String response = httpClient.postForm(requestParams, "UTF-8", Api.deleteOrderUrl + sign + "&timestamp=" + time);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.getString("code").equals("200")) {
                        ToastUtils.show(getActivity(), "删除成功");
                        // canLoad has to be reopened before refreshOrders runs, or its
                        // tryStartLoad would refuse and the deleted row would stay visible.
                        canLoad = true;
                        dismissLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshOrders();
                            }
                        });
                    } else {
                        // A non-200 code and a parse failure both reopen canLoad and close the
                        // loading dialog, so the screen never stays blocked after a failed delete.
                        ToastUtils.show(getActivity(), "删除失败,请稍后再试");
                        canLoad = true;
                        dismissLoading();
                    }
                } catch (JSONException e) {
                    ToastUtils.show(getActivity(), "删除失败,请稍后再试");
                    canLoad = true;
                    dismissLoading();
                }
            }
        });
    }

    /**
     * For "order" rows, statuses "1", "2" and "3" open ContainerActivityO with id 123457 and the
     * order id; any other status asks to delete. For the other type, status "1" asks to cancel and
     * "3" or "0" asks to delete; remaining statuses do nothing.
     */
    @Override
    public void onCancelClick(final Product product) {
        SureSingleDialog dialog;
        if (product.getType().equals("order")) {
            if (product.getStatus().equals("1") || product.getStatus().equals("2") || product.getStatus().equals("3")) {
                Intent intent = new Intent(getActivity(), ContainerActivityO.class);
                intent.putExtra("id", 123457);
                intent.putExtra("order_id", product.getId());
                startActivity(intent);
            } else {
                dialog = new SureSingleDialog.Builder(getActivity())
                        .setTitle("是否确定删除该订单？（删除后不可恢复）")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Acts only when no request is in flight and the network is up.
                                // Otherwise it shows a warning and leaves the dialog open so the
                                // user can retry.
                                if (canLoad && BaseApplication.networkConnected) {
                                    deleteOrder("order", product.getId());
                                    dialog.cancel();
                                } else
                                    ToastUtils.showWarning(getActivity(), "当前网络不可用");
                            }
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            if (product.getStatus().equals("1")) {
                dialog = new SureSingleDialog.Builder(getActivity())
                        .setTitle("是否确定取消PK？（取消后不可恢复）")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (canLoad && BaseApplication.networkConnected) {
                                    cancelReadyOrder(product.getId());
                                    dialog.cancel();
                                } else
                                    ToastUtils.showWarning(getActivity(), "当前网络不可用");
                            }
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else if (product.getStatus().equals("3") || product.getStatus().equals("0")) {
                dialog = new SureSingleDialog.Builder(getActivity())
                        .setTitle("是否确定删除该订单？（删除后不可恢复）")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (canLoad && BaseApplication.networkConnected) {
                                    deleteOrder("sorderready", product.getId());
                                    dialog.cancel();
                                } else
                                    ToastUtils.showWarning(getActivity(), "当前网络不可用");
                            }
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    /**
     * Same request pattern as deleteOrder. On success it also broadcasts the SingleReceiver action
     * so other registered components can react, then reopens canLoad and reloads.
     */
    public void cancelReadyOrder(final String readyOrderId) {
        loadingDialog.show();
        canLoad = false;
        requestParams = new HashMap<>();
        requestParams.put("sorderready_id", readyOrderId);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                String sign = SignUtils.sign("cannelorderready" + time + "dingguangjqr");
                String response = httpClient.postForm(requestParams, "UTF-8", Api.cannelOrderReadyUrl + sign + "&timestamp=" + time);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.getString("code").equals("200")) {
                        Intent reIntent = new Intent();
                        reIntent.setAction("com.weldero.msater.receiver.SingleReceiver");
                        getActivity().sendBroadcast(reIntent);
                        ToastUtils.show(getActivity(), "取消PK成功");
                        canLoad = true;
                        dismissLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshOrders();
                            }
                        });
                    } else {
                        ToastUtils.show(getActivity(), "取消失败,请稍后再试");
                        canLoad = true;
                        dismissLoading();
                    }
                } catch (JSONException e) {
                    ToastUtils.show(getActivity(), "取消失败,请稍后再试");
                    canLoad = true;
                    dismissLoading();
                }
            }
        });
    }

    /**
     * Handles only the master-comment result started in onStateClick. A star extra of "high"
     * becomes "5.0" and any other value "1.0"; the position defaults to 0 when absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("position", 0);
            ShifuCom shifuCom = new ShifuCom();
            shifuCom.setTime(data.getStringExtra("time"));
            shifuCom.setStar(data.getStringExtra("star").equals("high") ? "5.0" : "1.0");
            shifuCom.setComment(data.getStringExtra("comm"));
            // Edits the adapter's current list in place at the returned position, then hands it
            // back so the row redraws with the new comment.
            productList = orderAdapter.getOrders();
            productList.get(position).setShifuCom(shifuCom);
            orderAdapter.setOrders(productList);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        if (orderReceiver == null)
            registerOrderReceiver();
        initViews();
        initRefresh();
        loadingDialog = new LoadingDialog(getActivity(), "加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen width in pixels is handed to the adapter along with the list and this
        // listener.
        int screenWidth = dm.widthPixels;
        canLoad = true;
        httpClient = new ApiClient();
        productList = new ArrayList<>();
        orderAdapter = new OrderAdapter(productList, screenWidth, this);
        listView.setAdapter(orderAdapter);
        if (BaseApplication.networkConnected) {
            if (BaseApplication.loggedIn) {
                if (canLoad) {
                    refreshList.setRefreshing(true);
                    ThreadUtil.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            page = 1;
                            loadOrders();
                        }
                    });
                }
            } else {
                animationLayout.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils.showWarning(getActivity(), "请检查网络连接");
            animationLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Unregisters the receiver from the same activity it was registered on, then stops the
     * animation and closes any open loading dialog before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (orderReceiver != null) {
            getActivity().unregisterReceiver(orderReceiver);
        }
        if (loadingAnimation != null)
            loadingAnimation.stop();
        if (loadingDialog != null)
            loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with StatService.onResume below so the statistics service records the time spent
        // on this page.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
