package agenziaentrate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in for the tax agency's road-tax service, which can't be reached here. It serves the
 * three pages that PlateData uses over HTTPS on 127.0.0.1:443: the form page starts a session, the
 * captcha draws a new random code for it, and the submit checks session, code, plate and category
 * against the vehicles in stubs/plates.txt. Its certificate is the test JVM's trust store.
 */
public class BolloService {

    private static final String PATH = "/servizi/bollo/calcolo/";
    private static final String SYMBOLS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    /** Session id to the code the session must type. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** "PLATE category" to { expiry, amount }. */
    private final Map<String, String[]> vehicles = new HashMap<String, String[]>();
    private final HttpsServer server;
    private volatile String lastCode;

    public BolloService() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/plates.txt"))) {
            String[] fields = line.split(" ");
            vehicles.put(fields[0] + " " + fields[1], new String[] {fields[2], fields[3]});
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(PATH + "RichiestaPagamentoSemplice.htm", this::formPage);
        server.createContext(PATH + "captcha.php", this::captcha);
        server.createContext(PATH + "propostapagamentosemplice.htm", this::submit);
        server.start();
    }

    /** The code drawn by the latest captcha, as the user would read it off the image. */
    public String lastCode() {
        return lastCode;
    }

    public void stop() {
        server.stop(0);
    }

    private String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        }
        return code.toString();
    }

    private static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String pair : cookie.split(";\\s*")) {
                if (pair.startsWith("SESSION=")) {
                    return pair.substring("SESSION=".length());
                }
            }
        }
        return "";
    }

    private void formPage(HttpExchange exchange) throws IOException {
        String session = Long.toHexString(random.nextLong());
        // A new session has a code that no image has shown yet.
        codes.put(session, newCode());
        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
        send(exchange, "text/html", page("<form method=\"post\" action=\"propostapagamentosemplice.htm\"></form>"));
    }

    private void captcha(HttpExchange exchange) throws IOException {
        String code = newCode();
        codes.replace(session(exchange), code);
        lastCode = code;

        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 120, 40);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        graphics.drawString(code, 10, 30);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private void submit(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        String code = codes.get(session(exchange));
        String[] vehicle = vehicles.get(form.get("targa") + " " + form.get("categoria"));
        String content;
        if (code == null) {
            content = "<p>Sessione scaduta: operazione non effettuabile.</p>";
        } else if (form.get("targa").isEmpty()) {
            content = "<p>Il campo Targa &egrave; obbligatorio.</p>";
        } else if (!code.equals(form.get("inCaptchaChars"))) {
            content = "<p>Il campo Codice di sicurezza non &egrave; corretto.</p>";
        } else if (vehicle == null) {
            content = "<p>Targa non trovata.</p>";
        } else {
            content = "<div class=\"panel-body\">\n"
                    + "<p>Targa del veicolo: <strong>" + form.get("targa") + "</strong></p>\n"
                    + "<table>\n<tr><th class=\"scadsin\">Scadenza:</th>\n"
                    + "<td class=\"scaddx\">" + vehicle[0] + "</td></tr>\n"
                    + "<tr><th>Importo dovuto:</th><td>" + vehicle[1] + " &euro;</td></tr>\n"
                    + "</table>\n</div>";
        }
        send(exchange, "text/html", page(content));
    }

    private static byte[] page(String content) {
        return ("<html><body>\n" + content + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
