/*
 * Opens the complaint records from the drawer and checks that the one seeded complaint is listed
 * with its order number and text, and that a pull-up finds no more pages and keeps that row.
 */
package com.weldero.msater.mine;

import static org.junit.Assert.assertEquals;

import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComplaintsTest {

    @Test
    public void complaintAndPenaltyRecords() {
        Player p = Drawer.open("13800000001").tap("mine_complaints_layout");
        assertEquals(1, Drawer.rows(p, "complaints_refresh"));
        assertEquals("订单号：DG20240520003", p.text("list_complaints_num"));
        assertEquals("您的投诉已被撤销\n投诉原因：未按时上门，态度较差，客户投诉已核实", p.text("list_complaints_content"));

        p.pull("complaints_refresh", false);
        assertEquals("暂无更多信息", p.toast());
        // The empty second page adds no rows.
        assertEquals(1, Drawer.rows(p, "complaints_refresh"));
    }
}
