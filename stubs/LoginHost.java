// Stand-in for the OAM/OIM login host: the pages that script.java goes through.
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.net.*;
import java.util.*;
import javax.net.ssl.SSLContext;

public class LoginHost {

    /**
     * The request_id, _adf.ctrl-state and ViewState values are the same on every visit here,
     * whereas OAM and ADF generate new ones per request or session.
     */
    static final String LOGIN = "<FORM name=\"loginData\" action=\"/oam/server/auth_cred_submit\"><INPUT name=\"request_id\" value=\"7301\"/></FORM>";
    static final String CONSOLE = "<AdfRichForm id=\"f1\" usesUpload=\"true\"><FORM action=\"/oim/faces/pages/Self.jspx?_adf.ctrl-state=c5_9\"><INPUT name=\"javax.faces.ViewState\" value=\"!v42\"/>"
                                  + "<IFRAME name=\"afr::PushIframe\" src=\"/oim/afr/blank.html\"/><AdfRichCommandNavigationItem shortDesc=\"Sign Out\" fullId=\"pt1:signOut\"/></FORM></AdfRichForm>";
    static final Map<String, String> SIGN_OUT = Map.of("_adf.ctrl-state", "c5_9", "javax.faces.ViewState", "!v42", "org.apache.myfaces.trinidad.faces.FORM", "f1", "event", "pt1:signOut");
    /**
     * Sessions stay in one static set until sign-out and never time out here, unlike OAM, which
     * ends idle sessions.
     */
    static final Set<String> sessions = new HashSet<>();
    static List<String> users;

    public static void main(String[] args) throws Exception {
        users = List.of(args);
        System.setProperty("javax.net.ssl.keyStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", LoginHost::answer);
        server.start();
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : (new String(exchange.getRequestBody().readAllBytes()) + "&" + exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], UTF_8), URLDecoder.decode(parts[parts.length - 1], UTF_8));
        }
        String session = exchange.getRequestHeaders().getFirst("Cookie"), page = "";
        boolean post = exchange.getRequestMethod().equals("POST"), signedIn = sessions.contains(session);
        switch (exchange.getRequestURI().getPath()) {
            case "/oim" -> page = LOGIN;
            case "/oam/server/auth_cred_submit" -> {
                page = LOGIN;
                if (post && "7301".equals(form.get("request_id")) && users.contains(form.get("username") + ":" + form.get("password"))) {
                    session = "OAMAuthnCookie=" + UUID.randomUUID();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
                    page = "query = _addParam(query, \"_afrLoop\", \"9182\");";
                }
            }
            case "/oim/faces/pages/Self.jspx" -> page = !post ? (signedIn ? CONSOLE : LOGIN)
                                                    : signedIn && form.entrySet().containsAll(SIGN_OUT.entrySet()) ? "<redirect>/oim/adfAuthentication?logout=true&amp;end_url=/oim/faces/pages/Self.jspx</redirect>" : "";
            case "/oim/adfAuthentication" -> {
                if (sessions.remove(session))
                    page = "<FORM name=\"RedirectForm\" action=\"https://" + exchange.getRequestHeaders().getFirst("Host") + form.get("end_url") + "\"/>";
            }
        }
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(page.getBytes());
        exchange.close();
    }
}
