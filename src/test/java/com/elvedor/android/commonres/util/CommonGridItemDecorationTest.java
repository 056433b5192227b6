/*
 * Lays out a three-column grid of six fixed-height cells in a 306px-wide RecyclerView and checks
 * where CommonGridItemDecoration puts them, so that every column is equally wide and the 6px gap
 * falls only between columns and rows, never at the outer edges.
 */
package com.elvedor.android.commonres.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonGridItemDecorationTest {

    @Test
    public void cellsAreEquallyWideWithTheGapOnlyBetweenThem() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, 3));
        list.addItemDecoration(new CommonGridItemDecoration(6, Color.GRAY));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View cell = new View(parent.getContext());
                // A fixed 50px height makes each row's top predictable, so the second row starts
                // at 50 + 6 = 56.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        // The list is never attached to a window, so it is measured and laid out by hand; without
        // this pass it has no children for getChildAt to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(306, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 306, 500);

        // three 102px spans, each cell giving up 4px towards the two 6px gaps
        int[] lefts = {0, 104, 208};
        for (int i = 0; i < 6; i++) {
            View cell = list.getChildAt(i);
            // Tracing the spans: 0..98, a 6px gap, 104..202, a 6px gap, then 208..306, which fills
            // the 306px exactly.
            assertEquals(lefts[i % 3], cell.getLeft());
            assertEquals(98, cell.getWidth());
            // The first row sits at 0 with no gap above it, and the second row begins after the
            // 50px cell plus one 6px gap.
            assertEquals(i < 3 ? 0 : 56, cell.getTop());
        }
    }
}
