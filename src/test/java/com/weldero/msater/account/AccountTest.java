/*
 * Robolectric tests that drive the app through Player from a logged-in member's personal page.
 * They check each form's field errors and toasts in turn, then log out and back in so the final
 * checks run against what a fresh log-in loads. personal and logout are the shared entry and exit
 * paths and are also used by the other account tests. pick and grid reach into the skills list to
 * tap grid cells directly, and certification logs a given phone in and opens the certification
 * page.
 */
package com.weldero.msater.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.weldero.msater.R;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.login.CorporateIdentityJoinActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Personal settings: avatar, password, nickname, address, phone, skills, certification (jobs 1-6). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static Player personal(String phone) {
        // Starts already logged in as the given phone, opens the mine tab, then opens personal
        // settings.
        return Player.loggedIn(phone).tap("title_bar_mine").tap("mine_personal_setting_layout");
    }

    static Player logout(Player p) {
        // Backs out to the home screen from whatever depth the test reached, then logs out from
        // the settings there. The returned Player stays on screen so the caller can chain logIn.
        while (!(p.top() instanceof HomeActivity)) {
            p.back();
        }
        return p.tap("mine_setting_layout").tap("software_set_login_out");
    }

    @Test
    public void personalPageShowsTheMemberAndTakesANewAvatar() throws Exception {
        Player p = personal("13800000001");
        // The phone and bank numbers appear masked, with only their leading and trailing digits
        // shown.
        p.sees("person_nick: 张师傅", "person_address: 科技园南区高新南四道9号", "person_phone: 138****0001", "person_bankid: 6222****0123");
        p.tap("person_change_head").tap("tack_photo").photo("src/test/resources/photo.png");
        assertEquals("更换头像成功", p.toast());
        String face = BaseApplication.currentUser.getHeadAddress();
        assertTrue(face, face.startsWith("/Uploads/face/"));
        logout(p).logIn("13800000001");   // the next log-in reads it from the backend
        assertEquals(face, BaseApplication.currentUser.getHeadAddress());
    }

    @Test
    public void passwordChangeChecksEachFieldThenLogInTakesTheNewOne() {
        // Each tap of sure with a field still empty reports the first empty field, in the order
        // original, new, confirm.
        Player p = personal("13800000001").tap("person_change_password").tap("password_sure");
        assertEquals("请输入原密码", p.error("password_original"));
        p.type("password_original", "123456").tap("password_sure");
        assertEquals("请输入新密码", p.error("password_new"));
        p.type("password_new", "123456").tap("password_sure");
        assertEquals("请输入确认密码", p.error("password_confirm"));
        p.type("password_confirm", "123456").tap("password_sure");
        // With all three fields at 123456, the equal old and new passwords are refused before the
        // check that new and confirm match.
        assertEquals("原密码与新密码相同，请重新输入", p.toast());
        p.type("password_new", "654321").tap("password_sure");
        assertEquals("新密码与确认密码不相同，请重新输入", p.toast());
        // The old password 111111 differs from the new 654321 and confirm now matches, so every
        // local check passes.
        p.type("password_original", "111111").type("password_confirm", "654321").tap("password_sure");
        assertEquals("修改密码失败,请重新提交", p.toast());   // the backend checks the old one
        p.type("password_original", "123456").tap("password_sure");
        assertEquals("修改密码成功", p.toast());
        // A successful change closes the form and returns to the container page.
        assertTrue(p.top() instanceof ContainerActivityO);

        logout(p).logIn("13800000001");
        // Logging in with 654321 proves the new password reached the backend.
        assertEquals("登入成功", p.type("login_password", "654321").tap("login_sure").toast());
    }

    @Test
    public void nicknameAndAddressAreStoredWithTheMember() {
        // An empty nickname is a field error, not a toast.
        Player p = personal("13800000001").tap("person_change_nick").tap("nick_sure");
        assertEquals("请输入昵称", p.error("nick_name"));
        assertEquals("修改昵称成功", p.type("nick_name", "老张").tap("nick_sure").toast());
        p.tap("person_change_address").tap("address_sure");
        // Tapping sure without changing anything gives a toast rather than a field error.
        assertEquals("请修改地址", p.toast());
        // Picking row 1 of the county list fills the street line with province, city and district.
        p.tap("address_street").row("address_detail_county", 1);
        assertEquals("广东省深圳市福田区", p.text("address_street_detail"));
        // Clearing the detail line makes the empty address a field error on that field.
        p.type("address_detail", "").tap("address_sure");
        assertEquals("请输入地址", p.error("address_detail"));
        assertEquals("修改地址成功", p.type("address_detail", "深南大道1号").tap("address_sure").toast());
        p.sees("person_nick: 老张", "person_address: 深南大道1号");

        logout(p).logIn("13800000001");
        assertEquals("老张", BaseApplication.currentUser.getUserName());
        assertEquals("2176", BaseApplication.currentUser.getCounty());
        assertEquals("深南大道1号", BaseApplication.currentUser.getAddress());
    }

    @Test
    public void phoneNumberChangesWithAnSmsCodeThenLogInTakesTheNewPhone() {
        Player p = personal("13800000001").tap("person_change_phone");
        // The checks run in order: the length first (7 digits here), then whether the number is
        // taken, and only then is a code sent.
        assertEquals("请输入11位手机号码", p.type("phone_number", "1390000").tap("phone_num_sure_code").toast());
        assertEquals("该手机号码已注册", p.type("phone_number", "13800000003").tap("phone_num_sure_code").toast());
        assertEquals("验证码发送成功", p.type("phone_number", "13900000009").tap("phone_num_sure_code").toast());
        // The send button becomes a countdown label matching 50s to 69s: a 5 or 6, another digit,
        // then s.
        assertTrue(p.text("phone_num_sure_code").matches("[56]\\ds"));   // the countdown runs
        p.tap("phone_num_sure");
        // An empty code is a field error; a wrong code is a toast.
        assertEquals("验证码不能为空", p.error("phone_num_code"));
        assertEquals("验证码输入错误", p.type("phone_num_code", "x").tap("phone_num_sure").toast());
        // The code comes from the SMS library's record of the last code sent to that number.
        p.type("phone_num_code", cn.smssdk.SMSSDK.lastCode("13900000009")).tap("phone_num_sure");
        assertEquals("绑定手机号码成功", p.toast());
        p.sees("person_phone: 139****0009");

        logout(p).logIn("13800000001");
        // Logging in with the new number proves the change reached the backend.
        assertEquals("登入成功", p.type("login_phone_num", "13900000009").tap("login_sure").toast());
    }

    /** Taps cell n of the skill grid in row g of the skills list. */
    static void pick(Player p, int g, int n) {
        // g indexes the list's on-screen rows, because ListView.getChildAt counts only visible
        // children, so row g must be on screen.
        GridView grid = grid(p, g);
        // getView builds a fresh cell for position n. performItemClick passes that cell with n as
        // both position and id, and settle runs before the next assertion reads the screen.
        grid.performItemClick(grid.getAdapter().getView(n, null, grid), n, n);
        p.settle();
    }

    static GridView grid(Player p, int g) {
        // Each list row holds its own grid, found by id within that row's view.
        return (GridView) ((ListView) p.view("skills_listview")).getChildAt(g).findViewById(R.id.list_order_perference_gridview);
    }

    @Test
    public void skillsAreEditedWithTheirCertificateAndGoToReview() throws Exception {
        Player p = personal("13800000001").tap("person_add_skills");
        // The title control shows chosen over allowed skills: 3 of 4 to start with.
        assertEquals("3/4", p.text("title_bar_other_control"));
        assertEquals("all, 电工维修, 水管维修 and 卫浴安装 to pick", 4, grid(p, 1).getCount());
        pick(p, 0, 1);  // 门窗锁具: 开锁换锁 (id 4) needs the locksmith certificate
        // The first pick makes 4 of 4, so this second pick is refused with the limit toast.
        pick(p, 0, 2);
        assertEquals("您当前只能选择4个技能", p.toast());
        // The confirmation dialog is accepted, but submitting stays blocked until the certificate
        // for the picked skill is uploaded.
        assertEquals("请上传锁匠技能证", p.tap("skills_sure").answer("确定").toast());

        // Upload slot 2 takes that certificate; the photo comes from the test resources.
        p.tap("skills_upload_image2").tap("tack_choose").photo("src/test/resources/photo.png");
        assertEquals("上传成功", p.toast());
        assertEquals("提交成功", p.tap("skills_sure").answer("确定").toast());
        assertTrue(p.top() instanceof ContainerActivityO);

        logout(p).logIn("13800000001");
        // Skills come back as ids joined by #, and the picked id 4 is among them with 3, 5 and 10.
        assertEquals("4#3#5#10", BaseApplication.currentUser.getSkills());
        p.tap("title_bar_mine").tap("mine_personal_setting_layout").tap("person_add_skills").sees("您的技能申请暂处于审核中");
    }

    @Test
    public void aGroupsAllEntryTakesItsLastSkillUpToTheLimit() {
        Player p = personal("13800000001").tap("person_add_skills");
        pick(p, 1, 0);  // 水电维修's all: 卫浴安装 is the one not chosen, and makes 4 of 4
        assertEquals("4/4", p.text("title_bar_other_control"));
    }

    static Player certification(Player p, String phone) {
        // Logs the given phone in from wherever the Player is, then opens the certification entry
        // in personal settings.
        return p.logIn(phone).tap("title_bar_mine").tap("mine_personal_setting_layout").tap("person_change_certification");
    }

    @Test
    public void certificationAnswersEachReviewState() {
        // members 4 to 8: {is_company, is_active, bond_money}
        String[][] states = {{"0", "1", "0"}, {"0", "3", "30000"}, {"0", "2", "1000000"}, {"1", "1", "0"}, {"1", "2", "30000"}};
        // Members 4 to 8 are added to the seed before the app starts, one per row of states. The
        // user id and phone come from the index: i = 0 gives user 4 with phone 13800000004.
        Stage.set(seed -> {
            for (int i = 0; i < states.length; i++) {
                seed.getJSONArray("members").put(new JSONObject().put("user_id", "" + (i + 4)).put("phone", "1380000000" + (i + 4))
                        .put("password", "123456").put("is_company", states[i][0]).put("is_active", states[i][1]).put("bond_money", states[i][2]));
            }
        });
        // Member 1 owes part of the deposit and is shown the payment prompt.
        Player p = certification(new Player().launch(), "13800000001");
        p.sees("还需支付9700.00元", "去支付");
        String[] toasts = {"您的个人信息处于审核中，请耐心等待", "您的升级信息暂处于审核中，请耐心等待", "您的企业信息处于审核中，请耐心等待"};
        for (int i = 0; i < 3; i++) {
            // The phones end in 4, 5 and 7 in turn: the personal member under review, the
            // upgrading member and the company under review, each answered with its own toast.
            assertEquals(toasts[i], certification(logout(p), "1380000000" + "457".charAt(i)).toast());
        }
        // the company member short of the company deposit gets the deposit page
        assertEquals("支付保证金", certification(logout(p), "13800000008").text("title_bar_other_title"));
        // the personal member whose deposit covers the company one is offered the upgrade form
        certification(logout(p), "13800000006").answer("去升级");
        assertTrue(p.top() instanceof CorporateIdentityJoinActivity);
        // The upgrade form receives active = 3 as an intent extra.
        assertEquals("3", p.top().getIntent().getStringExtra("active"));
        assertEquals("no company name yet", "", p.text("corporate_enterprise_name"));
    }
}
