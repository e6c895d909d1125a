/*
 * Walks a company member who is not yet active through CorporateIdentityJoinActivity, whose
 * current page the tests read from which corporate_layout view is visible. The company helper
 * fills the name and registration fields, and photo taps a slot and then the camera shutter. One
 * test fills every page, submits and finishes back to HomeActivity logged in. The other checks
 * each missing-field toast in order, a deleted licence photo, a server refusal of an ID already
 * registered, and that fill-again returns to page one with the entries kept.
 */
package com.weldero.msater.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Company onboarding: the log-in of a company not yet active (13800000072) opens CorporateIdentityJoinActivity. */
@RunWith(RobolectricTestRunner.class)
public class CorporateIdentityJoinActivityTest {

    private static Player company(Player p) {
        // Both fields are typed on the same Player, which is returned so callers can chain the
        // next tap.
        return p.type("corporate_enterprise_name", "深圳市好帮手家政有限公司").type("corporate_enterprise_id", "91440300MA5F999999");
    }

    private static Player photo(Player p, String slot) {
        // The slot opens the camera screen and camera_take_picture takes the shot, which needs
        // CAMERA granted first, as both tests do.
        return p.tap(slot).tap("camera_take_picture");
    }

    @Test
    public void companyFillsThePagesAndTheSuccessPageReturnsOk() {
        Player p = Player.loggedIn("13800000072").grant("CAMERA");
        assertTrue(p.top() instanceof CorporateIdentityJoinActivity);
        photo(company(p), "corporate_enterprise_photo_tack").tap("corporate_enterprise_next");
        p.type("corporate_personage_name", "刘洋").type("corporate_personage_id", "440305198001011239");
        photo(photo(p, "corporate_personage_photo_front"), "corporate_personage_photo_reverse").tap("corporate_personage_next");
        // The summary page repeats the page-one and page-two entries in read-only text views.
        assertEquals("深圳市好帮手家政有限公司", p.text("corporate_enterprise_name_text"));
        assertEquals("91440300MA5F999999", p.text("corporate_enterprise_id_text"));
        assertEquals("刘洋", p.text("corporate_personage_name_text"));
        p.tap("corporate_sure_submit");
        // corporate_layout04 is the page shown after a successful submit.
        assertEquals(View.VISIBLE, p.view("corporate_layout04").getVisibility());

        // RESULT_OK: the log-in page fetches the member and logs in
        p.tap("corporate_finish");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals("登入成功", p.toast());
    }

    @Test
    public void aDiscardedLicenceIsAskedForAgainAndFillAgainReturnsToPageOne() {
        Player p = Player.loggedIn("13800000072").grant("CAMERA");
        assertTrue("a first BACK only warns", p.back().top() instanceof CorporateIdentityJoinActivity);
        p.tap("corporate_enterprise_next");
        assertEquals("请输入企业名称", p.toast());
        p.type("corporate_enterprise_name", "深圳市好帮手家政有限公司").tap("corporate_enterprise_next");
        // Fields are checked one at a time: a missing name stops first, then a missing
        // registration number once the name is filled.
        assertEquals("请输入营业执照注册号", p.toast());
        company(p);
        // Deleting asks for confirmation; answering 确定 removes the photo, so the next step asks
        // for the licence again.
        photo(p, "corporate_enterprise_photo_tack").tap("corporate_enterprise_photo_delete").answer("确定").tap("corporate_enterprise_next");
        assertEquals("请上传营业执照", p.toast());
        photo(p, "corporate_enterprise_photo_tack").tap("corporate_enterprise_next");

        p.tap("corporate_personage_next");
        assertEquals("请输入法人姓名", p.toast());
        // the number of member 13800000001: checkRegInfo refuses and the page stays
        p.type("corporate_personage_name", "刘洋").type("corporate_personage_id", "440305198805061234");
        photo(photo(p, "corporate_personage_photo_front"), "corporate_personage_photo_reverse").tap("corporate_personage_next");
        assertEquals("该身份证号码已被注册", p.toast());
        // Only the ID is retyped; the name and both photos stay on the page, so this tap passes
        // the step.
        p.type("corporate_personage_id", "440305198001011239").tap("corporate_personage_next");
        assertEquals(View.VISIBLE, p.view("corporate_layout03").getVisibility());
        p.tap("corporate_fill_again");
        assertEquals(View.VISIBLE, p.view("corporate_layout01").getVisibility());
        // Going back to page one keeps what was typed there before.
        assertEquals("深圳市好帮手家政有限公司", p.text("corporate_enterprise_name"));
    }
}
