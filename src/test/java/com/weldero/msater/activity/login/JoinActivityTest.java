/*
 * Covers JoinActivity, the personal sign-up form that log-in opens for a member who is not yet
 * active. The form runs in steps: identity and address, two hand-held ID photos, then the service
 * type with an optional certificate photo and the agreement tick. The first test completes the
 * form and returns to HomeActivity logged in. The second checks each step's first missing or wrong
 * field and a server refusal. The third checks the agreement step after going back and forward.
 */
package com.weldero.msater.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Personal onboarding: the log-in of a member not yet active opens JoinActivity. */
@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {

    /** 广东省 / 深圳市 / 南山区 in the region picker. */
    public static Player pickNanshan(Player p) {
        // Each row call picks by zero-based index in the list the previous pick filled, so the
        // three calls must run in this order, and they break if those lists change order.
        return p.tap("join_area_street").row("address_detail_province", 18).row("address_detail_city", 2).row("address_detail_county", 2);
    }

    @Test
    public void newMasterFillsTheFormAndIsLoggedInFromTheDoneScreen() {
        Player p = Player.loggedIn("13800000002").grant("CAMERA");
        assertEquals("请先完善注册信息", p.toast());
        assertTrue(p.top() instanceof JoinActivity);
        p.tap("join_next");
        // The name is checked first and reported as an error on the field, not as a toast.
        assertEquals("请输入姓名", p.error("join_name"));

        p.type("join_name", "王小明").type("join_card_id", "44030519900101123X");
        pickNanshan(p);
        // The three picked names are joined with no separator.
        assertEquals("广东省深圳市南山区", p.text("join_area_street_text"));
        p.type("join_address_detail", "南山区科技园一路8号").tap("join_next");
        // the two hand-held ID photos: the camera writes its picture, the form uploads it
        p.tap("join_image1").tap("camera_take_picture").tap("join_image2").tap("camera_take_picture");
        assertEquals("上传成功", p.toast());
        // Leaving the photo step raises a confirm dialog: 确定 moves on, while 重新传照片 in the next
        // test only closes it.
        p.tap("join_next").answer("确定");
        // 开锁换锁 needs the locksmith's certificate
        p.tap("join_service_layout").row("list_order_perference_gridview", 1).tap("skills_sure");
        assertEquals("开锁换锁", p.text("join_service_text"));
        p.tap("join_next").tap("join_next");
        // With a service that needs a certificate, the second next tap is refused with a toast
        // naming it, and the second photo slot is retitled for that certificate.
        assertEquals("锁匠技能证", p.toast());
        assertEquals("手持锁匠技能证", p.text("join_image_title2"));
        p.tap("join_image2").tap("camera_take_picture").tap("join_service_tip").tap("join_next");
        // join_share_code both shows the done message and acts as the button that finishes the
        // form.
        assertEquals("信息填写完成，请耐心等待审核", p.text("join_share_code"));

        // RESULT_OK: the log-in page fetches the member it now finds filled in and logs in
        p.tap("join_share_code");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals("登入成功", p.toast());
        p.tap("novice_task_cancel").tap("title_bar_mine");
        assertEquals("王小明", p.text("mine_nick"));
    }

    @Test
    public void eachStepStopsAtItsFirstGapAndTheServerMayRefuse() {
        Player p = Player.loggedIn("13800000002");
        p.type("join_name", "王小明").type("join_card_id", "4403051990").tap("join_next");
        // A 10-digit ID is refused for its length before the address is looked at.
        assertEquals("身份证号码位数输入错误", p.error("join_card_id"));
        p.type("join_card_id", "440305198805061234").tap("join_next");
        assertEquals("请选择地址", p.toast());
        pickNanshan(p).type("join_address_detail", "科技园").tap("join_next");
        // 科技园 is 3 characters, under the 5-character minimum the toast states.
        assertEquals("详细地址不能小于5个字", p.toast());
        // the number of member 13800000001: checkRegInfo refuses and the step stays
        p.type("join_address_detail", "南山区科技园一路8号").tap("join_next");
        assertEquals("该身份证号码已被注册", p.toast());
        // join_layout1 still visible means the form stayed on the first step after the refusal.
        assertEquals(View.VISIBLE, p.view("join_layout1").getVisibility());

        // The first tap passes step one; the second is refused on the photo step because no photo
        // is there yet.
        p.type("join_card_id", "44030519900101123X").tap("join_next").tap("join_next");
        assertEquals("请上传身份证正面照", p.toast());
        p.tap("join_image1");
        // Without CAMERA granted, the photo slot shows a permission toast instead of opening the
        // camera.
        assertEquals("APP未获取拍照权限，请到权限中设置！", p.toast());
        p.grant("CAMERA").tap("join_image1").tap("camera_take_picture").tap("join_image2").tap("camera_take_picture");
        p.tap("join_next").answer("重新传照片");
        // Choosing to upload again only closes the dialog and stays on the photo step.
        assertNull(p.dialog());

        p.tap("join_next").answer("确定").tap("join_next");
        assertEquals("请选择服务种类", p.toast());
        // 门窗维修 needs no certificate: the agreement shows at once and the form is sent from this step
        p.tap("join_service_layout").row("list_order_perference_gridview", 2).tap("skills_sure");
        assertEquals("立即加入师傅", p.text("join_next"));
        p.tap("join_next");
        // Submitting still requires the agreement box to be ticked.
        assertEquals("请查看服务协议并打钩同意", p.toast());
        p.tap("join_service_tip").tap("join_next");
        assertEquals(View.VISIBLE, p.view("join_layout3").getVisibility());
    }

    @Test
    public void theAgreementShowsAgainAfterGoingBackAndForth() {
        Player p = Player.loggedIn("13800000002").grant("CAMERA");
        pickNanshan(p.type("join_name", "王小明").type("join_card_id", "44030519900101123X"))
                .type("join_address_detail", "南山区科技园一路8号").tap("join_next");
        p.tap("join_image1").tap("camera_take_picture").tap("join_image2").tap("camera_take_picture").tap("join_next").answer("确定");
        p.tap("join_service_layout").row("list_order_perference_gridview", 2).tap("skills_sure");
        // join_back returns to the photo step, and coming forward again asks for the photo
        // confirmation once more.
        p.tap("join_back").tap("join_next").answer("确定");
        // The submit label comes back, so the kept service choice rebuilds the no-certificate
        // path.
        assertEquals("立即加入师傅", p.text("join_next"));
        p.tap("join_service_tip").tap("join_next");
        assertEquals(View.VISIBLE, p.view("join_layout3").getVisibility());
    }
}
