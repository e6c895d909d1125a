/*
 * Exercises the coin pages reached from the mine screen. They cover the gift list with rank, score
 * and coin count, gift details, and exchanging a gift through an address form. They also cover a
 * refusal when coins were spent elsewhere, buying coins from the balance or through the negative
 * button's payment, and the paged coin ledger. Each test logs in a seeded member and drives views
 * by id through Player, checking text, toasts and dialogs. Each gift's button shows whether the
 * member's coins reach its cost, and the exchange test sees that change once the coins are spent.
 */
package com.weldero.msater.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.dialog.BuyCoinDialog;
import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.Api;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoinExchangeTest {

    @Test
    public void giftsShowRankScoreCoinsAndWhichGiftsTheCoinsReach() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine").tap("mine_exchange_coin");
        assertEquals("2", p.text("coin_exchange_apply_ranking_value"));
        assertEquals("4.7", p.text("coin_exchange_apply_scoring_value"));
        assertEquals("260", p.text("coin_exchange_apply_coin_value"));
        // 260 coins reach the 200 gift, not the 500 one
        String s = p.screen();
        // The dump puts each row's count line right before its button line, so matching across the
        // newline ties each label to its gift.
        assertTrue(s, s.contains("count: 200\n  list_coin_exchange_apply_sure: 金币兑换"));
        assertTrue(s, s.contains("count: 500\n  list_coin_exchange_apply_sure: 金币不足"));

        // Row 1 opens the details of a gift whose cost the coins do not reach.
        p.row("coin_exchange_apply_listview", 1);
        assertEquals("充电电钻", p.text("coin_exchange_product_name"));
        assertEquals("12V锂电双速电钻", p.text("coin_exchange_product_content"));
        assertEquals("叮咣币不足", p.text("coin_exchange_product_sure"));
        p.back().tap("coin_exchange_product_sure");   // BACK closes the page's loading dialog
        // Tapping the refused button leaves the detail page open.
        assertEquals("充电电钻", p.text("coin_exchange_product_name"));
    }

    @Test
    public void exchangeAGiftThroughTheAddressFormToTheSuccessPageAndTheRecords() {
        // seed member 13800000004: 200 coins, no district in the profile; 200 coins reach the 200-coin gift (first row)
        Player p = Player.loggedIn("13800000004").tap("novice_task_cancel").tap("title_bar_mine").tap("mine_exchange_coin");
        assertEquals("金币兑换", p.text("list_coin_exchange_apply_sure"));
        // Both the list button and the detail button open the same form, prefilled with the
        // member's name.
        assertEquals("王磊", p.tap("list_coin_exchange_apply_sure").text("coin_exchange_fill_name"));
        assertEquals("立即兑换", p.back().row("coin_exchange_apply_listview", 0).text("coin_exchange_product_sure"));
        assertEquals("王磊", p.back().tap("coin_exchange_product_sure").text("coin_exchange_fill_name"));
        p.tap("coin_exchange_fill_sure");
        // The member has no district in the profile, so the form refuses until one is picked.
        assertEquals("请选择省市区", p.toast());
        // The three answers pick province, city and district in turn, and the text joins them with
        // no separator.
        p.tap("coin_exchange_fill_county").answer("广东省").answer("深圳市").answer("罗湖区");
        assertEquals("广东省深圳市罗湖区", p.text("coin_exchange_fill_county"));
        // Typing an empty string clears any prefilled address so the empty check can be seen.
        p.type("coin_exchange_fill_address", "").tap("coin_exchange_fill_sure");
        assertEquals("请输入您的收货地址", p.toast());
        p.type("coin_exchange_fill_address", "东门中路2号").tap("coin_exchange_fill_sure");
        // The confirm dialog states the gift's cost before the exchange is sent.
        assertEquals("确定使用200叮咣币兑换？", p.text("delete_title"));
        p.answer("确定");
        assertEquals("多功能工具箱", p.text("coin_exchange_success_name"));
        assertEquals("200", p.text("coin_exchange_success_count"));

        // back on the list no coins are left for any gift; the record is kept
        // (the list reloads as the member's coins sync in the background: opened again, it reads the synced coins)
        p.back().back().back().tap("mine_exchange_coin");
        assertEquals("0", p.text("coin_exchange_apply_coin_value"));
        // With 0 coins no gift button offers the exchange.
        assertFalse(p.screen(), p.screen().contains("金币兑换"));
        p.tap("coin_exchange_apply_detail");
        assertEquals("多功能工具箱", p.text("list_coin_exchange_record_title"));
        // A record shows the spent coins as a negative count.
        assertEquals("-200", p.text("list_coin_exchange_record_count"));
        p.row("coin_exchange_record_listview", 0);
        assertEquals("家装师傅常用18件套", p.text("coin_exchange_success_content"));
    }

    @Test
    public void coinsSpentElsewhereMeanwhileGet401AndTheListAgain() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine").tap("mine_exchange_coin").tap("list_coin_exchange_apply_sure");
        // the same member exchanges the 150-coin gift on another phone: 110 coins are left
        Api.postForm(Map.of("user_id", "1", "liwu_id", "3", "name", "张伟", "phone", "13800000001", "address", "广东省深圳市南山区科技园"),
                "UTF-8", Api.addGiftListUrl + "0&timestamp=0");

        // The form still offers the exchange, so the confirm is sent and the server refuses it.
        p.tap("coin_exchange_fill_sure").answer("确定");
        assertEquals("叮咣币不足无法兑换", p.text("dialog_ready_single_failure_title"));
        p.tap("dialog_ready_single_failure_sure");
        // Closing the failure dialog returns to the coin container, where the record lists the
        // gift exchanged elsewhere.
        assertTrue(p.top() instanceof ContainerActivityO);
        p.tap("coin_exchange_apply_detail");
        assertEquals("工作服套装", p.text("list_coin_exchange_record_title"));
    }

    @Test
    public void buyCoinsWithTheBalanceOrByWeChatWhichStaysUnpaid() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine").tap("mine_exchange_coin_purchase").tap("coin_exchange_buy");
        p.tap("dialog_buy_coin_positiveButton");
        assertEquals("请输入金额", p.toast());
        // the amount field's keyboard types digits only: a point is not taken
        EditText amount = (EditText) p.view("dialog_buy_coin_edit");
        amount.requestFocus();
        // Keys go one by one through the virtual keyboard map, so the field's input rules see real
        // key events: "12.5" becomes "125".
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("12.5".toCharArray())) {
            amount.dispatchKeyEvent(key);
        }
        assertEquals("125", amount.getText().toString());
        // The amount is shown with two decimals: 125 becomes 125.00.
        assertEquals("125.00", p.text("dialog_buy_coin_text"));
        // more than the balance: the balance button refuses
        p.type("dialog_buy_coin_edit", "600");
        assertEquals("余额不足", p.text("dialog_buy_coin_positiveButton_text"));
        p.tap("dialog_buy_coin_positiveButton");
        // When refused, the buy dialog stays open.
        assertTrue(p.dialog() instanceof BuyCoinDialog);

        p.type("dialog_buy_coin_edit", "20").tap("dialog_buy_coin_positiveButton");
        // Paying 20 from the balance works: later the balance reads 500.00 and the coins 280, up
        // 20 from the 260 seen at the start of the first test.
        assertEquals("兑换成功", p.toast());

        // by WeChat the order is made, but no WeChat app is here to pay it
        p.tap("coin_exchange_buy").type("dialog_buy_coin_edit", "5").tap("dialog_buy_coin_negativeButton");
        // Only the loading dialog remains, since nothing completes that payment, and the 5 coins
        // are never added.
        assertEquals("加载中...", p.text("loading_process_dialog_text"));
        // Two backs close the loading dialog and the buy page, reaching the mine values.
        p.back().back();
        assertEquals("280", p.text("mine_coin_value"));
        assertEquals("500.00元", p.text("mine_balance_value"));
    }

    @Test
    public void exchangeRecordsAndTheCoinLedgerPageByPage() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine").tap("mine_exchange_coin").tap("coin_exchange_apply_detail");
        // nothing exchanged yet: the end of the records at once
        assertEquals("没有更多数据了", p.toast());
        // With no records, the end-of-data toast and the tip view show at once.
        assertEquals(View.VISIBLE, p.view("coin_exchange_record_tip").getVisibility());

        // title_bar_other_control on the purchase page opens the coin ledger.
        p.back().tap("coin_exchange_purchase").tap("title_bar_other_control");
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) p.view("coin_exchange_detail_listview");
        ListView ledger = (ListView) pull.getRefreshableView();
        java.util.function.IntSupplier rows = () -> ledger.getCount() - ledger.getHeaderViewsCount();
        // Header views are subtracted, so only ledger entries are counted; the first page holds
        // 10.
        assertEquals(10, rows.getAsInt());
        assertEquals("订单支付奖励", p.text("list_coin_exchange_detail_title"));
        assertEquals("+10", p.text("list_coin_exchange_detail_count"));
        p.pull("coin_exchange_detail_listview", false);
        // pull(..., false) loads the next page, adding 2 rows for 12.
        assertEquals(12, rows.getAsInt());
        p.pull("coin_exchange_detail_listview", false);
        // A further pull finds no more data and keeps 12 rows.
        assertEquals("没有更多数据了", p.toast());
        assertEquals(12, rows.getAsInt());
        p.pull("coin_exchange_detail_listview", true);
        // pull(..., true) reloads from the top and drops back to the first 10.
        assertEquals(10, rows.getAsInt());
    }
}
