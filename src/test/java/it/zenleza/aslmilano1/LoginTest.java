/*
 * Exercises the online account features against the local ASL server, with ONLINE_SERVICES turned
 * on before each test and off after it. The tests drive the login and new-account screens through
 * login, openLogin and saveAccount, then read the header, dialog messages and shared preferences
 * to check the outcome. Other cases restart the server, remove the network or leave a screen
 * before the reply, covering silent re-login, retry and late answers. One test calls AppServerComm
 * directly, without any screen.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import aslserver.AslServer;
import it.zenleza.android.serverComm;

/** Online desk: login and logout from the header, saved credentials, silent re-login, new account. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // The static flag is set before startAndAcceptEula builds the activity.
        MainActivity.ONLINE_SERVICES = true;
        startServer();
    }

    @After
    public void tearDown() {
        AslServer.stop();
        // Reset so that other test classes run with online services off.
        MainActivity.ONLINE_SERVICES = false;
    }

    @Test
    public void loginSavedForNextStartThenLogoutFromHeader() {
        MainActivity ma = startAndAcceptEula();
        assertEquals("Accedi al tuo profilo", header(ma, R.id.title_text));
        login(ma, "mario.rossi@example.it", "mario1", true);
        waitFor(() -> shown(ma) instanceof MainMenu);
        assertEquals("Mario Rossi", header(ma, R.id.title_text));
        assertEquals("Clicca qui per uscire", header(ma, R.id.headerNotification));
        assertEquals("Via Roma 10, Legnano MI", ma.prefs.getString("indirizzo", ""));
        // The password is read straight from the shared preferences. It must be stored, but never
        // as its plain text.
        String raw = RuntimeEnvironment.getApplication().getSharedPreferences(ma.getString(R.string.app_name), 0).getString("password", "");
        assertFalse(raw.isEmpty() || raw.contains("mario1"));
        ma.finish();

        // A new activity reads the saved credentials and logs in without any input.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Mario Rossi", header(again, R.id.title_text));
        // The server object holds the password decoded back to its plain form.
        assertEquals("mario1", again.server.m_password);
        // Tapping the user's name asks for confirmation, and the positive button logs out.
        again.getHeader().findViewById(R.id.title_text).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Accedi al tuo profilo", header(again, R.id.title_text));
        // The default "x" separates an absent key from a stored empty string. Logging out leaves
        // the key present but empty.
        assertEquals("", again.prefs.getString("password", "x"));
    }

    @Test
    public void createAccountChecksFieldsThenLogsIn() {
        MainActivity ma = startAndAcceptEula();
        openLogin(ma);
        ma.findViewById(R.id.btnCreateAccount).performClick();
        idle();
        String[][] checks = {
                {"", "1", "a@b.it", "a@b.it", "p", "p", "Il codice fiscale è obbligatorio."},
                {"CF", "", "a@b.it", "a@b.it", "p", "p", "Il numero della tessera sanitaria è obbligatorio."},
                {"CF", "1", "a@b.it", "c@b.it", "p", "p", "I due indirizzi email non coincidono."},
                {"CF", "1", "", "", "p", "p", "L'indirizzo email è obbligatorio."},
                {"CF", "1", "a@b.it", "A@B.IT", "p", "q", "Le due password non coincidono."},
                {"CF", "1", "a@b.it", "a@b.it", "", "", "La password è obbligatoria."}};
        for (String[] c : checks) {
            saveAccount(ma, c);
            assertEquals(c[6], message());
        }
        assertTrue(shown(ma) instanceof AddUserUI);

        saveAccount(ma, new String[]{"NREGLI80D50F205W", "80380000004", "giulia@example.it", "giulia@example.it", "giulia1", "giulia1"});
        // After a successful save, the login screen opens with the new email already in the user
        // field.
        waitFor(() -> shown(ma) instanceof login);
        assertEquals("giulia@example.it", text(ma, R.id.loginCF));
        login(ma, null, "giulia1", false);
        waitFor(() -> shown(ma) instanceof MainMenu);
        assertEquals("Giulia Neri", header(ma, R.id.title_text));
        // Without ticking the store box, no password is kept.
        assertEquals("", ma.prefs.getString("password", ""));
    }

    @Test
    public void serverErrorsAreShownWithTheirDescription() {
        MainActivity ma = startAndAcceptEula();
        login(ma, "mario.rossi@example.it", "sbagliata", false);
        // Polling is needed because the error dialog appears only after the server's reply.
        waitFor(() -> message().equals("Nome utente o password errati"));
        assertTrue(shown(ma) instanceof login);
        assertEquals("Accedi al tuo profilo", header(ma, R.id.title_text));

        ma.findViewById(R.id.btnCreateAccount).performClick();
        idle();
        saveAccount(ma, new String[]{"XXXXXX00A00X000X", "1", "x@example.it", "x@example.it", "x", "x"});
        waitFor(() -> message().equals("Il codice fiscale utilizzato non è stato trovato in anagrafica"));
        saveAccount(ma, new String[]{"NREGLI80D50F205W", "80380000009", "x@example.it", "x@example.it", "x", "x"});
        waitFor(() -> message().equals("Il numero della tessera non coincide"));
        assertTrue(shown(ma) instanceof AddUserUI);
    }

    @Test
    public void lostSessionLogsInAgainAndRepeatsTheCommand() throws Exception {
        MainActivity ma = startAndAcceptEula();
        login(ma, "mario.rossi@example.it", "mario1", false);
        waitFor(() -> shown(ma) instanceof MainMenu);
        // Restarting the server loses the session, so the next command has to log in again before
        // it is repeated.
        AslServer.stop();
        startServer();
        clickText(ma, "Sportello online");
        waitFor(() -> ma.nucleoFamiliare != null);
        assertEquals(3, ma.nucleoFamiliare.size());
        assertEquals("Mario Rossi", ma.server.LoggedUser().nome_e_cognome);
    }

    @Test
    public void noConnectionAsksAndRetryLogsIn() {
        MainActivity ma = startAndAcceptEula();
        openLogin(ma);
        ConnectivityManager cm = (ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network means no connection. The original network is kept so it can be
        // restored for the retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        login(ma, "mario.rossi@example.it", "mario1", false);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof dlgNoConnection && dialog.isShowing());
        shadowOf(cm).setActiveNetworkInfo(network);
        dialog.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> shown(ma) instanceof MainMenu);
        assertEquals("Mario Rossi", header(ma, R.id.title_text));
    }

    @Test
    public void leavingLoginOrNewAccountBeforeTheServerAnswers() {
        MainActivity ma = startAndAcceptEula();
        openLogin(ma);
        // The user leaves before the answer arrives, and the late reply must not bring the login
        // screen back.
        answerAfter(() -> login(ma, "mario.rossi@example.it", "sbagliata", false), () -> goBack(ma));
        assertTrue(shown(ma) instanceof MainMenu);

        openLogin(ma);
        ma.findViewById(R.id.btnCreateAccount).performClick();
        idle();
        answerAfter(() -> saveAccount(ma, new String[]{"XXXXXX00A00X000X", "1", "x@example.it", "x@example.it", "x", "x"}), () -> goBack(ma));
        assertTrue(shown(ma) instanceof login);
    }

    @Test
    public void accessErrorBeforeLoginAndAfterLogoutIsReported() {
        // A client with no screen, pointed at the configured server address.
        AppServerComm client = new AppServerComm(RuntimeEnvironment.getApplication().getString(R.string.asl_server_address));
        List<Integer> codes = new ArrayList<>();
        client.getNucleoFamiliare((s, nucleo) -> codes.add(s.code));
        waitFor(() -> codes.size() == 1);
        client.Login("mario.rossi@example.it", "mario1", (s, u) ->
                client.Logout((s2, ok) -> client.getNucleoFamiliare((s3, nucleo) -> codes.add(s3.code))));
        waitFor(() -> codes.size() == 2);
        // Both calls, the one before login and the one after logout, must fail with this code:
        // USER_EXCEPTION_BASE plus the ordinal of accesso_non_eseguito.
        int accessoNonEseguito = serverComm.USER_EXCEPTION_BASE + AppServerComm.serverErrors.accesso_non_eseguito.ordinal();
        assertEquals(List.of(accessoNonEseguito, accessoNonEseguito), codes);
    }

    @Test
    public void storedCookiesForOtherPlacesOrWithoutPathKeepTheSession() {
        MainActivity ma = startAndAcceptEula();
        // One cookie belongs to another domain and one has no path. Neither may stop the session
        // cookie from being sent.
        HttpCookie altroSito = new HttpCookie("tema", "scuro");
        altroSito.setDomain("altro.example");
        altroSito.setPath("/");
        HttpCookie senzaPath = new HttpCookie("lingua", "it");
        senzaPath.setDomain("localhost");
        for (HttpCookie c : List.of(altroSito, senzaPath)) {
            c.setVersion(0);
            // Added with a null URI, so they are stored only under their own attributes.
            ma.server.getCookieManager().getCookieStore().add(null, c);
        }
        login(ma, "mario.rossi@example.it", "mario1", false);
        waitFor(() -> shown(ma) instanceof MainMenu);
        clickText(ma, "Sportello online");
        waitFor(() -> shown(ma) instanceof nucleoFamilare);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String header(MainActivity ma, int id) {
        return ((TextView) ma.getHeader().findViewById(id)).getText().toString();
    }

    private static String text(MainActivity ma, int id) {
        return ((TextView) ma.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing message into "null", so the polls in waitFor compare strings
     * instead of failing on null.
     */
    private static String message() {
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }

    private static void openLogin(MainActivity ma) {
        ma.getHeader().findViewById(R.id.btnLogin).performClick();
        idle();
        assertTrue(shown(ma) instanceof login);
    }

    /** Opens the login screen from the header if needed and logs in; a null user keeps the field's text. */
    private static void login(MainActivity ma, String user, String password, boolean save) {
        if (!(shown(ma) instanceof login))
            openLogin(ma);
        if (user != null)
            ((TextView) ma.findViewById(R.id.loginCF)).setText(user);
        ((TextView) ma.findViewById(R.id.loginPWD)).setText(password);
        // The box is clicked, which toggles it, so callers pass true only while it is still
        // unticked.
        if (save)
            ma.findViewById(R.id.cnkStoreCredentials).performClick();
        ma.findViewById(R.id.btnLogin).performClick();
    }

    /** Fills the account form (CF, card, email twice, password twice) and saves. */
    private static void saveAccount(MainActivity ma, String[] f) {
        // The order matches the fields of f. On this form the card number goes into the loginPWD
        // field.
        int[] ids = {R.id.loginCF, R.id.loginPWD, R.id.loginEmail, R.id.loginEmailCheck, R.id.txtPassword, R.id.txtPasswordCheck};
        for (int i = 0; i < ids.length; i++)
            ((TextView) ma.findViewById(ids[i])).setText(f[i]);
        ma.findViewById(R.id.btnSave).performClick();
        idle();
    }
}
