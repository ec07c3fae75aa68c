/*
 * Gives an anonymous subclass of the sections adapter two sections, then creates and binds every
 * position in order, recording what the header and item callbacks receive. The record shows the
 * flat row layout. For sections [a, b] and [c] there are five rows, #0 a b #1 c, and each header
 * gets its section's index, not its position.
 */
package com.sollavo.v2.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollavo.v2.view.ShowCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SectionsListViewAdapterTest {

    // The schedule's rows: each day's header, then its shows (ScheduleFragment scrolls to an index counted so)
    @Test
    public void eachSectionIsItsHeaderRowThenItsItemRows() {
        final StringBuilder rows = new StringBuilder();
        SectionsListViewAdapter adapter = new SectionsListViewAdapter(RuntimeEnvironment.getApplication()) {
            @Override
            public void getItemView(Object item, ShowCellView cell) {
                rows.append(item).append(' ');
            }

            @Override
            public void getSectionView(int sectionIndex, TextView header) {
                rows.append('#').append(sectionIndex).append(' ');
            }
        };
        ArrayList<ArrayList<Object>> sections = new ArrayList<>();
        sections.add(new ArrayList<Object>(Arrays.asList("a", "b")));
        sections.add(new ArrayList<Object>(Arrays.asList("c")));
        adapter.setSections(sections);

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Each position gets a new holder of its own view type, so headers and items each reach
        // their own callback.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
        }
        assertEquals("#0 a b #1 c ", rows.toString());
    }
}
