package com.garrolix.vcompress;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.plugins.login.activity.UnifyScoreMallActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyScoreMallCartActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyOrderActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;
import com.garrolix.vcompress.activity.CAccountCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.account.model.MenuItem;
import app.core.ViewIds;
import app.media.LayoutAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** Taps the account center's menu entry of a type; the screen it starts. */
    static Intent tapMenu(CAccountCenterActivity center, int type) {
        RecyclerView list = center.findViewById(ViewIds.menuList);
        @SuppressWarnings("unchecked")
        List<MenuItem> items = ((LayoutAdapter<MenuItem>) list.getAdapter()).getItems();
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == type) {
                pos = i;
            }
        }
        assertTrue("menu entry " + type, pos >= 0);
        list.scrollToPosition(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        return TestSupport.nextStarted(center, 5000);
    }

    @Test
    public void explore() throws Exception {
        CApp app = TestSupport.loginWith("acct_shop", 100, 0);
        CAccountCenterActivity center = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        Intent mall = tapMenu(center, 10);
        assertEquals(UnifyScoreMallActivity.class.getName(), mall.getComponent().getClassName());
        UnifyScoreMallActivity m = Robolectric.buildActivity(UnifyScoreMallActivity.class, mall).setup().get();
        RecyclerView goods = m.findViewById(ViewIds.goodsRecycler);
        assertTrue(TestSupport.waitFor(() -> goods.getAdapter().getItemCount() == 2, 10000));
        Intent vip = tapMenu(center, 1);
        UnifyPayVipActivity v = Robolectric.buildActivity(UnifyPayVipActivity.class, vip).setup().get();
        ViewGroup plans = v.findViewById(ViewIds.layoutPlans);
        assertTrue(TestSupport.waitFor(() -> plans.getChildCount() == 4, 10000));
        v.findViewById(ViewIds.buttonPay).performClick();
        TestSupport.waitFor(() -> false, 3000);
        System.out.println("TOAST " + TestSupport.toastText());
        Intent orders = tapMenu(center, 2);
        UnifyOrderActivity o = Robolectric.buildActivity(UnifyOrderActivity.class, orders).setup().get();
        ListView lv = o.findViewById(ViewIds.listView);
        assertTrue(TestSupport.waitFor(() -> lv.getAdapter().getCount() >= 2, 10000));
        System.out.println("ORDERS " + lv.getAdapter().getCount());
    }
}
