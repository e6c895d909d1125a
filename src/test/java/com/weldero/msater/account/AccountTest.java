package com.weldero.msater.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Personal settings: avatar, password, nickname, address, phone (jobs 1-4 of the account issue). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Logged in from the launcher, the personal settings page open from the drawer. */
    static Player personal(String phone) {
        Folders.make();
        Player.backend();
        Player.locate(22.5405, 113.9345, "深圳市");
        return login(new Player().launch(), phone, "123456").tap("title_bar_mine").tap("mine_personal_setting_layout");
    }

    static Player login(Player p, String phone, String password) {
        return p.tap("state_item_layout03").type("login_phone_num", phone).type("login_password", password).tap("login_sure");
    }

    /** Back to the hall, log out in the software settings. */
    static Player logout(Player p) {
        while (!(p.top() instanceof HomeActivity)) {
            p.back();
        }
        return p.tap("mine_setting_layout").tap("software_set_login_out");
    }

    static String error(Player p, String id) {
        CharSequence e = ((EditText) p.view(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void personalPageShowsTheMemberAndTakesANewAvatar() {
        Player p = personal("13800000001");
        String s = p.screen();
        assertTrue(s, s.contains("person_nick: 张师傅") && s.contains("person_address: 科技园南区高新南四道9号")
                && s.contains("person_phone: 138****0001") && s.contains("person_bankid: 6222****0123"));

        p.tap("person_change_head").tap("tack_photo");
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
        shadowOf(p.top()).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, photo);
        p.settle();
        assertEquals("更换头像成功", p.toast());
        String face = BaseApplication.currentUser.getHeadAddress();
        assertTrue(face, face.startsWith("/Uploads/face/"));
        // the next log-in reads the avatar from the backend
        login(logout(p), "13800000001", "123456");
        assertEquals(face, BaseApplication.currentUser.getHeadAddress());
    }

    @Test
    public void passwordChangeChecksEachFieldThenLogInTakesTheNewOne() {
        Player p = personal("13800000001").tap("person_change_password").tap("password_sure");
        assertEquals("请输入原密码", error(p, "password_original"));
        p.type("password_original", "123456").tap("password_sure");
        assertEquals("请输入新密码", error(p, "password_new"));
        p.type("password_new", "123456").tap("password_sure");
        assertEquals("请输入确认密码", error(p, "password_confirm"));
        p.type("password_confirm", "123456").tap("password_sure");
        assertEquals("原密码与新密码相同，请重新输入", p.toast());
        p.type("password_new", "654321").tap("password_sure");
        assertEquals("新密码与确认密码不相同，请重新输入", p.toast());
        p.type("password_confirm", "654321").tap("password_sure");
        assertEquals("修改密码成功", p.toast());
        assertTrue(p.top() instanceof ContainerActivityO);

        login(logout(p), "13800000001", "123456");
        assertEquals("登入失败，密码错误", p.toast());
        p.type("login_password", "654321").tap("login_sure");
        assertEquals("登入成功", p.toast());
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheBackend() {
        Player p = personal("13800000001").tap("person_change_password");
        p.type("password_original", "111111").type("password_new", "654321").type("password_confirm", "654321").tap("password_sure");
        assertEquals("修改密码失败,请重新提交", p.toast());
    }

    @Test
    public void nicknameAndAddressAreStoredWithTheMember() {
        Player p = personal("13800000001").tap("person_change_nick").tap("nick_sure");
        assertEquals("请输入昵称", error(p, "nick_name"));
        p.type("nick_name", "老张").tap("nick_sure");
        assertEquals("修改昵称成功", p.toast());

        p.tap("person_change_address").tap("address_sure");
        assertEquals("请修改地址", p.toast());
        p.tap("address_street").row("address_detail_county", 1);
        assertEquals("广东省深圳市福田区", ((android.widget.TextView) p.view("address_street_detail")).getText().toString());
        p.type("address_detail", "").tap("address_sure");
        assertEquals("请输入地址", error(p, "address_detail"));
        p.type("address_detail", "深南大道1号").tap("address_sure");
        assertEquals("修改地址成功", p.toast());
        String s = p.screen();
        assertTrue(s, s.contains("person_nick: 老张") && s.contains("person_address: 深南大道1号"));

        login(logout(p), "13800000001", "123456");
        assertEquals("老张", BaseApplication.currentUser.getUserName());
        assertEquals("2176", BaseApplication.currentUser.getCounty());
        assertEquals("深南大道1号", BaseApplication.currentUser.getAddress());
    }

    @Test
    public void phoneNumberChangesWithAnSmsCodeThenLogInTakesTheNewPhone() {
        Player p = personal("13800000001").tap("person_change_phone");
        p.type("phone_number", "1390000").tap("phone_num_sure_code");
        assertEquals("请输入11位手机号码", p.toast());
        p.type("phone_number", "13800000003").tap("phone_num_sure_code");
        assertEquals("该手机号码已注册", p.toast());
        p.type("phone_number", "13900000009").tap("phone_num_sure_code");
        assertEquals("验证码发送成功", p.toast());
        assertEquals("60s", ((android.widget.TextView) p.view("phone_num_sure_code")).getText().toString());
        p.tap("phone_num_sure");
        assertEquals("验证码不能为空", error(p, "phone_num_code"));
        p.type("phone_num_code", "x").tap("phone_num_sure");
        assertEquals("验证码输入错误", p.toast());
        p.type("phone_num_code", cn.smssdk.SMSSDK.lastCode("13900000009")).tap("phone_num_sure");
        assertEquals("绑定手机号码成功", p.toast());
        assertTrue(p.screen(), p.screen().contains("person_phone: 139****0009"));

        login(logout(p), "13800000001", "123456");
        assertEquals("手机号码未注册", p.toast());
        p.type("login_phone_num", "13900000009").tap("login_sure");
        assertEquals("登入成功", p.toast());
    }
}
