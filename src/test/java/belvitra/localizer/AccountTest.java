/*
 * Robolectric tests that drive the sign-in, sign-up and password-recovery screens end to end
 * against an ApiStandIn instance created before each test and stopped after it. Screens read their
 * API links from the "app_informations" preferences. These are filled either by the sign-in screen
 * itself (signInScreen) or by openLinks when a screen is built directly, and a test breaks one
 * call by overwriting its link. Outcomes are checked in the "user_informations" preferences, in
 * started activities and dialogs, and by calling the API directly through api.call. Codes are read
 * back from what the API writes: e-mails from System.out, captured in mail, and phone codes from
 * ShadowLog.
 */
package belvitra.localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvitra.localizer.activities.ActivationCodeActivity;
import belvitra.localizer.activities.EmailPasswordRecoveryActivity;
import belvitra.localizer.activities.EmailValidationActivity;
import belvitra.localizer.activities.EventDetails;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.NewPasswordSettingActivity;
import belvitra.localizer.activities.PasswordSettingActivity;
import belvitra.localizer.activities.PhonePasswordRecoveryActivity;
import belvitra.localizer.activities.PhoneValidationActivity;
import belvitra.localizer.activities.RecoveryCodeActivity;
import belvitra.localizer.activities.SignActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: signing in, creating an account by e-mail or phone, recovering a password, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Passed as the limit to every Loopers.idleMainUntil call in this class, so changing it
     * changes the wait for all steps at once.
     */
    private static final long WAIT = 15000;
    /**
     * A new instance is created in startServer and stopped in stopServer, so no users or events
     * carry over between tests. openLinks and several tests prefix api.base to link paths.
     */
    private ApiStandIn api;
    /**
     * The System.out that was in place before the test. stopServer puts it back, and the tee
     * writes through it.
     */
    private PrintStream stdout;
    /** The stand-in's log: where the e-mails it "sends" are written. */
    private final ByteArrayOutputStream mail = new ByteArrayOutputStream();

    /**
     * Redirects System.out before ApiStandIn is built, so anything it prints from its first moment
     * lands in mail. JUnit 4 makes a new test object for each test, so mail starts empty every
     * time. ShadowLog is cleared so smsCode sees only this test's entries.
     */
    @Before
    public void startServer() throws Exception {
        stdout = System.out;
        // Each byte goes to both the original stream and mail. Console output stays visible while
        // mailedCode can search the same text.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                mail.write(b);
            }
        }, true));
        ShadowLog.clear();
        api = new ApiStandIn();
    }

    /**
     * Stops the API first and then restores System.out, so anything printed while stopping still
     * reaches mail.
     */
    @After
    public void stopServer() {
        api.stop();
        System.setOut(stdout);
    }

    // ------------------------------------------------------------------ sign in (ACC-01, ACC-02, ACC-03, J23, ACC-07)

    @Test
    public void signInScreenLoadsLinksAndPhoneCodesThenSignsInByEmail() throws Exception {
        // The first argument picks the user's country. With 2, the sign-in below stores "France"
        // as user_country_name, while the tests that pass 1 end up with "Cameroon" (in English) or
        // "Cameroun" (in French).
        int id = api.signedUpUser(2, "ada@example.org", "password1", "Ada");
        SignActivity sign = signInScreen();
        // The sign-in screen has already fetched and stored the link table. The link kept under
        // the R.string.sign_in_ key ends with the call's path.
        assertTrue(prefs("app_informations").getString(sign.getString(R.string.sign_in_), "").endsWith("/sign_in_"));
        // The phone-code spinner gets one entry per country that get_countries_ returns for the
        // English locale.
        assertEquals(api.call("get_countries_", "locale", "en").length(), ((Spinner) sign.findViewById(R.id.country_code)).getAdapter().getCount());

        type(sign, R.id.email, "ada@example.org");
        type(sign, R.id.password, "password1");
        sign.findViewById(R.id.sign_in_button).performClick();
        // The screen closes after a successful sign-in, and the activity it started is the map.
        Loopers.idleMainUntil(sign::isFinishing, WAIT);
        assertEquals(MapsActivity.class.getName(), shadowOf(sign).getNextStartedActivity().getComponent().getClassName());
        assertEquals(id, prefs("user_informations").getInt("user_id", 0));
        assertEquals("France", prefs("user_informations").getString("user_country_name", ""));
        // The stored password must be non-empty and must not contain the typed text.
        assertPasswordNotKeptAsText("password1");
    }

    @Test
    public void signInRefusesAWrongPassword() throws Exception {
        api.signedUpUser(1, "ada@example.org", "password1", "Ada");
        SignActivity sign = signInScreen();
        type(sign, R.id.email, "ada@example.org");
        EditText password = type(sign, R.id.password, "password2");
        sign.findViewById(R.id.sign_in_button).performClick();
        // A refused password puts an error on the password field. The wait ends as soon as that
        // error appears.
        Loopers.idleMainUntil(() -> password.getError() != null, WAIT);
        assertNull(shadowOf(sign).getNextStartedActivity());
        // With user_login still at its default "", the wrong password left no signed-in user
        // behind.
        assertEquals("", prefs("user_informations").getString("user_login", ""));
    }

    @Test
    public void aSignInOnADroppedConnectionGivesTheFormBackWithAnError() throws Exception {
        api.signedUpUser(1, "ada@example.org", "password1", "Ada");
        SignActivity sign = signInScreen();
        // Points the sign-in link at port 1 of the loopback address so the request fails to
        // connect. The literal key only has an effect if it is the key the screen reads the link
        // under (R.string.sign_in_ in the first test).
        prefs("app_informations").edit().putString("sign_in_", "http://127.0.0.1:1/api/v1/sign_in_").commit();
        type(sign, R.id.email, "ada@example.org");
        type(sign, R.id.password, "password1");
        sign.findViewById(R.id.sign_in_button).performClick();
        // The failure shows the generic error toast. The enabled language button then shows that
        // the form was handed back for another try.
        Loopers.idleMainUntil(() -> "An error occurred".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), WAIT);
        assertTrue(sign.findViewById(R.id.french).isEnabled());
    }

    @Test
    public void switchesTheSignInScreenToFrench() throws Exception {
        api.signedUpUser(1, "ada@example.org", "password1", "Ada");
        SignActivity sign = signInScreen();
        sign.findViewById(R.id.french).performClick();
        // Tapping French stores "fr" as the locale, and the screen then loads again.
        Loopers.idleMainUntil(() -> "fr".equals(prefs("app_informations").getString("locale", "")), WAIT);
        // the screen loads again: until the phone codes are in, the form's fields are hidden with it
        assertEquals(sign.findViewById(R.id.sign_in_form).isShown(), sign.findViewById(R.id.email).isShown());
        // The reloaded form has to be ready again before typing, because its fields are hidden
        // until the phone codes are back.
        waitForSignInForm(sign);

        type(sign, R.id.email, "ada@example.org");
        sign.findViewById(R.id.sign_in_button).performClick();
        // A missing password is refused before any request is made, so the French error appears
        // without waiting.
        assertEquals("Saisissez un mot de passe", String.valueOf(((EditText) sign.findViewById(R.id.password)).getError()));
        type(sign, R.id.password, "password1");
        sign.findViewById(R.id.sign_in_button).performClick();
        Loopers.idleMainUntil(sign::isFinishing, WAIT);
        // The same country (id 1) comes back under its French name, because the locale is now
        // "fr".
        assertEquals("Cameroun", prefs("user_informations").getString("user_country_name", ""));
    }

    @Test
    public void signsInFromTheListWithAPhoneNumberAndItsCountryPrefix() throws Exception {
        // The account's login is the full international number. The dialog below has to rebuild it
        // from the local digits and a country code.
        int id = api.signedUpUser(2, "+33612345678", "password1", "Jean");
        ViewListActivityNew list = api.openList(anonymousUser(), 1, "Cameroon", null, false);
        Dialog login = waitForDialogForm();
        type(login, R.id.email, "612345678");
        Spinner codes = login.findViewById(R.id.country_code);
        assertEquals(View.VISIBLE, codes.getVisibility());
        // The codes load asynchronously, so the selection is made only after the spinner has child
        // views.
        Loopers.idleMainUntil(() -> codes.getChildCount() > 0, WAIT);
        codes.setSelection(1);
        type(login, R.id.password, "password1");
        login.findViewById(R.id.sign_in_button).performClick();
        Loopers.idleMainUntil(() -> !login.isShowing(), WAIT);
        assertEquals(id, prefs("user_informations").getInt("user_id", 0));
        assertEquals("+33612345678", prefs("user_informations").getString("user_login", ""));
        assertPasswordNotKeptAsText("password1");
    }

    @Test
    public void subscribingToAnEventSignedOutAsksToSignInThenSubscribes() throws Exception {
        int organiser = api.signedUpUser(1, "club@example.org", "password1", "Jazz Club");
        // The event is added through the API as the organiser, with the literal
        // "end_date_undefinite" as its end date, in the same country the list is opened for.
        api.put("add_event_", "user_id", String.valueOf(organiser), "type", "Concert", "name", "Jazz night", "start_date", "2027-03-01 20:00:00",
                "end_date", "end_date_undefinite", "country_en", "Cameroon");
        int fan = api.signedUpUser(1, "fan@example.org", "password2", "Fan");
        // The list is opened for a new anonymous user, so subscribing has to go through the login
        // dialog.
        ViewListActivityNew list = api.openList(anonymousUser(), 1, "Cameroon", null, true);
        list.findViewById(R.id.see_events).performClick();
        RecyclerView events = list.findViewById(R.id.event_recycler_view);
        Loopers.idleMainUntil(() -> Screens.texts(events).contains("Jazz night"), WAIT);
        events.getChildAt(0).performClick();
        EventDetails details = Screens.follow(list, EventDetails.class);
        Loopers.idleMainUntil(() -> Screens.texts(details.findViewById(R.id.name)).contains("Jazz night"), WAIT);

        // While signed out, tapping subscribe shows the login dialog instead of subscribing.
        details.findViewById(R.id.subscribe).performClick();
        Dialog login = waitForDialogForm();
        type(login, R.id.email, "fan@example.org");
        type(login, R.id.password, "password2");
        login.findViewById(R.id.sign_in_button).performClick();
        Loopers.idleMainUntil(() -> !login.isShowing(), WAIT);
        assertEquals(fan, prefs("user_informations").getInt("user_id", 0));
        assertPasswordNotKeptAsText("password2");

        // the screen reloads for the signed-in user, and subscribing now goes on
        Loopers.idleMainUntil(() -> Screens.texts(details.findViewById(R.id.name)).contains("Jazz night"), WAIT);
        // The second tap, now signed in, subscribes. The already_subscribe view becoming visible
        // marks success.
        details.findViewById(R.id.subscribe).performClick();
        Loopers.idleMainUntil(() -> details.findViewById(R.id.already_subscribe).getVisibility() == View.VISIBLE, WAIT);
        // The event's id is taken from the first entry that load_events_list_ returns with user_id
        // 0. The event is then fetched for the fan to read its subscribed flag.
        int id = api.call("load_events_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
        JSONObject event = api.call("access_event_info_", "id", String.valueOf(id), "user_id", String.valueOf(fan)).getJSONObject(0);
        assertEquals("yes", event.getString("subscribed"));
    }

    // ------------------------------------------------------------------ create an account (J30 / ACC-04 / ACC-05, J31)

    @Test
    public void createsAnAccountWithAnEmailFromTheListsLoginDialog() throws Exception {
        int me = anonymousUser();
        ViewListActivityNew list = api.openList(me, 1, "Cameroon", null, false);
        waitForDialogForm().findViewById(R.id.sign_up_now).performClick();
        assertEquals("Sign up with my email address", ((TextView) Screens.latestDialog().findViewById(R.id.email)).getText().toString());
        Screens.latestDialog().findViewById(R.id.email).performClick();
        SignActivity sign = Screens.follow(list, SignActivity.class);
        waitForCountries(sign);

        sign.findViewById(R.id.cpu_notice).performClick();
        // The terms notice loads its text into the WebView as data with a base URL. The wait ends
        // once a load has happened.
        Loopers.idleMainUntil(() -> shadowOf((WebView) sign.findViewById(R.id.content)).getLastLoadDataWithBaseURL() != null, WAIT);
        assertTrue(shadowOf((WebView) sign.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        // Going back returns to the sign-up form, whose countries are awaited again before typing.
        sign.onBackPressed();
        waitForCountries(sign);

        type(sign, R.id.firstname, "Ada");
        type(sign, R.id.surname, "Lovelace");
        // The avatar field is filled from the two name fields as surname followed by first name.
        assertEquals("Lovelace Ada", ((EditText) sign.findViewById(R.id.avatar)).getText().toString());
        sign.findViewById(R.id.sign_up_button).performClick();
        EmailValidationActivity email = Screens.follow(sign, EmailValidationActivity.class);
        type(email, R.id.email, "ada@example.org");
        email.findViewById(R.id.continu).performClick();
        // The login is submitted only after the confirmation dialog is accepted.
        Screens.latestDialog().findViewById(R.id.confirm_button).performClick();
        waitForNext(email);

        ActivationCodeActivity activation = Screens.follow(email, ActivationCodeActivity.class);
        assertEquals("An activation code has been sent by e-mail to ada@example.org\nIf you cannot find the e-mail, look in your spam folder",
                Screens.text(activation, R.id.sent_email_notice).toString());
        // The code has to be sent before mailedCode can find it in the captured output.
        waitForCode(activation);
        enterCode(activation, mailedCode("ada@example.org"));
        PasswordSettingActivity password = Screens.follow(activation, PasswordSettingActivity.class);
        setPassword(password, "password1");
        passResult(password, activation);     // each screen hands RESULT_OK back to the one that opened it, and closes
        passResult(activation, email);
        // The result has reached the first screen of the chain, which returns RESULT_OK to its own
        // caller and closes.
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        assertTrue(email.isFinishing());

        assertEquals("ada@example.org", prefs("user_informations").getString("user_login", ""));
        assertPasswordNotKeptAsText("password1");
        // Signs in through the API with the new credentials to prove the account exists with the
        // chosen identity.
        JSONObject signIn = api.call("sign_in_", "user_login", "ada@example.org", "user_password", "password1").getJSONObject(0);
        assertEquals(me, signIn.getInt("user_id"));
        assertEquals("Lovelace Ada", signIn.getString("user_identity"));
    }

    @Test
    public void createsAnAccountWithAPhoneNumberFromTheSignInScreen() throws Exception {
        SignActivity sign = signInScreen();
        sign.findViewById(R.id.sign_up_now).performClick();
        Screens.latestDialog().findViewById(R.id.phone).performClick();
        waitForCountries(sign);
        type(sign, R.id.firstname, "Awa");
        type(sign, R.id.surname, "Diop");
        sign.findViewById(R.id.sign_up_button).performClick();

        PhoneValidationActivity phone = Screens.follow(sign, PhoneValidationActivity.class);
        // The phone screen's codes load asynchronously, so typing waits until the spinner has an
        // adapter.
        Loopers.idleMainUntil(() -> ((Spinner) phone.findViewById(R.id.country_code)).getAdapter() != null, WAIT);
        type(phone, R.id.phone, "650000000");
        phone.findViewById(R.id.continu).performClick();
        Screens.latestDialog().findViewById(R.id.confirm_button).performClick();
        waitForNext(phone);

        ActivationCodeActivity activation = Screens.follow(phone, ActivationCodeActivity.class);
        waitForCode(activation);
        // The code is looked up under the number with its country prefix, which is also the login
        // that sign_in_ accepts at the end.
        enterCode(activation, smsCode("+237650000000"));
        PasswordSettingActivity password = Screens.follow(activation, PasswordSettingActivity.class);
        setPassword(password, "password1");
        passResult(password, activation);
        passResult(activation, phone);
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        assertTrue(phone.isFinishing());

        JSONObject signIn = api.call("sign_in_", "user_login", "+237650000000", "user_password", "password1").getJSONObject(0);
        assertEquals("Diop Awa", signIn.getString("user_identity"));
    }

    @Test
    public void aCountryListThatFailsToLoadEndsTheSignUpFormsLoadingWithAnError() throws Exception {
        SignActivity sign = signInScreen();
        // Breaks only the country list. The sign-in screen already has its codes, so this failure
        // hits the sign-up form.
        prefs("app_informations").edit().putString("get_countries_", "http://127.0.0.1:1/api/v1/get_countries_").commit();
        sign.findViewById(R.id.sign_up_now).performClick();
        Screens.latestDialog().findViewById(R.id.phone).performClick();
        Loopers.idleMainUntil(() -> "An error occurred".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), WAIT);
        // After the error, the loading view is INVISIBLE rather than left showing.
        assertEquals(View.INVISIBLE, sign.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void leavingTheSignUpFormBeforeItsCountriesFailDoesNotCrash() throws Exception {
        SignActivity sign = signInScreen();
        // The steps run inside ApiStandIn.failsOnceLeft for get_countries_. The back press comes
        // as soon as the country view exists, and the test passes if nothing throws.
        ApiStandIn.failsOnceLeft("get_countries_", () -> {
            sign.findViewById(R.id.sign_up_now).performClick();
            Screens.latestDialog().findViewById(R.id.phone).performClick();
            Loopers.idleMainUntil(() -> sign.findViewById(R.id.country) != null, WAIT);
            sign.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));     // its leaving animation
        });
    }

    @Test
    public void signUpRefusesALoginAlreadyTaken() throws Exception {
        api.signedUpUser(1, "ada@example.org", "password1", "Ada");
        // This screen is built directly, without the sign-in screen, so the link table has to be
        // stored first.
        openLinks();
        EmailValidationActivity email = Robolectric.buildActivity(EmailValidationActivity.class, signUpExtras(EmailValidationActivity.class)).setup().get();
        EditText field = type(email, R.id.email, "ada@example.org");
        email.findViewById(R.id.continu).performClick();
        Screens.latestDialog().findViewById(R.id.confirm_button).performClick();
        Loopers.idleMainUntil(() -> field.getError() != null, WAIT);
        // A taken login sets an error and starts no activation screen.
        assertNull(shadowOf(email).getNextStartedActivity());
    }

    @Test
    public void aLoginCheckOnADroppedConnectionClosesItsProgressDialogWithAnError() throws Exception {
        openLinks();
        prefs("app_informations").edit().putString("check_if_login_exist_", "http://127.0.0.1:1/api/v1/check_if_login_exist_").commit();
        EmailValidationActivity email = Robolectric.buildActivity(EmailValidationActivity.class, signUpExtras(EmailValidationActivity.class)).setup().get();
        type(email, R.id.email, "ada@example.org");
        email.findViewById(R.id.continu).performClick();
        Screens.latestDialog().findViewById(R.id.confirm_button).performClick();
        // The progress dialog shown by the request. The test waits for it to close rather than for
        // the toast alone.
        Dialog progress = Screens.latestDialog();
        Loopers.idleMainUntil(() -> !progress.isShowing(), WAIT);
        assertEquals("An error occurred", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWrongActivationCodeIsRefused() throws Exception {
        openLinks();
        ActivationCodeActivity activation = Robolectric.buildActivity(ActivationCodeActivity.class, signUpExtras(ActivationCodeActivity.class)
                .putExtra("login_type", "email")).setup().get();
        // Waiting for the code first guarantees that mailedCode finds an e-mail. Without it,
        // mailedCode returns null and the .equals call throws.
        waitForCode(activation);
        // Picks a code sure to be wrong: "222222" if the mailed code happens to be "111111",
        // otherwise "111111".
        EditText code = type(activation, R.id.code, mailedCode("ada@example.org").equals("111111") ? "222222" : "111111");
        activation.findViewById(R.id.continu).performClick();
        // The code is checked locally, so the error is there straight after the click.
        assertNotNull(code.getError());
        assertNull(shadowOf(activation).getNextStartedActivity());
    }

    @Test
    public void anActivationCodeRequestThatFailsOrIsRefusedClosesItsProgressDialogWithAnError() throws Exception {
        openLinks();
        // a dropped connection, then a server that answers "failed" (the recovery call, for a new login)
        for (String link : new String[]{"http://127.0.0.1:1/api/v1/send_activation_code_", api.base + "/send_recovery_code_"}) {
            // First a link whose connection fails, then the recovery call. For a new login the
            // recovery call answers "failed", which takes the refusal path.
            prefs("app_informations").edit().putString("send_activation_code_", link).commit();
            Robolectric.buildActivity(ActivationCodeActivity.class, signUpExtras(ActivationCodeActivity.class).putExtra("login_type", "email")).setup();
            Dialog progress = Screens.latestDialog();
            Loopers.idleMainUntil(() -> !progress.isShowing(), WAIT);
            assertEquals("An error occurred", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            // Clears the toast so the second pass cannot match the first pass's message.
            org.robolectric.shadows.ShadowToast.reset();
        }
    }

    @Test
    public void aPhoneCodeEnteredBeforeAnySmsWasSentIsRefused() throws Exception {
        openLinks();
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, opening the screen requests no SMS and shows a dialog, which is
        // dismissed next.
        shadowOf(network).setActiveNetworkInfo(null);                     // offline on opening: no SMS is requested
        ActivationCodeActivity activation = Robolectric.buildActivity(ActivationCodeActivity.class, signUpExtras(ActivationCodeActivity.class)
                .putExtra("user_login", "+237650000000").putExtra("login_type", "telephone")).setup().get();
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        // The network is restored only after opening. This way the refused code shows that no SMS
        // was ever sent, not that the device is offline.
        shadowOf(network).setActiveNetworkInfo(online);
        EditText code = type(activation, R.id.code, "123456");
        activation.findViewById(R.id.continu).performClick();
        assertNotNull(code.getError());
        assertNull(shadowOf(activation).getNextStartedActivity());
    }

    @Test
    public void passwordsThatDifferOrAreShorterThan8AreRefused() throws Exception {
        openLinks();
        PasswordSettingActivity password = Robolectric.buildActivity(PasswordSettingActivity.class, signUpExtras(PasswordSettingActivity.class)).setup().get();
        EditText field = type(password, R.id.password, "short1");
        type(password, R.id.confirm_password, "short1");
        password.findViewById(R.id.valid).performClick();
        assertEquals(password.getString(R.string.error_too_short_password), String.valueOf(field.getError()));

        // Clears the first error so the next assertion can only pass on the new mismatch message.
        field.setError(null);
        type(password, R.id.password, "password1");
        type(password, R.id.confirm_password, "password2");
        password.findViewById(R.id.valid).performClick();
        assertEquals(password.getString(R.string.error_confirm_password), String.valueOf(field.getError()));
        // The condition is true at once, so this is a short idle before the check on the API.
        Loopers.idleMainUntil(() -> true, 200);
        // The extras' login still does not exist, so neither refused attempt reached sign-up.
        assertEquals("login_not_exist", api.call("check_if_login_exist_", "user_login", "ada@example.org").getJSONObject(0).getString("message"));
    }

    // ------------------------------------------------------------------ recover a password (J32 / ACC-06, J33)

    @Test
    public void recoversAForgottenPasswordByEmail() throws Exception {
        api.signedUpUser(1, "ada@example.org", "oldpassword", "Ada");
        SignActivity sign = signInScreen();
        sign.findViewById(R.id.password_forgotten).performClick();
        Screens.latestDialog().findViewById(R.id.email).performClick();
        EmailPasswordRecoveryActivity recovery = Screens.follow(sign, EmailPasswordRecoveryActivity.class);
        type(recovery, R.id.email, "ada@example.org");
        recovery.findViewById(R.id.continu).performClick();
        // The recovery screen closes once it has started the code screen.
        Loopers.idleMainUntil(recovery::isFinishing, WAIT);

        RecoveryCodeActivity code = Screens.follow(recovery, RecoveryCodeActivity.class);
        waitForCode(code);
        enterCode(code, mailedCode("ada@example.org"));
        setPassword(Screens.follow(code, NewPasswordSettingActivity.class), "newpassword1");

        assertEquals("ada@example.org", prefs("user_informations").getString("user_login", ""));
        assertPasswordNotKeptAsText("newpassword1");
        // Both results come from the API directly: the old password now gets "wrong_password" and
        // the new one "success".
        assertSignsInWithTheNewPasswordOnly("ada@example.org", "oldpassword", "newpassword1");
    }

    @Test
    public void recoversAForgottenPasswordByPhone() throws Exception {
        api.signedUpUser(1, "+237670000000", "oldpassword", "Paul");
        SignActivity sign = signInScreen();
        sign.findViewById(R.id.password_forgotten).performClick();
        Screens.latestDialog().findViewById(R.id.phone).performClick();
        PhonePasswordRecoveryActivity recovery = Screens.follow(sign, PhonePasswordRecoveryActivity.class);
        // The continue button becomes enabled only after the phone codes have loaded, so typing
        // waits for it.
        Loopers.idleMainUntil(() -> recovery.findViewById(R.id.continu).isEnabled(), WAIT);
        type(recovery, R.id.phone, "670000000");
        recovery.findViewById(R.id.continu).performClick();
        Screens.latestDialog().findViewById(R.id.confirm_button).performClick();
        Loopers.idleMainUntil(recovery::isFinishing, WAIT);

        RecoveryCodeActivity code = Screens.follow(recovery, RecoveryCodeActivity.class);
        waitForCode(code);
        enterCode(code, smsCode("+237670000000"));
        setPassword(Screens.follow(code, NewPasswordSettingActivity.class), "newpassword1");

        assertSignsInWithTheNewPasswordOnly("+237670000000", "oldpassword", "newpassword1");
    }

    @Test
    public void recoveryRefusesAnUnknownLogin() throws Exception {
        openLinks();
        EmailPasswordRecoveryActivity recovery = Robolectric.buildActivity(EmailPasswordRecoveryActivity.class).setup().get();
        EditText field = type(recovery, R.id.email, "nobody@example.org");
        recovery.findViewById(R.id.continu).performClick();
        // An unknown login is reported on the field, and no code screen is started.
        Loopers.idleMainUntil(() -> field.getError() != null, WAIT);
        assertNull(shadowOf(recovery).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** The sign-in screen as the log-out opens it: the app's and the user's preferences cleared, SignActivity with logout=1. */
    private SignActivity signInScreen() throws Exception {
        prefs("app_informations").edit().clear().commit();
        prefs("user_informations").edit().clear().commit();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignActivity.class)
                .putExtra("logout", 1)).setup().get();
        // Returns only once links, phone codes and an enabled button are in place, so callers can
        // type and click straight away.
        waitForSignInForm(sign);
        return sign;
    }

    private void waitForSignInForm(SignActivity sign) throws InterruptedException {
        // All three conditions are required. A visible form alone does not mean the codes spinner
        // has its adapter or that the button is usable.
        Loopers.idleMainUntil(() -> sign.findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE
                && ((Spinner) sign.findViewById(R.id.country_code)).getAdapter() != null && sign.findViewById(R.id.sign_in_button).isEnabled(), WAIT);
    }

    private void waitForCountries(SignActivity sign) throws InterruptedException {
        // The country view is null until the sign-up form is in the layout. Checking for null
        // first keeps the cast from throwing while the form is still loading.
        Loopers.idleMainUntil(() -> sign.findViewById(R.id.country) != null && ((Spinner) sign.findViewById(R.id.country)).getAdapter() != null
                && sign.findViewById(R.id.sign_up_button).isEnabled(), WAIT);
    }

    private Dialog waitForDialogForm() throws InterruptedException {
        // latestDialog can be null or another dialog while waiting. The chain checks null, showing
        // and the presence of the sign-in form before reading the button.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().isShowing() && Screens.latestDialog().findViewById(R.id.sign_in_form) != null
                && Screens.latestDialog().findViewById(R.id.sign_in_button).isEnabled(), WAIT);
        return Screens.latestDialog();
    }

    /** Waits until the screen has its code sent (the resend countdown starts). */
    private void waitForCode(Activity screen) throws InterruptedException {
        // Sending a code disables the resend button for its countdown, so a disabled button means
        // the request went through.
        Loopers.idleMainUntil(() -> !screen.findViewById(R.id.resend_code).isEnabled(), WAIT);
    }

    /** Enters the code: the activation screen stays open for the password screen's result, the recovery screen closes. */
    private void enterCode(Activity screen, String code) throws InterruptedException {
        type(screen, R.id.code, code);
        screen.findViewById(R.id.continu).performClick();
        waitForNext(screen);
        assertEquals(!(screen instanceof ActivationCodeActivity), screen.isFinishing());
    }

    /** Waits until the screen has started the next one. */
    private void waitForNext(Activity screen) throws InterruptedException {
        // Peeks without consuming, so Screens.follow can still take the same started activity
        // afterwards.
        Loopers.idleMainUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, WAIT);
    }

    /** Hands a closed screen's result to the screen that opened it for one, and stayed open for it, as the system would. */
    private static void passResult(Activity closed, Activity opener) {
        // Precondition for passing a result: the closed screen has finished and the opener is
        // still open to receive it.
        assertTrue(closed.isFinishing() && !opener.isFinishing());
        // The closed screen's own intent stands for the request that started it, along with its
        // result code and data.
        shadowOf(opener).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    private void setPassword(Activity screen, String password) throws InterruptedException {
        type(screen, R.id.password, password);
        type(screen, R.id.confirm_password, password);
        screen.findViewById(R.id.valid).performClick();
        // A password screen closes once its request succeeds, so finishing marks the end of the
        // step.
        Loopers.idleMainUntil(screen::isFinishing, WAIT);
    }

    /** The password as the app keeps it after signing in: something, but not the typed text. */
    private void assertPasswordNotKeptAsText(String typed) {
        String kept = prefs("user_informations").getString("user_password", "");
        // The kept value is used as the failure message, so a failing run shows what was stored.
        assertTrue(kept, !kept.isEmpty() && !kept.contains(typed));
    }

    private void assertSignsInWithTheNewPasswordOnly(String login, String oldPassword, String newPassword) throws Exception {
        assertEquals("wrong_password", api.call("sign_in_", "user_login", login, "user_password", oldPassword).getJSONObject(0).getString("message"));
        assertEquals("success", api.call("sign_in_", "user_login", login, "user_password", newPassword).getJSONObject(0).getString("message"));
    }

    private int anonymousUser() throws Exception {
        // Creates a user with no login, in the English locale and country 1, and returns its id.
        return api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
    }

    /** The link table as the app stores it, for a screen opened on its own. */
    private void openLinks() throws Exception {
        SharedPreferences.Editor app = prefs("app_informations").edit();
        org.json.JSONArray links = api.call("links", "message", "belvitra.localizer");
        // Each entry is stored under its link_name, with api.base followed by the entry's link as
        // the value, which is how the screens look links up.
        for (int i = 0; i < links.length(); i++) app.putString(links.getJSONObject(i).getString("link_name"), api.base + links.getJSONObject(i).getString("link"));
        app.commit();
    }

    private Intent signUpExtras(Class<? extends Activity> screen) {
        // These extras carry the identity, country 1 and login that each sign-up screen would
        // otherwise receive from the one before it.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("user_identity", "Lovelace Ada").putExtra("user_avatar", "Ada")
                .putExtra("user_country_id", 1).putExtra("user_country_name", "Cameroon").putExtra("user_login", "ada@example.org");
    }

    /** The code in the last e-mail the stand-in "sent" to this login. */
    private String mailedCode(String login) {
        // Matches any one-word code kind (activation, recovery) for the quoted login. The loop
        // keeps the last match, so a resend wins. For example, "e-mail to X: your recovery code is
        // 4821" gives "4821". Returns null if nothing matches.
        Matcher m = Pattern.compile("e-mail to " + Pattern.quote(login) + ": your \\w+ code is (\\d+)").matcher(mail.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** The code the phone stand-in logged for this number. */
    private String smsCode(String number) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthStandIn"))
            if (item.msg.contains(number)) code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        return code;
    }

    private static EditText type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * A separate overload because Dialog and Activity share no type that declares findViewById.
     */
    private static EditText type(Dialog dialog, int id, String text) {
        EditText field = dialog.findViewById(id);
        field.setText(text);
        return field;
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE, the same mode the tests use for every read and write of these
        // files.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    @Test
    public void aSignUpServerErrorClosesThePasswordScreensProgressDialog() throws Exception {
        openLinks();
        // The sign-up link is replaced under its resource key with a path the API does not handle,
        // so the request ends in an error.
        prefs("app_informations").edit().putString(RuntimeEnvironment.getApplication().getString(R.string.sign_up_), api.base + "/no_such_call_").commit();
        PasswordSettingActivity password = Robolectric.buildActivity(PasswordSettingActivity.class, signUpExtras(PasswordSettingActivity.class)).setup().get();
        type(password, R.id.password, "password1");
        type(password, R.id.confirm_password, "password1");
        password.findViewById(R.id.valid).performClick();
        Dialog progress = Screens.latestDialog();
        Loopers.idleMainUntil(() -> !progress.isShowing(), WAIT);
        // The dialog closes and no next screen is started after the error.
        assertNull(shadowOf(password).getNextStartedActivity());
    }

    @Test
    public void continuingAPhoneSignUpOfflineBeforeTheCodesLoadDoesNotCrash() throws Exception {
        openLinks();
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        PhoneValidationActivity phone = Robolectric.buildActivity(PhoneValidationActivity.class, signUpExtras(PhoneValidationActivity.class)).setup().get();
        // The dialog shown for the missing network is dismissed, leaving the form usable while its
        // codes never load.
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        type(phone, R.id.phone, "650000000");
        phone.findViewById(R.id.continu).performClick();
        // Continuing with no codes loaded starts nothing, and the test passes if no exception is
        // thrown.
        assertNull(shadowOf(phone).getNextStartedActivity());
    }
}
