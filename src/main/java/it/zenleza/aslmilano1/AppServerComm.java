/*
 * Wraps the shared serverComm transport with typed calls to one server handler. Each public method
 * packs its arguments into a JsonObject and sends a named command. Its completion callback turns
 * the JSON result into app types, such as user profiles, booking lists or resource info, then
 * passes the status and that value to a serverCallback. Login keeps the credentials and the parsed
 * profile in shared fields, and OnError uses them to log in again when the server reports
 * accesso_non_eseguito; Logout clears them. Getting a result's JSON into the expected shape never
 * throws to the caller: the status becomes ERROR_UNEXPECTED_ERROR and the value is null.
 */
package it.zenleza.aslmilano1;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import it.zenleza.android.offlineArchive;
import it.zenleza.android.serverComm;
import it.zenleza.android.utilities;
import it.zenleza.aslmilano1.comms.ProntoSoccorso;
import it.zenleza.aslmilano1.comms.datiUtente;
import it.zenleza.aslmilano1.comms.mammografia;
import it.zenleza.aslmilano1.comms.orari_disponibili;
import it.zenleza.aslmilano1.comms.prenotazione;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class AppServerComm extends serverComm {
    /**
     * Every command in this class is sent to this handler name, so changing it redirects all calls
     * at once.
     */
    private static final String SERVER_HANDLER = "APPMilano1";
    /**
     * Username and password kept after a successful Login so OnError can log in again without the
     * user. Both are set to "" by Logout, and the password alone by a failed Login, which stops
     * OnError from trying.
     */
    public String m_username;
    public String m_password;
    /**
     * Full name copied from the logged-in profile; a parsed login object with no profile or no
     * name leaves "" here, not null.
     */
    public String m_nome_completo;

    public AppServerComm(String serverAddress) {
        super(serverAddress);
    }

    @Override
    protected void OnSessionExpired() {
        super.OnSessionExpired();
        // The cached profile is dropped after the base handling, so LoggedUser returns null until
        // the next Login or automatic re-login.
        logged_user = null;
    }

    @Override
    protected Boolean OnError(ServerCommand command) {
        // The error type decides the branch; only user errors can lead to a re-login, and every
        // other type returns false.
        serverComm.error_type eType = getErrorType(command.response.status);

        switch(eType) {

            case user_error:
                serverErrors se = getError(command.response.status);
                // Only accesso_non_eseguito triggers a re-login; any other user error leaves the
                // switch and returns false.
                if (se == serverErrors.accesso_non_eseguito) {
                    // Session lost: try to log in again with the stored credentials
                    logged_user = null;
                    // A failing Login is never answered with another Login from here, and with no
                    // stored credentials (as after Logout, where both are "") there is nothing to
                    // retry with.
                    if(command.command.equals("Login") || m_username == null || m_username.equals("") || m_password.equals("")) return false;
                    JsonObject params = new JsonObject();
                    params.addProperty("userName", m_username);
                    params.addProperty("password", m_password);
                    // No callback is passed because _SendCommand returns its completion status
                    // directly, and the parsed result is then read from cmd.response.
                    ServerCommand cmd = new ServerCommand(SERVER_HANDLER, "Login", params, null);
                    // Only a response_ok completion is parsed; any other outcome leaves
                    // logged_user null and the method returns false.
                    if(_SendCommand(cmd) == command_complete_status.response_ok) {
                        try {
                            JsonObject jLogin = (JsonObject) cmd.response.result;
                            if (jLogin != null) {
                                logged_user = getProfilo(jLogin);
                            }
                        } catch (Exception ex) {
                            logged_user = null;
                        }
                    }
                    // True only when a profile was rebuilt. A response that parses but whose
                    // profile getProfilo rejects also gives false.
                    return (logged_user != null);
                }
                break;
        }

        return false;
    }

    /**
     * Builds a resourceInfo from a server object and returns null rather than a partly filled
     * object when any read throws. A missing "size" member, for example, makes obj.get return
     * null, and calling getAsInt on it throws.
     */
    protected offlineArchive.resourceInfo riFromJson(JsonObject obj) {
        offlineArchive.resourceInfo info = new offlineArchive.resourceInfo();
        try {
            info.name = utilities.getStringVal(obj, "name");
            info.url = utilities.getStringVal(obj, "url");
            info.size = obj.get("size").getAsInt();
            info.lastUpdated = utilities.getUTCDateVal(obj, "lastUpdated");
            info.sha = utilities.getStringVal(obj, "sha");
        }
        catch (Exception ex) {
            info = null;
        }
        return info;
    }

    /**
     * The callback gets logged_user, which can be null even with status code 0 when getProfilo
     * rejects the object. The stored username comes from the server's "user_name" field, not from
     * the argument.
     */
    public void Login(String username, String password, final serverCallback<datiUtente> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("userName", username);
        params.addProperty("password", password);
        SendCommand(SERVER_HANDLER, "Login", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                // Code 0 is the success status; any other code clears the password so OnError will
                // not try to log in with it.
                if (response.status.code == 0) {
                    try {
                        JsonObject jLogin = (JsonObject)response.result;
                        if(jLogin != null) {
                            m_username = jLogin.get("user_name").getAsString();
                            // Saved here because OnError sends it again if the server later
                            // reports the session as lost.
                            m_password = password;
                            logged_user = getProfilo(jLogin);
                            if(logged_user != null) {
                                m_nome_completo = logged_user.nome_e_cognome;
                            }
                            if(m_nome_completo == null) {
                                m_nome_completo = "";
                            }
                        }
                    } catch (Exception ex) {
                        // Reached when the result is not a JsonObject or lacks "user_name", since
                        // getProfilo catches its own errors. The password is cleared so no
                        // re-login is tried with it.
                        m_password = "";
                        logged_user = null;
                    }
                }
                else {
                    m_password = "";
                    logged_user = null;
                }

                if (onComplete != null) {
                    onComplete.onComplete(response.status, logged_user);
                }
            }
        });
    }

    /**
     * Session fields are cleared only on success; a failed Logout keeps the stored credentials and
     * profile and reports false.
     */
    public void Logout(final serverCallback<Boolean> onComplete) {
        SendCommand(SERVER_HANDLER, "Logout", null, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                boolean bResult = false;
                if (response.status.code == 0) {
                    logged_user = null;
                    // No silent re-login with the credentials of the user who logged out.
                    m_username = "";
                    m_password = "";
                    bResult = true;
                }
                if (onComplete != null) {
                    onComplete.onComplete(response.status, bResult);
                }
            }
        });
    }

    /**
     * Registers an account without logging in: logged_user and the stored credentials are not
     * touched. A profile that getProfilo rejects arrives as null with code 0. Only a result that
     * is not a JsonObject turns the status into ERROR_UNEXPECTED_ERROR.
     */
    public void CreateUser(String codice_fiscale, String numero_tessera, String email, String password, final serverCallback<datiUtente> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("codice_fiscale", codice_fiscale);
        params.addProperty("numero_tessera", numero_tessera);
        params.addProperty("email", email);
        params.addProperty("password", password);
        SendCommand(SERVER_HANDLER, "CreateUser", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                datiUtente newUser = null;
                if (response.status.code == 0) {
                    try {
                        JsonObject jLogin = (JsonObject)response.result;
                        if(jLogin != null) {
                            newUser = getProfilo(jLogin);
                        }
                    } catch (Exception ex) {
                        // The server's status is overwritten so the caller sees a local parse
                        // failure instead of success with a null user.
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }

                if (onComplete != null) {
                    onComplete.onComplete(response.status, newUser);
                }
            }
        });
    }

    /**
     * Sends an empty parameter object; the family group is resolved on the server side. An empty
     * array yields null, not a zero-length array. A JsonNull result fails the JsonArray cast and
     * becomes ERROR_UNEXPECTED_ERROR.
     */
    public void getNucleoFamiliare(final serverCallback<datiUtente[]> onComplete) {
        JsonObject params = new JsonObject();
        SendCommand(SERVER_HANDLER, "getNucleoFamiliare", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                datiUtente[] nucleo = null;
                if (response.status.code == 0) {
                    try {
                        JsonArray jLogin = (JsonArray) response.result;
                        // An array of 3 objects, for example, gives a datiUtente[3]. Any entry can
                        // be null where getProfilo rejects that object, so callers must check each
                        // element.
                        if(jLogin != null && jLogin.size() != 0) {
                            nucleo = new datiUtente[jLogin.size()];
                            for(int i = 0; i < nucleo.length; i++) {
                                nucleo[i] = getProfilo(jLogin.get(i).getAsJsonObject());
                            }
                        }
                    } catch (Exception ex) {
                        nucleo = null;
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                else {
                    nucleo = null;
                }

                if (onComplete != null) {
                    onComplete.onComplete(response.status, nucleo);
                }
            }
        });
    }

    /**
     * Same parsing rules as CreateUser: a rejected profile arrives as null with a success status,
     * and a non-object result becomes ERROR_UNEXPECTED_ERROR.
     */
    public void addNucleoFamiliare(String codice_fiscale, String numero_tessera, final serverCallback<datiUtente> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("codice_fiscale", codice_fiscale);
        params.addProperty("numero_tessera", numero_tessera);
        SendCommand(SERVER_HANDLER, "addNucleoFamiliare", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                datiUtente newUser = null;
                if (response.status.code == 0) {
                    try {
                        JsonObject jLogin = (JsonObject) response.result;
                        if(jLogin != null) {
                            newUser = getProfilo(jLogin);
                        }
                    } catch (Exception ex) {
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, newUser);
                }
            }
        });
    }

    /**
     * The server answers with a boolean. A result that cannot be read as one throws, which reports
     * ERROR_UNEXPECTED_ERROR and false.
     */
    public void removeNucleoFamiliare(int user_id, final serverCallback<Boolean> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("user_id", user_id);
        SendCommand(SERVER_HANDLER, "removeNucleoFamiliare", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                Boolean bResult = false;
                if (response.status.code == 0) {
                    try {
                        bResult = response.result.getAsBoolean();
                    } catch (Exception ex) {
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, bResult);
                }
            }
        });
    }

    /**
     * The list starts empty, so a JsonNull result gives an empty list with code 0. Null is
     * returned only when parsing throws, for example if one element is rejected by
     * prenotazione.fromJson.
     */
    public void getPrenotazioni(int user_id, final serverCallback<List<prenotazione>> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("user_id", user_id);
        SendCommand(SERVER_HANDLER, "getPrenotazioni", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                List<prenotazione> pre = new ArrayList<>();
                if (response.status.code == 0) {
                    try {
                        // A JsonNull result means no bookings and must not reach the cast, which
                        // would throw.
                        if(!(response.result instanceof JsonNull)) {
                            JsonArray jArr = (JsonArray) response.result;
                            for (int i = 0; i < jArr.size(); i++) {
                                pre.add(prenotazione.fromJson(jArr.get(i)));
                            }
                        }
                    } catch (Exception ex) {
                        pre = null;
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, pre);
                }
            }
        });
    }

    /**
     * Same contract as getPrenotazioni: an empty list for JsonNull, and null with
     * ERROR_UNEXPECTED_ERROR if the cast or any mammografia.fromJson throws.
     */
    public void getMammografie(int user_id, final serverCallback<List<mammografia>> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("user_id", user_id);
        SendCommand(SERVER_HANDLER, "getMammografie", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                List<mammografia> pre = new ArrayList<>();
                if (response.status.code == 0) {
                    try {
                        if(!(response.result instanceof JsonNull)) {
                            JsonArray jArr = (JsonArray) response.result;
                            for (int i = 0; i < jArr.size(); i++) {
                                pre.add(mammografia.fromJson(jArr.get(i)));
                            }
                        }
                    } catch (Exception ex) {
                        pre = null;
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, pre);
                }
            }
        });
    }

    /**
     * The device's current time is sent as text with the request. A JsonNull result returns a
     * freshly constructed infoCode rather than null.
     */
    public void codeProntoSoccorsi(final serverCallback<ProntoSoccorso.infoCode> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("localTime", utilities.getCurrentDateTime().toString());
        SendCommand(SERVER_HANDLER, "codeProntoSoccorsi", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                ProntoSoccorso.infoCode pre = new ProntoSoccorso.infoCode();
                if (response.status.code == 0) {
                    try {
                        if(!(response.result instanceof JsonNull)) {
                            // readFromJson reporting false also sets ERROR_UNEXPECTED_ERROR, but
                            // unlike the exception path it leaves the server's message in place.
                            if(!pre.readFromJson(response.result)) {
                                pre = null;
                                response.status.code = ERROR_UNEXPECTED_ERROR;
                            }
                        }
                    } catch (Exception ex) {
                        pre = null;
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, pre);
                }
            }
        });
    }

    /**
     * The dates are sent via Joda LocalDateTime.toString, which gives ISO-8601 text without a
     * zone. JsonNull gives an empty orari_disponibili, and a false readFromJson gives null with
     * ERROR_UNEXPECTED_ERROR.
     */
    public void getOrariDisponibili(int idPrenotazione, LocalDateTime start_date, LocalDateTime end_date, final serverCallback<orari_disponibili> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("idPrenotazione", idPrenotazione);
        params.addProperty("startDate", start_date.toString());
        params.addProperty("endDate", end_date.toString());
        SendCommand(SERVER_HANDLER, "getOrariDisponibili", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                orari_disponibili pre = new orari_disponibili();
                if (response.status.code == 0) {
                    try {
                        if(!(response.result instanceof JsonNull)) {
                            if(!pre.readFromJson(response.result)) {
                                pre = null;
                                response.status.code = ERROR_UNEXPECTED_ERROR;
                            }
                        }
                    } catch (Exception ex) {
                        pre = null;
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, pre);
                }
            }
        });
    }

    /**
     * The new date, resource and time slot are sent together. The boolean result follows the same
     * parse and fallback rules as removeNucleoFamiliare.
     */
    public void spostaPrenotazione(int idPrenotazione, int newRisorsa, LocalDateTime newDate, int idTimeSlot, final serverCallback<Boolean> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("idPrenotazione", idPrenotazione);
        params.addProperty("newRisorsa", newRisorsa);
        params.addProperty("newDate", newDate.toString());
        params.addProperty("idTimeSlot", idTimeSlot);
        SendCommand(SERVER_HANDLER, "spostaPrenotazione", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                boolean bResult = false;
                if (response.status.code == 0) {
                    try {
                        bResult = response.result.getAsBoolean();
                    } catch (Exception ex) {
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, bResult);
                }
            }
        });
    }

    /**
     * A Java null result returns the empty resourceInfo created first. When riFromJson rejects the
     * object, null is returned but the status stays a success. A JsonNull result fails the cast
     * and sets ERROR_UNEXPECTED_ERROR.
     */
    public void getResourceInfo(String resourceName, final serverCallback<offlineArchive.resourceInfo> onComplete) {
        JsonObject params = new JsonObject();
        params.addProperty("resourceName", resourceName);
        SendCommand(SERVER_HANDLER, "getResourceInfo", params, new ServerComplete() {
            @Override
            public void processFinish(ServerResponse response) {
                offlineArchive.resourceInfo rInfo = new offlineArchive.resourceInfo();
                if (response.status.code == 0) {
                    try {
                        JsonObject jObj = (JsonObject) response.result;
                        if(jObj != null) {
                            rInfo = riFromJson(jObj);
                        }
                    } catch (Exception ex) {
                        rInfo = null;
                        response.status.code = ERROR_UNEXPECTED_ERROR;
                        response.status.message = ex.getMessage();
                    }
                }
                if (onComplete != null) {

                    onComplete.onComplete(response.status, rInfo);
                }
            }
        });
    }

    /**
     * Any exception, such as a missing or non-numeric "user_id", makes this return null instead of
     * throwing, so callers see a success status with a null user. The address fields are read with
     * a "" fallback argument, unlike the other fields.
     */
    protected datiUtente getProfilo(JsonObject obj) {
        datiUtente newUser = new datiUtente();
        try {
            newUser.user_id = obj.get("user_id").getAsInt();
            newUser.user_name = utilities.getStringVal(obj, "user_name");
            newUser.email = utilities.getStringVal(obj, "email");
            newUser.nome_e_cognome = utilities.getStringVal(obj, "nome_e_cognome");
            newUser.data_di_nascita = utilities.getDateVal(obj, "data_di_nascita");
            newUser.sesso = utilities.getStringVal(obj, "sesso");
            newUser.indirizzo = utilities.getStringVal(obj, "indirizzo", "");
            newUser.comune = utilities.getStringVal(obj, "comune", "");
            newUser.provincia = utilities.getStringVal(obj, "provincia", "");
            newUser.cap = utilities.getStringVal(obj, "cap", "");
            newUser.codice_fiscale = utilities.getStringVal(obj, "codice_fiscale");
            newUser.numero_tessera = utilities.getStringVal(obj, "numero_tessera");
            newUser.distretto = utilities.getStringVal(obj, "distretto");
            newUser.medico_di_base = utilities.getStringVal(obj, "medico_di_base");
            newUser.telefono_mdb = utilities.getStringVal(obj, "telefono_mdb");
        }
        catch (Exception ex) {
            newUser = null;
        }
        return newUser;
    }

    /**
     * Shared session state: set by Login and by the re-login in OnError; cleared by
     * OnSessionExpired, Logout, a failed Login and a failed re-login.
     */
    protected datiUtente logged_user = null;

    public datiUtente LoggedUser() {
        return logged_user;
    }

    /**
     * The status is passed even on success; the result is null or a default value on every failure
     * path in this class.
     */
    public interface serverCallback<T> {
        void onComplete(serverComm.serverStatus status, T result);
    }

    /**
     * The order is the protocol: a user error code minus USER_EXCEPTION_BASE is used as the index.
     * accesso_non_eseguito at index 7, for example, matches code USER_EXCEPTION_BASE + 7, so
     * inserting or reordering constants changes every mapping after it.
     */
    public enum serverErrors {
        utente_o_password_errati,
        utente_gia_collegato,
        configurazione_non_caricata,
        assistito_non_in_anagrafica,
        database_non_collegato,
        assistito_gia_registrato,
        numero_tessera_non_coincide,
        accesso_non_eseguito,
        parametri_errati,
        utente_gia_in_un_gruppo,
        non_amministratore_gruppo,
        impossibile_rimuover_il_proprietario,
        risorsa_non_trovata;
    }

    // Application error codes start at 10000; returns null for unknown codes
    private static serverErrors getError(serverStatus err) {
        serverErrors errors = null;
        try {
            // A code below the base gives a negative index and one past the last constant an index
            // too large. Both throw and are caught here, leaving null.
            errors = serverErrors.values()[err.code - USER_EXCEPTION_BASE];
        }
        catch (Exception ex) {

        }
        return errors;
    }

    /**
     * Falls back to the server's own message for user errors without a dedicated text, unknown
     * user codes, and base or comm errors not matched below.
     */
    public static String getErrorDescription(serverComm.serverStatus err) {
        serverComm.error_type eType = getErrorType(err);
        switch(eType) {
            case user_error:
                try {
                    serverErrors uError = getError(err);
                    // An unknown code gives null here, and switching on null throws; the empty
                    // catch turns that into the err.message fallback.
                    switch (uError) {
                        case utente_o_password_errati:
                            return "Nome utente o password errati";
                        case utente_gia_collegato:
                            return "Un utente è già collegato al sistema";
                        case assistito_gia_registrato:
                            return "Il codice fiscale utilizzato è già registrato";
                        case assistito_non_in_anagrafica:
                            return "Il codice fiscale utilizzato non è stato trovato in anagrafica";
                        case numero_tessera_non_coincide:
                            return "Il numero della tessera non coincide";
                        case database_non_collegato:
                            return "È avvenuto un errore sul server, riprovare in un secondo momento";
                    }
                } catch (Exception ex) {
                }

                // User errors with no Italian text here, such as parametri_errati or
                // risorsa_non_trovata, reach the message fallback through this break.
                break;
            case base_error:
                base_server_errors bError = getBaseError(err);
                switch (bError) {
                    case success:
                        return "Operazione conculsa con successo";
                }
                break;
            case comm_error:
                comm_errors cError = getCommError(err);
                switch (cError) {
                    case invalid_server_url:
                        return "L'indirizzo  del server non è corretto";
                    case cannot_create_connection:
                        return "Impossibile  collegarsi al  server";
                    case communication_error:
                        return "Errore  di comunicazione con il server";
                    case cannot_parse_server_response:
                    case unexpected_server_response:
                        return "Il server ha riposto in modo inatteso";
                }
                break;
            case unexpected_error:
                return "Errore inatteso";
        }
        return err.message;
    }
}
