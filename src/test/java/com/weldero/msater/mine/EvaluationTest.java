/*
 * Lists customer evaluations from the star page: a member with three is shown newest first with
 * each one's tag texts, and a pull-up adds no rows, while a member with none sees the empty
 * picture. Row counts come from Drawer.rows, which leaves out the list's header and footer views.
 */
package com.weldero.msater.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {

    @Test
    public void allEvaluationsByCustomersPageByPage() {
        Player p = Drawer.open("13800000001").tap("mine_star_layout").tap("star_rating_evelution");
        assertEquals("全部评价", p.text("title_bar_other_title"));
        assertEquals(3, Drawer.rows(p, "all_evaluation_refresh"));
        String screen = p.screen();
        // newest first: five stars with the good tags 1 and 2, then four stars with the bad tag 1
        assertTrue(screen, screen.contains("all_evaluation_kehu_name: 吴先生\n"));
        assertTrue(screen, screen.contains("非常满意，无可挑剔\n  tb_text: 价格合理\n  tb_text: 服务态度超棒\n"
                + "  all_evaluation_kehu_comment: 师傅很准时，修得很好"));
        assertTrue(screen, screen.contains("比较满意，仍可改善\n  tb_text: 胡乱报价\n"));

        // A pull-up asks for page 2, and the count stays at 3.
        p.pull("all_evaluation_refresh", false);
        assertEquals(3, Drawer.rows(p, "all_evaluation_refresh"));
        // With rows present, the empty picture stays invisible.
        assertEquals(View.INVISIBLE, p.view("all_evaluation_animation").getVisibility());
    }

    @Test
    public void noEvaluationsShowTheEmptyPicture() {
        Player p = Drawer.open("13800000003").tap("mine_star_layout").tap("star_rating_evelution");
        assertEquals(0, Drawer.rows(p, "all_evaluation_refresh"));
        // With zero rows the empty picture is shown.
        assertEquals(View.VISIBLE, p.view("all_evaluation_animation").getVisibility());
    }
}
