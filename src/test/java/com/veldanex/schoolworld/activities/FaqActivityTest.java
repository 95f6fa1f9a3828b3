/*
 * Waits for the three FAQ entries to load, narrows them to one with a search query, and shows that
 * an empty query brings all three back.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FaqActivityTest extends StandInTestBase {

    @Test
    public void searchKeepsTheMatchingQuestions() throws Exception {
        logInDemo();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView list = faq.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        faq.onQueryTextChange("PASSWORD");
        assertEquals(1, list.getAdapter().getCount());
        // An empty query restores the full list rather than matching nothing.
        faq.onQueryTextChange("");
        assertEquals(3, list.getAdapter().getCount());
    }
}
