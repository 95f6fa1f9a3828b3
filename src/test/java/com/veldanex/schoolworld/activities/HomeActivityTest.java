/*
 * Checks the Home screen after a demo login, using helpers that wait for the data and then reach
 * the first school page and its badge. Tests cover the school page and its wall, a check that two
 * Home start-ups share one request queue, the agenda's day grouping and the screens its rows open,
 * and when the rate-app prompt is due and how "later" reschedules it.
 */
package com.veldanex.schoolworld.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.jauker.widget.BadgeView;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.StandInTestBase;
import com.veldanex.schoolworld.fragments.IstitutoPagerItem;
import com.veldanex.schoolworld.utils.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import com.android.volley.NetworkDispatcher;
import android.widget.TextView;

public class HomeActivityTest extends StandInTestBase {

    /**
     * Returns only once both the school pager and the agenda have adapters, which signals that
     * both requests have answered.
     */
    private HomeActivity startHome() throws Exception {
        logInDemo();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.istituti_pager);
        ListView agenda = home.findViewById(R.id.agenda);
        waitFor(() -> pager.getAdapter() != null && agenda.getAdapter() != null);
        return home;
    }

    /**
     * Waits for the pager's first fragment and returns its view.
     */
    private static View page(HomeActivity home) {
        waitFor(() -> !home.getSupportFragmentManager().getFragments().isEmpty());
        return ((IstitutoPagerItem) home.getSupportFragmentManager().getFragments().get(0)).getView();
    }

    /**
     * A depth-first search of the view tree that returns the first `BadgeView` found, or null when
     * there is none.
     */
    private static BadgeView badge(View view) {
        if (view instanceof BadgeView) {
            return (BadgeView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                BadgeView found = badge(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheFamilySchoolWithItsUnreadCountAndOpensItsWall() throws Exception {
        HomeActivity home = startHome();
        View page = page(home);

        // The first text line of the page is the school's name.
        assertEquals("Istituto Comprensivo Via Verdi", texts(page).split("\n")[0]);
        // 11 unread timetable notices, the menu and the meetings
        assertEquals("13", badge(page).getText().toString());

        page.performClick();
        // Tapping the page starts the school wall with the school record in "istituto".
        Intent wall = shadowOf(home).getNextStartedActivity();
        assertEquals(IstitutoActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals("RMIC000001", new JSONObject(wall.getStringExtra("istituto")).getString("codice_scuola"));
        // The tap also stores that school as the selected one.
        assertEquals("RMIC000001", UserManager.getSelectedIstituto(home));
    }

    @Test
    public void theScreensRequestsShareOneQueue() throws Exception {
        startHome();
        startHome();
        // Volley's default queue starts four `NetworkDispatcher` threads, so a count of 4 after
        // two start-ups shows the second Home reused the first one's queue.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }

    @Test
    public void agendaGroupsByDayAndOpensTheContent() throws Exception {
        // the class event has no time given
        server.find("eventi", "id", "1").put("ora", "");
        HomeActivity home = startHome();
        ListView agenda = home.findViewById(R.id.agenda);

        // the school's dated content, then the class notice, event, birthday and gift
        assertEquals(12, agenda.getAdapter().getCount());
        // Date headers are plain "yyyy-MM-dd" strings among the rows, so row 1 is the content
        // under the first day and row 2 starts the next day.
        assertEquals("2026-11-02", agenda.getAdapter().getItem(0));
        assertEquals("2026-12-14", agenda.getAdapter().getItem(2));

        shadowOf(agenda).performItemClick(1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DettaglioContenutoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Mensa", detail.getStringExtra("categoria"));
        // Row 1 opens content 13 under the "Mensa" category with its school.
        assertEquals(13, detail.getIntExtra("id_contenuto", 0));
        assertEquals("RMIC000001", new JSONObject(detail.getStringExtra("istituto")).getString("codice_scuola"));

        View eventRow = agenda.getAdapter().getView(7, null, agenda);
        // With an empty "ora", the mini line starts with " - " followed directly by the place.
        assertEquals(" - Pizzeria Da Mario", ((TextView) eventRow.findViewById(R.id.testo_mini)).getText().toString());
        shadowOf(agenda).performItemClick(7);
        Intent evento = shadowOf(home).getNextStartedActivity();
        assertEquals(DettaglioEventoActivity.class.getName(), evento.getComponent().getClassName());
        assertEquals("eventi", evento.getStringExtra("categoria"));
        // Row 7 opens class event 1 with its class record in "classe".
        assertEquals(1, new JSONObject(evento.getStringExtra("evento")).getInt("id"));
        assertEquals("B", new JSONObject(evento.getStringExtra("classe")).getString("sezione"));

        home.goProfilo(null);
        assertEquals(ProfiloActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateAppPromptComesWhenDueAndLaterPutsItOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // first home: the prompt is only scheduled
        startHome();
        // The first start only schedules the prompt, so it is not due yet.
        assertFalse(UserManager.mustShowVoteAlert(app));

        // The next-show date is stored in epoch seconds; 1 lies far in the past, so the next Home
        // start finds the prompt due.
        app.getSharedPreferences(app.getString(R.string.sw_pref_name), Context.MODE_PRIVATE).edit()
                .putLong("sw_next_show_alert_date", 1).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Ti piace SchoolWorld?", shadowOf(prompt).getTitle().toString());

        // The neutral button postpones the prompt. The new date minus now, divided by 86400 with
        // truncation, gives 29 or 30 days, which covers seconds lost between the click and this
        // check.
        click(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(UserManager.mustShowVoteAlert(app));
        long days = (UserManager.getNextDateVoteAlert(app) - System.currentTimeMillis() / 1000) / 86400;
        assertTrue(days >= 29 && days <= 30);
    }
}
