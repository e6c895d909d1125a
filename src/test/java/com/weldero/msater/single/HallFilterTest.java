package com.weldero.msater.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the order preferences (skills, areas, sort) filter and sort the hall. */
@RunWith(RobolectricTestRunner.class)
public class HallFilterTest {

    @Test
    public void skillAreaAndDistanceNarrowAndSortTheHall() {
        Player.backend();
        Player.locate(22.5480, 114.1230, "深圳市");   // in Luohu, next to order 106
        Player p = new Player().launch().logIn("13800000001").tap("state_item_layout02");
        assertTrue(Rows.text(p, Rows.HALL, 0).contains("客厅插座不通电"));

        // logged in, the skill groups are the master's own: 水电维修 (电工维修, 水管维修), 家电维修; then city, area, sort
        p.tap("single_choose");
        assertEquals(5, Rows.count(p, Rows.PREFS));
        p.answer("电工维修").answer("离我最近");
        p.tap("order_preference_complete");
        assertEquals(2, Rows.count(p, Rows.HALL));
        assertTrue(Rows.text(p, Rows.HALL, 0).contains("全屋电路检修"));   // the nearest first
        assertTrue(Rows.text(p, Rows.HALL, 1).contains("客厅插座不通电"));

        p.tap("single_choose");
        p.answer("南山区");
        p.tap("order_preference_complete");
        assertEquals(1, Rows.count(p, Rows.HALL));
        assertTrue(Rows.text(p, Rows.HALL, 0).contains("客厅插座不通电"));

        p.tap("single_choose").tap("order_preference_reset").tap("order_preference_complete");
        assertEquals(5, Rows.count(p, Rows.HALL));
    }

    @Test
    public void distanceSortWithoutALocationFixIsRefused() {
        Player.backend();
        Player p = new Player().launch();
        assertEquals("定位失败，请检查权限重新定位", p.toast());
        p.tap("single_choose");
        p.answer("离我最近");
        p.tap("order_preference_complete");
        assertEquals("定位失败，无法筛选距离", p.toast());
        assertTrue(Rows.text(p, Rows.HALL, 0).contains("客厅插座不通电"));
    }
}
