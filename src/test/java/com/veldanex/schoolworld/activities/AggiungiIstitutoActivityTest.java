/*
 * Exercises the add-school screen in order: a province, then a town, then a school type chosen
 * from a dialog that opens on a touch of the school spinner, then the school itself. addManzoni
 * runs that path and is public and static so other tests can call it. The tests check that an
 * added school shows at home, that setting the town back keeps the type picker shut, and that a
 * quick change of province leaves no loader showing.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AggiungiIstitutoActivityTest extends StandInTestBase {

    /** Picks Milano's Istituto Comprensivo Manzoni, a school of the type asked first, and adds it. */
    public static void addManzoni() {
        AggiungiIstitutoActivity aggiungi = Robolectric.buildActivity(AggiungiIstitutoActivity.class).setup().get();
        // Each list needs the one before it, so the province is picked before the town.
        RegistratiActivityTest.select(aggiungi.findViewById(R.id.provincia), "Milano");
        RegistratiActivityTest.select(aggiungi.findViewById(R.id.comune), "Milano");

        Spinner scuole = aggiungi.findViewById(R.id.istituto);
        // A bare touch-up event is enough to open the school-type dialog.
        scuole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Index 1 of that dialog's items picks the type.
        shadowOf(alert()).clickOnItem(1);
        RegistratiActivityTest.select(scuole, "Istituto Comprensivo Manzoni");
        aggiungi.onClickRegistrati(null);
    }

    @Test
    public void aSchoolAddedShowsAtHome() throws Exception {
        logInDemo();
        addManzoni();
        // Waits for the success message, then confirms it.
        waitFor(() -> "Scuola aggiunta con successo".equals(shadowOf(alert()).getMessage().toString()));
        click(alert(), AlertDialog.BUTTON_POSITIVE);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.istituti_pager);
        // Home is built afresh after the add, and its pager must reach two schools.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
    }

    @Test
    public void aTownSetBackBeforeAnySchoolListTakesTheTypePickerAway() throws Exception {
        logInDemo();
        AggiungiIstitutoActivity aggiungi = Robolectric.buildActivity(AggiungiIstitutoActivity.class).setup().get();
        RegistratiActivityTest.select(aggiungi.findViewById(R.id.provincia), "Milano");
        RegistratiActivityTest.select(aggiungi.findViewById(R.id.comune), "Milano");
        // The town is set back to the "Comune" entry before any school list arrives.
        RegistratiActivityTest.select(aggiungi.findViewById(R.id.comune), "Comune");

        Spinner scuole = aggiungi.findViewById(R.id.istituto);
        int dialogs = ShadowDialog.getShownDialogs().size();
        scuole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The touch opened no dialog, and the school spinner is disabled.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(scuole.isEnabled());
    }

    @Test
    public void twoProvincesPickedInARowLeaveNoLoaderBehind() throws Exception {
        logInDemo();
        AggiungiIstitutoActivity aggiungi = Robolectric.buildActivity(AggiungiIstitutoActivity.class).setup().get();
        Spinner province = aggiungi.findViewById(R.id.provincia);
        // The three entries must be loaded before indexes 1 and 2 can be chosen.
        waitFor(() -> province.getAdapter() != null && province.getAdapter().getCount() == 3);
        // the second province is picked before the first one's towns arrive
        province.setSelection(1);
        // The listener is called by hand right after each setSelection, so the second request
        // starts before the first reply.
        aggiungi.onItemSelected(province, null, 1, 1);
        province.setSelection(2);
        aggiungi.onItemSelected(province, null, 2, 2);
        // Passes only once every progress dialog shown has been dismissed.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
