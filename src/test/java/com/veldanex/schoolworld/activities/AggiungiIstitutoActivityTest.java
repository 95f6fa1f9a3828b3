package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AggiungiIstitutoActivityTest extends StandInTestBase {

    /** Picks Milano's Istituto Comprensivo Manzoni, a school of the type asked first, and adds it. */
    public static void addManzoni() {
        AggiungiIstitutoActivity aggiungi = Robolectric.buildActivity(AggiungiIstitutoActivity.class).setup().get();
        RegistratiActivityTest.select(aggiungi.findViewById(R.id.provincia), "Milano");
        RegistratiActivityTest.select(aggiungi.findViewById(R.id.comune), "Milano");

        Spinner scuole = aggiungi.findViewById(R.id.istituto);
        scuole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(alert()).clickOnItem(1);
        RegistratiActivityTest.select(scuole, "Istituto Comprensivo Manzoni");
        aggiungi.onClickRegistrati(null);
    }

    @Test
    public void aSchoolAddedShowsAtHome() throws Exception {
        logInDemo();
        addManzoni();
        waitFor(() -> "Scuola aggiunta con successo".equals(shadowOf(alert()).getMessage().toString()));
        click(alert(), AlertDialog.BUTTON_POSITIVE);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.istituti_pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
    }
}
