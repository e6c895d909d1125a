/*
 * Robolectric tests for the help guide, the service agreement, the invitation page and the about
 * page. Each is driven through Player and checked by on-screen text, toasts, and the intents the
 * app sends outside itself, which Player collects in outside. lastOutside reads the newest of
 * those intents. article checks the guide detail page's category, title and the address loaded for
 * a given article id.
 */
package com.weldero.msater.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.SignUtils;

import cn.sharesdk.onekeyshare.OnekeyShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Help guide, service agreement, invitation and business card, about (jobs 10-13). */
@RunWith(RobolectricTestRunner.class)
public class HelpAndShareTest {

    static Intent lastOutside(Player p) {
        // Expects at least one intent; with an empty list the index is -1 and get throws.
        return p.outside.get(p.outside.size() - 1);
    }

    static void article(Player p, String category, String title, String id) {
        assertEquals(category, p.text("guide_detail_title"));
        assertEquals(title, p.text("guide_detail_stitle"));
        // The article id ends up in the page address, so a wrong id fails here.
        assertEquals("http://www.guide-site.example/guide/" + id + ".html", p.text("guide_detail_webview"));
    }

    @Test
    public void guideListsEachCategoryAndOpensAnArticle() {
        Player p = Player.started().tap("title_bar_mine").tap("mine_guide_layout");
        p.sees("如何抢单");
        p.tap("guide_layout03").sees("保证金说明");
        // Switching category replaces the list rather than adding to it.
        assertFalse(p.screen().contains("如何抢单"));
        // Row 0 of the third category opens article 47.
        article(p.row("guide_listview", 0), "师傅认证", "保证金说明", "47");
        assertEquals("请先登入", p.back().tap("guide_detail_support").toast());   // BACK closes the page's loading dialog
        assertTrue(p.top() instanceof LoginActivity);
    }

    @Test
    public void agreementOpensWithStorageAllowedAndDownloadsItsPdf() throws Exception {
        Player p = AccountTest.personal("13800000001").tap("person_sign_agree");
        // Without storage permission the page does not open; allow grants it, and the same tap
        // then opens the page.
        assertEquals("无访问SD卡权限，请先设置", p.toast());
        p.allow().tap("person_sign_agree");
        assertEquals("云帆机器人-师傅版服务协议", p.text("title_bar_other_title"));
        assertEquals("http://www.app-server.example/index.php/index/upShowPic/user_id/1", p.text("agreement_webview"));
        // The PDF is saved under SignUtils.savePath and named by the user id, which is 1 here, as
        // in the page address.
        assertEquals("协议已下载到Download文件夹", p.tap("title_bar_other_download").toast());
        byte[] pdf = Files.readAllBytes(new File(SignUtils.savePath + "1.pdf").toPath());
        // Decoding as ISO-8859-1 maps each byte to one char, so the PDF header can be compared as
        // text.
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
        // A second tap of download sends out an intent typed as PDF.
        assertEquals("application/pdf", lastOutside(p.tap("title_bar_other_download")).getType());
    }

    @Test
    public void invitationShowsTheCodeAndItsQrCopiesAndSharesIt() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine").tap("mine_card_share");
        assertEquals("邀请师傅", p.text("title_bar_other_title"));
        assertEquals("13800000001", p.text("share_code"));
        // The QR code image is generated 500 pixels wide.
        assertEquals(500, ((BitmapDrawable) ((ImageView) p.view("share_qc_code_self")).getDrawable()).getBitmap().getWidth());
        assertEquals("邀请码已复制", p.tap("share_copy").toast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13800000001", clipboard.getText().toString());
        p.tap("share_wx");
        // The recorded share request holds the chosen platform, a title with the invitation code
        // appended and a written, non-empty image file.
        assertEquals("Wechat", OnekeyShare.lastShared.get("platform"));
        assertEquals("装修师傅的接单神器，邀请码13800000001", OnekeyShare.lastShared.get("title"));
        assertTrue(new File(OnekeyShare.lastShared.get("imagePath")).length() > 0);
        // the guide to inviting is article 46, asked for by its id
        article(p.tap("share_guide"), "其它问题", "如何邀请师傅", "46");
    }

    @Test
    public void loggedOutAboutShowsTheVersionAndTheInvitationSharesTheApp() {
        Player p = Player.started().tap("title_bar_mine").tap("mine_setting_layout").tap("software_set_about");
        assertEquals("巧匠宝—师傅版v2.4.1", p.text("fragment_about_version"));
        assertEquals("http://www.craftbot.example/", lastOutside(p.tap("about_website")).getDataString());

        p.back().tap("software_set_share");
        // When logged out there is no code: the slot invites a log-in, the share title has no
        // code, and tapping the slot opens the log-in page.
        assertEquals("登入获取邀请码", p.text("share_code"));
        p.tap("share_qq");
        assertEquals("装修师傅的接单神器", OnekeyShare.lastShared.get("title"));
        // The shared picture here has a fixed file name instead of one built from a member's code.
        assertTrue(OnekeyShare.lastShared.get("imagePath").endsWith("SYSTEM&craftbot.jpg"));
        assertTrue(p.tap("share_code").top() instanceof LoginActivity);
        // clearing the cache takes the share picture too
        p.back().back().tap("software_set_clean").sees("清除缓存成功");
        // The cache directory ends up empty, the shared picture included.
        assertEquals(0, new File(SignUtils.cacheDir).list().length);
    }
}
