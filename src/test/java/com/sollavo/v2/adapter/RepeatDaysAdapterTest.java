package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepeatDaysAdapterTest {

    @Test
    public void savedRepeatDaysAreTicked() {
        PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<Integer>(Arrays.asList(2, 4)));

        RepeatDaysAdapter adapter = new RepeatDaysAdapter(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_multiple_choice, new Object[]{"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"});
        final List<Integer> ticked = new ArrayList<>();
        adapter.setSelectListener(new RepeatDaysAdapter.onSelectDayListener() {
            @Override
            public void setChecked(int pos, boolean isChecked) {
                ticked.add(pos);
            }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getView(i, null, parent);
        }
        assertEquals(Arrays.asList(1, 3), ticked);
    }
}
