/*
 * Checks the star page for member 13800000001: the masked ID, phone and card numbers, the count of
 * recommendations and evaluations per star, and that each shortcut opens its page. A second test
 * uploads a camera photo as the avatar and reads the member back with member() to check that the
 * stored face path changed and is served as a JPEG.
 */
package com.weldero.msater.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.start.Player;

import com.weldero.msater.utils.net.Api;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarRatingTest {

    @Test
    public void theStarPageShowsTheMembersRatingAndLeadsToItsShortcuts() {
        Player p = Drawer.open("13800000001").tap("mine_star_layout");
        assertEquals("「当前评分高」服务很棒", p.text("star_rating_score_type"));
        assertEquals("再接再厉快接近满分了~", p.text("star_rating_perfect_info"));
        // Only the first six and last four digits show.
        assertEquals("440305********1234", p.text("star_rating_identity_num"));
        assertEquals("138****0001", p.text("star_rating_phone_num"));
        assertEquals("622202********0123", p.text("star_rating_bank_num"));
        assertEquals("已成功推荐2位师傅", p.text("star_rating_recommend_state"));
        // five stars twice, four stars once (the customers' evaluations)
        assertEquals("2单", p.text("star_rating_amount01"));
        assertEquals("1单", p.text("star_rating_amount02"));
        assertEquals("0单", p.text("star_rating_amount05"));

        p.tap("star_rating_identity_verification");
        assertEquals("您的身份认证成功", p.text("dialog_sure_pay_title"));
        // Closing the verification dialog returns to the star page before the next shortcut.
        p.answer("确定").tap("star_rating_upload_nick");
        assertEquals("修改昵称", p.text("title_bar_other_title"));
        p.back().tap("star_rating_bank_card");
        assertEquals("绑定银行卡", p.text("title_bar_other_title"));
        p.back().tap("star_rating_certification");
        assertEquals("支付保证金", p.text("title_bar_other_title"));
        p.back().tap("star_rating_question01");
        assertTrue(p.top() instanceof GuideDetailActivity);
    }

    @Test
    public void aCameraPhotoBecomesTheAvatar() throws Exception {
        Player p = Drawer.open("13800000001").tap("mine_star_layout")
                .tap("star_rating_upload_head").tap("tack_photo").photo("src/test/resources/photo.png");
        assertEquals("上传头像成功", p.toast());

        String face = member("1").getString("face");
        assertTrue(face, face.startsWith("/Uploads/face/"));
        // The seeded face path is replaced by a new upload path.
        assertNotEquals("/Uploads/face/1.jpg", face);
        HttpURLConnection served = (HttpURLConnection) new URL("http://www.server.example" + face).openConnection();
        // The stored face is fetched from the server and served as JPEG.
        assertEquals("image/jpeg", served.getContentType());
    }

    /** The member as the stand-in keeps it (its getMember reply). */
    public static JSONObject member(String userId) throws Exception {
        // Posts only user_id, with "0&timestamp=0" appended to the member url, and returns the
        // data object of the reply.
        return new JSONObject(Api.postForm(Collections.singletonMap("user_id", userId), "UTF-8", Api.getMemberUrl + "0&timestamp=0")).getJSONObject("data");
    }
}
