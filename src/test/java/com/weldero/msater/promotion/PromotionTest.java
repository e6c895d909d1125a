package com.weldero.msater.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.R;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.start.Player;

import cn.sharesdk.onekeyshare.OnekeyShare;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    static ListView list(Player p, String id) {
        return (ListView) ((PullToRefreshBase<?>) p.view(id)).getRefreshableView();
    }

    @Test
    public void promotionsOpenTheirPagesAndInvitingSharesThroughShareSdk() {
        // member 1 has claimed the skill reward, joined and invited friends: no pop-up on the home screen
        Player p = Player.loggedIn("13800000001");
        assertNull(p.dialog());
        p.tap("title_bar_mine").tap("mine_novice_active");
        ListView promotions = list(p, "active_listview");
        assertEquals("the running ones for its account type", 3, promotions.getCount() - promotions.getHeaderViewsCount());

        // row 1 is the first promotion: the list's first row is its loading header
        p.row("active_listview", 2);
        assertEquals("我的邀请码        13800000001", p.text("invite_friend_code"));
        assertEquals("2", p.text("invite_friend_count"));
        p.tap("invite_friend_receive");
        assertEquals("评分已增加4%", p.text("novice_invite_title"));
        p.tap("novice_invite_share2").tap("share_choose_wx");
        assertEquals("Wechat", OnekeyShare.lastShared.get("platform"));
        assertEquals("邀请你一起赚钱，邀请码13800000001", OnekeyShare.lastShared.get("title"));

        // the sticker row's "more" button opens the sticker page, as its row does
        p.back();
        promotions = list(p, "active_listview");
        promotions.getAdapter().getView(3, null, promotions).findViewById(R.id.list_active_more).performClick();
        p.settle();
        assertEquals("马上申请", p.text("apply_sticker_buy"));

        // the novice task: its task button returns to the home screen
        p.back().row("active_listview", 1).tap("novice_task_check2");
        assertTrue(p.top() instanceof HomeActivity);
    }

    @Test
    public void applyForACarStickerWithTheRegionFromThreeDialogs() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine").tap("mine_novice_active")
                .row("active_listview", 3).tap("apply_sticker_buy");
        assertEquals("广东省深圳市南山区", p.text("apply_sticker_address_area"));
        assertEquals("科技园南区高新南四道9号", p.text("apply_sticker_address_detail"));
        p.tap("apply_sticker_address_area");
        p.answer("广东省").answer("深圳市").answer("福田区");
        assertEquals("广东省深圳市福田区", p.text("apply_sticker_address_area"));
        p.type("apply_sticker_wechat_id", "zhangwei_wx").tap("apply_sticker_buy");
        assertEquals("请输入汽车颜色", p.toast());
        p.type("apply_sticker_color", "白色").tap("apply_sticker_buy");
        assertEquals("申请成功", p.toast());     // the stand-in takes no form without the street
        assertEquals(View.VISIBLE, p.view("apply_sticker_layout03").getVisibility());

        p.back().row("active_listview", 3);
        assertEquals("车贴申请审核中", p.text("apply_sticker_buy"));
        // the review passes; the promotions list syncs the member when it opens
        backend.Backend.passTime(60);
        p.back().back().tap("mine_novice_active").row("active_listview", 3);   // the drawer is still open
        assertEquals("车贴申请成功", p.text("apply_sticker_buy"));
    }

    @Test
    public void skillRewardPopUpFirstThenTheInvitePopUpForAMemberWithoutInvitees() {
        Player p = Player.loggedIn("13800000003").tap("novice_task_pisi");
        assertEquals("恭喜您，奖励2个技能\n点击立即领取", p.text("skill_welfare_text_count"));
        p.tap("skill_welfare_sure");
        assertEquals("领取成功", p.toast());
        assertEquals("去添加技能", p.text("skill_welfare_sure"));
        // four skills of six now: the skill editor says so
        p.tap("skill_welfare_sure");
        assertEquals("4/6", p.text("title_bar_other_control"));

        // the next start: the reward is claimed, no friend invited yet
        p = new Player().launch().tap("novice_task_pisi");
        assertEquals("0", p.text("invite_friend_count"));
        p.tap("invite_friend_receive");
        assertEquals("您暂未邀请到好友\n快去邀请吧", p.text("novice_invite_title"));
    }

    @Test
    public void noviceTaskPopUpInTheFirstWeekLeadsToTheOrderHall() {
        Player p = Player.loggedIn("13800000004").tap("novice_task_pisi");
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        long now = System.currentTimeMillis();
        assertEquals(day.format(new Date(now - 86400000L)) + "-" + day.format(new Date(now + 6 * 86400000L)),
                p.text("novice_task_time1"));
        p.tap("novice_task_check1");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals(0, ((ViewPager) p.view("home_viewpager")).getCurrentItem());
    }
}
