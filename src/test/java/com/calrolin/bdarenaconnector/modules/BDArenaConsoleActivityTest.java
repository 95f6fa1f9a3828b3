/*
 * Opens the BDArena console activity with Robolectric and drives it the way a user would, through
 * its views and dialog fragments, against the server the tests share. Setup waits for an
 * authenticated player, turns on the Me and Achievements sections and waits for the Me screen.
 * Views, strings and ids are looked up by resource name in the console's package. Tests register a
 * player through the form and its picker dialogs. They then cover logging out and back in, a wrong
 * password, editing the nickname, a password reset mail, a password change and the achievements
 * list.
 */
package com.calrolin.bdarenaconnector.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.modules.achievements.BDAchievementsFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeEditProfileFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeFragment;
import com.calrolin.bdarenaconnector.modules.me.BDProfileRegistrationFragment;
import com.veldanex.schoolworld.StandInTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The BDArena console as a caller opens it, against the BDArena stand-in.
 */
public class BDArenaConsoleActivityTest extends StandInTestBase {

    private BDArenaConsoleActivity console;

    @Before
    public void openConsole() {
        waitFor(() -> BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated());
        // Set before buildActivity, so the console is created with both sections turned on.
        BDArenaUISettings.setShowMeSection(true);
        BDArenaUISettings.setShowAchievementsSection(true);
        // setup takes the activity through create, start, resume and visible before the test
        // touches its views.
        console = Robolectric.buildActivity(BDArenaConsoleActivity.class).setup().get();
        waitFor(() -> current() instanceof BDMeFragment);
    }

    private Fragment current() {
        // The fragment shown in the content container. Tests compare its class to tell which
        // screen is up.
        return console.getSupportFragmentManager().findFragmentById(id("content_fragment"));
    }

    private int id(String name) {
        // getIdentifier returns 0 for a name the package lacks, and any lookup that uses that 0
        // then finds nothing.
        return console.getResources().getIdentifier(name, "id", console.getPackageName());
    }

    private View view(String name) {
        return console.findViewById(id(name));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private String string(String name) {
        return console.getString(console.getResources().getIdentifier(name, "string", console.getPackageName()));
    }

    /** The newest dialog fragment's window, once it shows. */
    private Dialog dialog(Fragment host, String tag) {
        // Both the fragment and its dialog must exist. A DialogFragment is found by its tag before
        // its dialog is created, so waiting for the fragment alone could return null.
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void pick(Fragment host, String tag, int item) {
        Dialog list = dialog(host, tag);
        // These dialogs are list AlertDialogs, and clicking an item by its position picks that
        // choice.
        shadowOf((AlertDialog) list).clickOnItem(item);
        waitFor(() -> true);
    }

    /**
     * Fills every field of the registration form and picks age range 2, then its first age, then
     * gender 1, all by list position. It submits with the console's right button and waits until
     * the Me screen shows the new nickname.
     */
    private void register(String email, String nickname) {
        view("register_button").performClick();
        waitFor(() -> current() instanceof BDProfileRegistrationFragment);
        Fragment form = current();
        ((EditText) view("emailEditText")).setText(email);
        ((EditText) view("nicknameEditText")).setText(nickname);
        ((EditText) view("passwordEditText")).setText("segreta1");
        ((EditText) view("retypePasswordEditText")).setText("segreta1");
        view("ageButton").performClick();
        pick(form, "DIALOG_AGE_RANGE", 2);
        pick(form, "DIALOG_AGE", 0);
        view("genderButton").performClick();
        pick(form, "DIALOG_GENDER", 1);
        // On the registration screen the console's right button submits the form.
        console.getRightBTN().performClick();
        waitFor(() -> current() instanceof BDMeFragment);
        waitFor(() -> text("nameTextView").equals(nickname));
    }

    private void logIn(String email, String password) {
        view("log_in_out_button").performClick();
        // The login dialog is a child of the Me fragment. logIn does not wait for the outcome, so
        // each caller waits for its own result.
        Dialog login = dialog(current(), "DIALOG_LOGIN");
        ((EditText) login.findViewById(id("emailEditText"))).setText(email);
        ((EditText) login.findViewById(id("passwordEditText"))).setText(password);
        login.findViewById(id("submitButton")).performClick();
    }

    @Test
    public void registerThenLogOutAndIn() {
        register("giulia@famiglia.example", "Giulia");
        assertEquals(string("logout"), ((Button) view("log_in_out_button")).getText().toString());

        // When a player is registered the same button logs out. Afterwards it shows the login text
        // and the player no longer counts as registered.
        view("log_in_out_button").performClick();
        waitFor(() -> string("login").equals(((Button) view("log_in_out_button")).getText().toString()));
        assertEquals(false, BDArenaConnector.getInstance().isLocalPlayerRegistered());

        logIn("giulia@famiglia.example", "segreta1");
        waitFor(() -> BDArenaConnector.getInstance().isLocalPlayerRegistered());
        waitFor(() -> text("nameTextView").equals("Giulia"));
    }

    @Test
    public void aWrongPasswordIsTold() {
        register("paolo@famiglia.example", "Paolo");
        view("log_in_out_button").performClick();
        waitFor(() -> !BDArenaConnector.getInstance().isLocalPlayerRegistered());

        logIn("paolo@famiglia.example", "sbagliata");
        // The condition needs a showing alert whose message is the no-player-found text, with all
        // three checks true at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && string("error_description_no_player_found_with_given_credentials")
                        .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void editTheNickname() {
        register("anna@famiglia.example", "Anna");
        // Once a player is registered, the register button opens the edit-profile screen, filled
        // in with the current nickname.
        view("register_button").performClick();
        waitFor(() -> current() instanceof BDMeEditProfileFragment);
        assertEquals("Anna", ((EditText) view("nicknameEditText")).getText().toString());
        ((EditText) view("nicknameEditText")).setText("Anna G.");
        console.getRightBTN().performClick();
        waitFor(() -> current() instanceof BDMeFragment);
        waitFor(() -> text("nameTextView").equals("Anna G."));
        // The new nickname must reach both the screen and the connector's local player data.
        assertEquals("Anna G.", BDArenaConnector.getInstance().getLocalPlayerData().getNickname());
    }

    private String latestMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no alert is showing, so a comparison with an expected
        // message stays false until the right alert is up.
        return alert == null || !alert.isShowing() ? "" : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void aSignedResetPasswordMailsTheRegisteredPlayer() {
        register("luca@famiglia.example", "Luca");
        view("log_in_out_button").performClick();
        waitFor(() -> !BDArenaConnector.getInstance().isLocalPlayerRegistered());

        view("log_in_out_button").performClick();
        // Forgot-password is reached from inside the login dialog and opens its own dialog
        // fragment on the Me fragment.
        dialog(current(), "DIALOG_LOGIN").findViewById(id("dialogForgotPassLabel")).performClick();
        Dialog reset = dialog(current(), "DIALOG_RESET_PASS");
        ((EditText) reset.findViewById(id("emailEditText"))).setText("luca@famiglia.example");
        reset.findViewById(id("submitButton")).performClick();
        waitFor(() -> string("alert_forgot_pass_success").equals(latestMessage()));
        // The server must record exactly one reset mail, sent to the registered address.
        assertEquals(java.util.List.of("luca@famiglia.example"), arena.resetMails);
    }

    @Test
    public void aNewPasswordNeedsTheRightOldOne() {
        register("sara@famiglia.example", "Sara");
        view("register_button").performClick();
        waitFor(() -> current() instanceof BDMeEditProfileFragment);
        Fragment form = current();
        // After this click the new-password fields are filled in. Submitting then asks for the old
        // password in a dialog hosted by the edit form.
        view("changePasswordButton").performClick();
        ((EditText) view("passwordEditText")).setText("nuova123");
        ((EditText) view("retypePasswordEditText")).setText("nuova123");
        console.getRightBTN().performClick();
        Dialog old = dialog(form, "DIALOG_PASSWORD");
        ((EditText) old.findViewById(id("oldPasswordEditText"))).setText("sbagliata");
        old.findViewById(id("okButton")).performClick();
        // A wrong old password is refused with its own alert text.
        waitFor(() -> string("error_description_old_password_wrong").equals(latestMessage()));
    }

    @Test
    public void achievementsAreListed() {
        register("marco@famiglia.example", "Marco");
        ((android.view.ViewGroup) view("tabBar")).getChildAt(1).performClick();
        waitFor(() -> current() instanceof BDAchievementsFragment);
        ListView list = (ListView) view("list");
        // The list fills once the achievements arrive, and three are expected in total.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The header is built as earned count, the of text, total and the earned text, giving 1 of
        // 3 for this new player.
        assertEquals("1 " + string("achievements_header_of") + " 3 " + string("achievements_header_achievements_earned"),
                text("achievementsInfo"));
    }
}
