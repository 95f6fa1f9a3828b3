/*
 * Drives ProgrammiActivity under Robolectric for the logged-in demo user and one class passed as
 * JSON. It checks the paged programmes, the right arrow, the first page's subject and book, and
 * that paging right records a read on the test server.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProgrammiActivityTest extends StandInTestBase {

    @Test
    public void programmesArePagedWithTheirBooks() throws Exception {
        logInDemo();
        Intent intent = new Intent().putExtra("classe", "{\"id\":1,\"classe\":3,\"sezione\":\"B\"}");
        ProgrammiActivity programmi = Robolectric.buildActivity(ProgrammiActivity.class, intent).setup().get();
        ViewPager pager = programmi.findViewById(R.id.programmi_pager);
        // The pager fills after setup returns, so the counts are only checked once an adapter and
        // at least one page view exist.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, programmi.findViewById(R.id.arrow_right).getVisibility());

        View italiano = pager.getChildAt(0);
        assertEquals("Italiano", ((TextView) italiano.findViewById(R.id.materia)).getText().toString());
        assertEquals("Parole in viaggio 3, Edizioni Scuola", ((TextView) italiano.findViewById(R.id.text_libro)).getText().toString());

        programmi.goRight(null);
        waitFor(() -> pager.getCurrentItem() == 1);
        // Reaching the second page adds exactly one reader to programme 2's letto_da list on the
        // server.
        assertEquals(1, server.find("programmi", "id", "2").getJSONArray("letto_da").length());
    }
}
