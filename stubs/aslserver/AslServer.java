/*
 * Stands in for the ASL Milano 1 application server, which can't be had here.
 * It speaks serverComm's protocol at /asl/service (POST of {handler, command, args}, answer
 * {returnCode, returnMessage, returnValue}, session by cookie) and serves the downloadable
 * archives at /asl/files/<name>. Every answer is computed from the JSON data file and the request;
 * changes (new users, family units, moved bookings) live in memory until the server stops.
 * Start (after a build): java -cp target/classes:<gson jar> aslserver.AslServer [port] [data file]
 */
package aslserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import it.zenleza.aslmilano1.AppServerComm.serverErrors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AslServer {

    // The code sent is 10000 + the ordinal of AppServerComm.serverErrors; the message is a sentence.
    static class ErroreServer extends Exception {
        final serverErrors errore;

        ErroreServer(serverErrors errore) {
            super(switch (errore) {
                case utente_o_password_errati -> "Nome utente o password errati.";
                case assistito_non_in_anagrafica -> "Il codice fiscale non è in anagrafica.";
                case assistito_gia_registrato -> "Il codice fiscale o l'indirizzo email è già registrato.";
                case numero_tessera_non_coincide -> "Il numero della tessera non coincide.";
                case accesso_non_eseguito -> "Occorre prima accedere.";
                case utente_gia_in_un_gruppo -> "L'utente fa già parte di un nucleo familiare.";
                case non_amministratore_gruppo -> "Solo il titolare del nucleo familiare può aggiungere o rimuovere altri membri.";
                case impossibile_rimuover_il_proprietario -> "Il titolare del nucleo familiare non può essere rimosso.";
                case risorsa_non_trovata -> "Risorsa non trovata.";
                default -> "Richiesta non valida.";   // parametri_errati, the only other one raised
            });
            this.errore = errore;
        }
    }

    private static final String COOKIE = "ASLSESSION";
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static HttpServer server;
    private static JsonObject dati;
    private static File cartellaFile;
    private static Map<String, Integer> sessioni;

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "stubs/aslserver/data.json");
        start(porta, data);
        System.out.println("ASL server stand-in: http://localhost:" + porta + "/asl/service");
    }

    /** Loads the data file and listens on port; the archives are read from "files" beside it. */
    public static synchronized void start(int port, File data) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8)) {
            dati = new Gson().fromJson(r, JsonObject.class);
        }
        cartellaFile = new File(data.getAbsoluteFile().getParentFile(), "files");
        sessioni = new HashMap<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/asl/service", AslServer::comando);
        server.createContext("/asl/files/", AslServer::scaricaFile);
        server.start();
    }

    /** Stops listening; sessions and in-memory changes are lost. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void comando(HttpExchange ex) throws IOException {
        JsonObject risposta = new JsonObject();
        try {
            JsonObject richiesta = new Gson().fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            JsonElement jArgs = richiesta.get("args");
            JsonObject args = (jArgs instanceof JsonObject) ? (JsonObject) jArgs : new JsonObject();
            String nome = richiesta.get("handler").getAsString() + "." + richiesta.get("command").getAsString();
            risposta.add("returnValue", esegui(nome, args, ex));
            risposta.addProperty("returnCode", 0);
            risposta.addProperty("returnMessage", "OK");
        } catch (ErroreServer e) {
            risposta.addProperty("returnCode", 10000 + e.errore.ordinal());
            risposta.addProperty("returnMessage", e.getMessage());
        } catch (Exception e) {
            risposta.addProperty("returnCode", 9999);
            risposta.addProperty("returnMessage", String.valueOf(e.getMessage()));
        }
        invia(ex, 200, "application/json; charset=utf-8", risposta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void scaricaFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(cartellaFile, path.substring(path.lastIndexOf('/') + 1));
        if (!ex.getRequestMethod().equals("GET") || !f.isFile()) {
            invia(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        invia(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void invia(HttpExchange ex, int codice, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codice, corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(corpo);
        }
    }

    private static synchronized JsonElement esegui(String nome, JsonObject args, HttpExchange ex) throws Exception {
        switch (nome) {
            case "resourceManager.getResourceInfo":
                return infoRisorsa(testo(args, "resourceName"));
            case "APPMilano1.Login":
                return login(testo(args, "userName"), testo(args, "password"), ex);
            case "APPMilano1.Logout":
                sessioni.remove(sessione(ex));
                return new JsonPrimitive(true);
            case "APPMilano1.CreateUser":
                return creaUtente(testo(args, "codice_fiscale"), testo(args, "numero_tessera"), testo(args, "email"), testo(args, "password"));
            case "APPMilano1.codeProntoSoccorsi":
                return codeProntoSoccorsi(data(args, "localTime"));
        }
        Integer utente = sessioni.get(sessione(ex));
        if (utente == null)
            throw new ErroreServer(serverErrors.accesso_non_eseguito);
        switch (nome) {
            case "APPMilano1.getNucleoFamiliare": {
                JsonArray nucleo = new JsonArray();
                for (JsonElement id : membriNucleo(utente))
                    nucleo.add(profilo(cittadino("user_id", id.getAsString())));
                return nucleo;
            }
            case "APPMilano1.addNucleoFamiliare":
                return aggiungiAlNucleo(utente, testo(args, "codice_fiscale"), testo(args, "numero_tessera"));
            case "APPMilano1.removeNucleoFamiliare":
                return rimuoviDalNucleo(utente, intero(args, "user_id"));
            case "APPMilano1.getPrenotazioni": {
                JsonArray risultato = new JsonArray();
                for (JsonElement p : elenco("prenotazioni"))
                    if (intero(p, "user_id") == delNucleo(utente, intero(args, "user_id")))
                        risultato.add(prenotazione(p.getAsJsonObject()));
                return risultato;
            }
            case "APPMilano1.getMammografie": {
                JsonArray risultato = new JsonArray();
                for (JsonElement m : elenco("mammografie"))
                    if (intero(m, "user_id") == delNucleo(utente, intero(args, "user_id")))
                        risultato.add(m);
                return risultato;
            }
            case "APPMilano1.getOrariDisponibili":
                return orariDisponibili(prenotazioneDi(utente, intero(args, "idPrenotazione")), data(args, "startDate"), data(args, "endDate"));
            case "APPMilano1.spostaPrenotazione":
                return spostaPrenotazione(prenotazioneDi(utente, intero(args, "idPrenotazione")), intero(args, "newRisorsa"), data(args, "newDate"), intero(args, "idTimeSlot"));
        }
        throw new ErroreServer(serverErrors.parametri_errati);
    }

    private static JsonElement infoRisorsa(String nome) throws Exception {
        File f = new File(cartellaFile, nome);
        if (nome.contains("/") || nome.contains("\\") || !f.isFile())
            throw new ErroreServer(serverErrors.risorsa_non_trovata);
        byte[] contenuto = Files.readAllBytes(f.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(contenuto))
            sha.append(String.format("%02x", b));
        JsonObject ri = new JsonObject();
        ri.addProperty("name", nome);
        ri.addProperty("url", "files/" + nome);
        ri.addProperty("size", contenuto.length);
        ri.addProperty("lastUpdated", Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString());
        ri.addProperty("sha", sha.toString());
        return ri;
    }

    private static JsonElement login(String userName, String password, HttpExchange ex) throws ErroreServer {
        for (JsonElement u : elenco("utenti")) {
            JsonObject utente = u.getAsJsonObject();
            if (utente.get("user_name").getAsString().equalsIgnoreCase(userName) && utente.get("password").getAsString().equals(password)) {
                JsonObject c = cittadino("codice_fiscale", utente.get("codice_fiscale").getAsString());
                String id = UUID.randomUUID().toString();
                sessioni.put(id, c.get("user_id").getAsInt());
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                return profilo(c);
            }
        }
        throw new ErroreServer(serverErrors.utente_o_password_errati);
    }

    private static JsonElement creaUtente(String cf, String tessera, String email, String password) throws ErroreServer {
        if (email.isEmpty() || password.isEmpty())
            throw new ErroreServer(serverErrors.parametri_errati);
        JsonObject c = cittadinoVerificato(cf, tessera);
        for (JsonElement u : elenco("utenti")) {
            if (u.getAsJsonObject().get("codice_fiscale").getAsString().equalsIgnoreCase(cf)
                    || u.getAsJsonObject().get("user_name").getAsString().equalsIgnoreCase(email))
                throw new ErroreServer(serverErrors.assistito_gia_registrato);
        }
        JsonObject nuovo = new JsonObject();
        nuovo.addProperty("user_name", email);
        nuovo.addProperty("password", password);
        nuovo.add("codice_fiscale", c.get("codice_fiscale"));
        elenco("utenti").add(nuovo);
        return profilo(c);
    }

    /** ER queues with their lastUpdate ("minuti_fa" minutes before now) and the client's clock offset. */
    private static JsonElement codeProntoSoccorsi(LocalDateTime oraCliente) {
        LocalDateTime adesso = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDateTime ultimo = null;
        JsonArray code = new JsonArray();
        for (JsonElement e : elenco("code")) {
            JsonObject coda = e.getAsJsonObject().deepCopy();
            LocalDateTime agg = adesso.minusMinutes(coda.remove("minuti_fa").getAsInt());
            coda.addProperty("lastUpdate", agg.format(FORMATO_DATA));
            if (ultimo == null || agg.isAfter(ultimo))
                ultimo = agg;
            code.add(coda);
        }
        JsonObject info = new JsonObject();
        info.addProperty("lastUpdate", (ultimo == null ? adesso : ultimo).format(FORMATO_DATA));
        info.addProperty("timeDifference", Math.round(Duration.between(LocalDateTime.now(), oraCliente).toMillis() / 1000.0));
        info.add("code", code);
        return info;
    }

    /** The family unit of utente, owner first; a user without one is alone in it. */
    private static JsonArray membriNucleo(int utente) {
        JsonObject n = nucleoDi(utente);
        JsonArray membri = new JsonArray();
        membri.add(n == null ? utente : n.get("proprietario").getAsInt());
        if (n != null)
            membri.addAll(n.getAsJsonArray("membri"));
        return membri;
    }

    private static JsonObject nucleoDi(int utente) {
        for (JsonElement e : elenco("nuclei")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("proprietario").getAsInt() == utente || n.getAsJsonArray("membri").contains(new JsonPrimitive(utente)))
                return n;
        }
        return null;
    }

    private static int delNucleo(int utente, int id) throws ErroreServer {
        if (!membriNucleo(utente).contains(new JsonPrimitive(id)))
            throw new ErroreServer(serverErrors.parametri_errati);
        return id;
    }

    private static JsonElement aggiungiAlNucleo(int utente, String cf, String tessera) throws ErroreServer {
        JsonObject n = nucleoDi(utente);
        if (n != null && n.get("proprietario").getAsInt() != utente)
            throw new ErroreServer(serverErrors.non_amministratore_gruppo);
        JsonObject c = cittadinoVerificato(cf, tessera);
        if (c.get("user_id").getAsInt() == utente || nucleoDi(c.get("user_id").getAsInt()) != null)
            throw new ErroreServer(serverErrors.utente_gia_in_un_gruppo);
        if (n == null) {
            n = new JsonObject();
            n.addProperty("proprietario", utente);
            n.add("membri", new JsonArray());
            elenco("nuclei").add(n);
        }
        n.getAsJsonArray("membri").add(c.get("user_id"));
        return profilo(c);
    }

    private static JsonElement rimuoviDalNucleo(int utente, int id) throws ErroreServer {
        JsonObject n = nucleoDi(utente);
        if (n == null || n.get("proprietario").getAsInt() == id)
            throw new ErroreServer(serverErrors.impossibile_rimuover_il_proprietario);
        if (n.get("proprietario").getAsInt() != utente && id != utente)
            throw new ErroreServer(serverErrors.non_amministratore_gruppo);
        if (!n.getAsJsonArray("membri").remove(new JsonPrimitive(id)))
            throw new ErroreServer(serverErrors.parametri_errati);
        return new JsonPrimitive(true);
    }

    private static JsonObject prenotazioneDi(int utente, int id) throws ErroreServer {
        for (JsonElement p : elenco("prenotazioni"))
            if (intero(p, "id_request") == id) {
                delNucleo(utente, intero(p, "user_id"));
                return p.getAsJsonObject();
            }
        throw new ErroreServer(serverErrors.parametri_errati);
    }

    /** A booking as comms/prenotazione reads it; its time and resource are those of its slot. */
    private static JsonObject prenotazione(JsonObject p) throws ErroreServer {
        JsonObject orario = trova("orari", "timeslot_id", intero(p, "timeslot_id"));
        JsonObject servizio = trova("servizi", "idServizio", intero(p, "idServizio"));
        JsonObject c = cittadino("user_id", p.get("user_id").getAsString());
        JsonObject r = new JsonObject();
        r.add("id_request", p.get("id_request"));
        r.add("nome", c.get("nome_e_cognome"));
        r.addProperty("data_di_nascita", LocalDateTime.parse(c.get("data_di_nascita").getAsString()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        r.add("request_status", p.get("request_status"));
        r.add("idCategoria", servizio.get("idCategoria"));
        r.add("idRisorsa", orario.get("resource_id"));
        r.add("idServizio", p.get("idServizio"));
        r.add("StartDate", orario.get("date_start"));
        r.add("EndDate", orario.get("date_end"));
        JsonObject s = servizio.deepCopy();
        s.add("idRisorsa", orario.get("resource_id"));
        s.add("risorsa", trova("risorse", "idRisorsa", intero(orario, "resource_id")));
        r.add("servizio", s);
        return r;
    }

    private static boolean occupato(int timeslot) {
        for (JsonElement p : elenco("prenotazioni"))
            if (intero(p, "timeslot_id") == timeslot)
                return true;
        return false;
    }

    /** Free slots for the booking's service starting from inizio through the day of fine. */
    private static JsonElement orariDisponibili(JsonObject p, LocalDateTime inizio, LocalDateTime fine) throws ErroreServer {
        JsonArray orari = new JsonArray();
        JsonArray risorse = new JsonArray();
        for (JsonElement e : elenco("orari")) {
            LocalDateTime start = LocalDateTime.parse(e.getAsJsonObject().get("date_start").getAsString());
            if (intero(e, "idServizio") != intero(p, "idServizio") || occupato(intero(e, "timeslot_id"))
                    || start.isBefore(inizio) || start.toLocalDate().isAfter(fine.toLocalDate()))
                continue;
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.remove("idServizio");
            orari.add(o);
            JsonObject r = trova("risorse", "idRisorsa", intero(e, "resource_id"));
            if (!risorse.contains(r))
                risorse.add(r);
        }
        JsonObject risultato = new JsonObject();
        risultato.add("risorse", risorse);
        risultato.add("orari", orari);
        return risultato;
    }

    /** Moves the booking to the slot; false when another booking holds it already. */
    private static JsonElement spostaPrenotazione(JsonObject p, int risorsa, LocalDateTime giorno, int timeslot) throws ErroreServer {
        JsonObject orario = trova("orari", "timeslot_id", timeslot);
        if (intero(orario, "resource_id") != risorsa || intero(orario, "idServizio") != intero(p, "idServizio")
                || !LocalDateTime.parse(orario.get("date_start").getAsString()).toLocalDate().equals(giorno.toLocalDate()))
            throw new ErroreServer(serverErrors.parametri_errati);
        if (occupato(timeslot))
            return new JsonPrimitive(intero(p, "timeslot_id") == timeslot);
        p.addProperty("timeslot_id", timeslot);
        return new JsonPrimitive(true);
    }

    private static JsonObject cittadinoVerificato(String cf, String tessera) throws ErroreServer {
        JsonObject c = cittadino("codice_fiscale", cf);
        if (c == null)
            throw new ErroreServer(serverErrors.assistito_non_in_anagrafica);
        if (!c.get("numero_tessera").getAsString().equals(tessera))
            throw new ErroreServer(serverErrors.numero_tessera_non_coincide);
        return c;
    }

    private static JsonObject cittadino(String campo, String valore) {
        for (JsonElement c : elenco("anagrafica"))
            if (c.getAsJsonObject().get(campo).getAsString().equalsIgnoreCase(valore))
                return c.getAsJsonObject();
        return null;
    }

    /** A citizen's data as AppServerComm.getProfilo reads it, with the account if there is one. */
    private static JsonObject profilo(JsonObject c) {
        JsonObject p = c.deepCopy();
        p.addProperty("user_name", "");
        p.addProperty("email", "");
        for (JsonElement u : elenco("utenti"))
            if (u.getAsJsonObject().get("codice_fiscale").getAsString().equalsIgnoreCase(c.get("codice_fiscale").getAsString())) {
                p.add("user_name", u.getAsJsonObject().get("user_name"));
                p.add("email", u.getAsJsonObject().get("user_name"));
            }
        return p;
    }

    private static JsonObject trova(String lista, String campo, int valore) throws ErroreServer {
        for (JsonElement e : elenco(lista))
            if (intero(e, campo) == valore)
                return e.getAsJsonObject();
        throw new ErroreServer(serverErrors.parametri_errati);
    }

    private static JsonArray elenco(String nome) {
        return dati.getAsJsonArray(nome);
    }

    private static String sessione(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null)
            for (String header : cookies)
                for (String cookie : header.split(";"))
                    if (cookie.trim().startsWith(COOKIE + "="))
                        return cookie.trim().substring(COOKIE.length() + 1);
        return null;
    }

    private static String testo(JsonObject args, String nome) throws ErroreServer {
        JsonElement e = args.get(nome);
        if (e == null || !e.isJsonPrimitive())
            throw new ErroreServer(serverErrors.parametri_errati);
        return e.getAsString().trim();
    }

    private static int intero(JsonElement o, String nome) {
        return o.getAsJsonObject().get(nome).getAsInt();
    }

    private static LocalDateTime data(JsonObject args, String nome) throws ErroreServer {
        try {
            return LocalDateTime.parse(testo(args, nome));
        } catch (RuntimeException ex) {
            throw new ErroreServer(serverErrors.parametri_errati);
        }
    }
}
