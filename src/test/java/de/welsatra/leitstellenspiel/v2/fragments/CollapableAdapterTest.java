/*
 * Checks CollapableAdapter inside a real RecyclerView. Rows show each item's text and checked
 * state from its JSON. A tap toggles the box and reports the position and new state to the check
 * listener. Binding, whether the first time or again, reports nothing.
 */
package de.welsatra.leitstellenspiel.v2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.welsatra.leitstellenspiel.v2.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollapableAdapterTest {

    @Test
    public void showsItemsAndTellsListenerOfTapsNotOfBinding() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemAnimator(null); // a changed row is bound again in the same holder
        activity.setContentView(list);

        List<CollapableAdapter.CollapsableItem> items = new ArrayList<>();
        // This item has no checked key and is expected to show unchecked.
        items.add(new CollapableAdapter.CollapsableItem(new JSONObject("{\"filter_id\":\"1\",\"text\":\"Fire\",\"checked\":true}")));
        items.add(new CollapableAdapter.CollapsableItem(new JSONObject("{\"filter_id\":\"2\",\"text\":\"Police\"}")));
        CollapableAdapter adapter = new CollapableAdapter(activity);
        adapter.setData(items);
        List<String> told = new ArrayList<>();
        // Each report is stored as position and state, so "1 true" means row 1 became checked.
        adapter.setCheckListener((view, isChecked, position) -> told.add(position + " " + isChecked));
        list.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        CheckBox fire = list.getChildAt(0).findViewById(R.id.collapsableCheckItem);
        CheckBox police = list.getChildAt(1).findViewById(R.id.collapsableCheckItem);
        assertEquals("Fire", fire.getText().toString());
        assertTrue(fire.isChecked());
        assertEquals("Police", police.getText().toString());
        assertFalse(police.isChecked());
        assertTrue(told.isEmpty());

        // The click goes to the row, not the box, and still toggles the box.
        list.getChildAt(1).performClick();
        assertTrue(police.isChecked());
        assertEquals(List.of("1 true"), told);

        // binding the row again from its data (box now differs) tells nobody
        adapter.notifyItemChanged(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Rebinding restores the box from the item's JSON, which the tap left unchecked. Because
        // the box changes during binding without a report, the listener is ignored while binding.
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.collapsableCheckItem)).isChecked());
        assertEquals(List.of("1 true"), told);
    }
}
