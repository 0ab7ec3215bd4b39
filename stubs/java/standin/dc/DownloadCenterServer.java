/*
 * Stand-in for the download-center ("PDC") server and the device-ID server the app talks to, plus a
 * static file server for HTTP enterprise source locations. A small HTTP/1.1 server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, serving from a data folder it is given.
 *
 * Start: java standin.dc.DownloadCenterServer PORT DATA_FOLDER [USER:PASSWORD]
 *        (USER:PASSWORD turns on Basic auth for /static/), or in-process:
 *        DownloadCenterServer server = new DownloadCenterServer();
 *        int port = server.start(0, dataDir);   // 0 picks a free port
 *        ...
 *        server.stop();
 *
 * Data folder layout:
 *   DATA/bundles/BUNDLEID/bundle.xml     the <bundleData> XML of that bundle, served as is
 *   DATA/bundles/BUNDLEID/files/NAME     covers and unit files (EPUB, PDF) of that bundle
 *   DATA/codes/ACCESSCODE                the licence state of that access code, one word:
 *                                        depleted, expired, deactivated, recalled or invalid
 *                                        (optional; it only picks the refusal, see /dc/token)
 *   DATA/static/...                      files and folders for HTTP source locations
 *
 * Endpoints (every success answers "200 OK"):
 *   GET  /deviceid[/][?...]               a new device ID each request (32 hex digits); the
 *                                         reachability probe uses the same URL
 *   POST /dc/token                        the licence check: ALWAYS refused, as 200 OK with the
 *                                         body <errors><bcode>403.3</bcode><messages>...</messages></errors>
 *                                         (the app parses <errors> only from an "OK" reply); an
 *                                         access code (form field "password") with a DATA/codes
 *                                         file is refused with that state's code instead: 403.1,
 *                                         403.2, 403.4, 403.5, 401.7; no setting lets it pass
 *   GET  /dc/bundle/BUNDLEID[?]           DATA/bundles/BUNDLEID/bundle.xml; an unknown bundle
 *                                         gives <errors> with 404.2
 *   GET  /dc/resource/ISBN/ID[?]          {"entity":"http://HOST/dc/files/BUNDLEID/FILE"}: the first
 *                                         bundle (folder names in order) whose bundle.xml has a
 *                                         <book> with that <ISBN> naming ID as a <package>
 *                                         <resourceID> or a <thumbnailURL> (an id containing
 *                                         "uuid" is cut after its last ':', as the app cuts it),
 *                                         and whose files/ holds ID or ID.EXT; else <errors> 404.2
 *   GET  /dc/files/BUNDLEID/NAME          DATA/bundles/BUNDLEID/files/NAME with Content-Length
 *   GET  /static/PATH                     a file with Content-Length, or for a folder an HTML
 *                                         listing, one line per entry in name order:
 *                                         <a href="NAME">NAME</a>, a sub-folder as NAME/
 *                                         (optional Basic auth: a wrong or missing password gives 401)
 * Every request is kept in an access log, "METHOD PATH", a token request with its access code
 * after it ("POST /dc/token CODE"): requests() returns it, and the command line prints it.
 * A book's <thumbnailURL> without "uuid" is used by the app as the cover URL itself, so it names a
 * full URL, e.g. http://127.0.0.1:8765/dc/files/BUNDLEID/cover.png.
 */
package standin.dc;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadCenterServer {

    /** The token refusal: a code the app declares (ERR_CODE_INACTIVE), which leaves a bundle as it was. */
    public static final String REFUSAL_CODE = "403.3";
    public static final String REFUSAL_MESSAGE = "No more licenses are available for this access code on this device.";

    private static final String INVALID_CODE = "404.2";

    /** Licence states of DATA/codes files: the refusal code and message of each. */
    private static final String[][] LICENCE_STATES = {
        {"depleted", "403.1", "There are no more licenses for this access code."},
        {"expired", "403.2", "The license for this access code has expired."},
        {"deactivated", "403.4", "This access code has been deactivated."},
        {"recalled", "403.5", "The books of this access code have been recalled."},
        {"invalid", "401.7", "Invalid Bundle Code"},
    };

    private final List<String> requests = new ArrayList<String>();
    private boolean printRequests;
    private HttpServer server;
    private ExecutorService executor;
    private File dataDir;
    private int port;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: DownloadCenterServer PORT DATA_FOLDER [USER:PASSWORD]");
            System.exit(2);
        }
        String user = null;
        String password = null;
        if (args.length > 2) {
            int colon = args[2].indexOf(':');
            user = args[2].substring(0, colon);
            password = args[2].substring(colon + 1);
        }
        DownloadCenterServer dcServer = new DownloadCenterServer();
        dcServer.printRequests = true;
        int port = dcServer.start(Integer.parseInt(args[0]), new File(args[1]), user, password);
        System.out.println("Download center stand-in on http://127.0.0.1:" + port + "/ serving "
                        + new File(args[1]).getAbsolutePath());
    }

    public int start(int port, File dataDir) throws IOException {
        return start(port, dataDir, null, null);
    }

    /**
     * Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the port. A non-null user
     * puts /static/ behind Basic auth with that user and password.
     */
    public synchronized int start(int port, File dataDir, final String staticUser, final String staticPassword)
                    throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleRoot(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        HttpContext staticContext = server.createContext("/static/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleStatic(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        if (staticUser != null) {
            staticContext.setAuthenticator(new BasicAuthenticator("static") {
                @Override
                public boolean checkCredentials(String user, String password) {
                    return staticUser.equals(user) && staticPassword.equals(password);
                }
            });
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "dc-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** The access log so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void log(HttpExchange exchange, String extra) {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + (extra == null ? "" : " " + extra);
        synchronized (requests) {
            requests.add(line);
        }
        if (printRequests) {
            System.out.println(line);
        }
    }

    private void handleRoot(HttpExchange exchange) throws IOException {
        String body = drain(exchange);
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");

        boolean token = path.equals("/dc/token") || path.equals("/dc/token/");
        String accessCode = token ? formField(body, "password") : null;
        log(exchange, accessCode);

        if (path.equals("/deviceid") || path.equals("/deviceid/")) {
            String deviceId = UUID.randomUUID().toString().replace("-", "");
            send(exchange, 200, "text/plain; charset=utf-8", deviceId.getBytes("UTF-8"));
        } else if (token) {
            refuseToken(exchange, accessCode);
        } else if (parts.length == 3 && parts[0].equals("dc") && parts[1].equals("bundle")) {
            File xml = new File(bundleDir(parts[2]), "bundle.xml");
            if (isPlainName(parts[2]) && xml.isFile()) {
                sendFile(exchange, xml, "application/xml; charset=utf-8");
            } else {
                sendError(exchange, INVALID_CODE, "Invalid Bundle Code");
            }
        } else if (parts.length == 4 && parts[0].equals("dc") && parts[1].equals("resource")) {
            String url = findResourceUrl(exchange, parts[2], parts[3]);
            if (url != null) {
                String json = "{\"entity\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
            } else {
                sendError(exchange, INVALID_CODE, "Resource not found");
            }
        } else if (parts.length == 4 && parts[0].equals("dc") && parts[1].equals("files")) {
            File file = new File(new File(bundleDir(parts[2]), "files"), parts[3]);
            if (isPlainName(parts[2]) && isPlainName(parts[3]) && file.isFile()) {
                sendFile(exchange, file, contentType(file.getName()));
            } else {
                sendNotFound(exchange);
            }
        } else {
            sendNotFound(exchange);
        }
    }

    private void handleStatic(HttpExchange exchange) throws IOException {
        drain(exchange);
        log(exchange, null);
        File root = new File(dataDir, "static").getCanonicalFile();
        String path = exchange.getRequestURI().getPath();
        String relative = path.substring("/static/".length());
        File target = new File(root, relative).getCanonicalFile();
        if (!target.getPath().equals(root.getPath()) && !target.getPath().startsWith(root.getPath() + File.separator)) {
            sendNotFound(exchange);
        } else if (target.isDirectory()) {
            if (!path.endsWith("/")) {
                exchange.getResponseHeaders().set("Location", path + "/");
                send(exchange, 301, "text/plain", new byte[0]);
                return;
            }
            String[] names = target.list();
            Arrays.sort(names);
            StringBuilder html = new StringBuilder();
            html.append("<html><head><title>Index of ").append(escape(path)).append("</title></head><body>\n");
            for (String name : names) {
                String shown = new File(target, name).isDirectory() ? name + "/" : name;
                html.append("<a href=\"").append(escape(shown)).append("\">").append(escape(shown)).append("</a>\n");
            }
            html.append("</body></html>\n");
            send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes("UTF-8"));
        } else if (target.isFile()) {
            sendFile(exchange, target, contentType(target.getName()));
        } else {
            sendNotFound(exchange);
        }
    }

    /** The licence check refuses every access code; a DATA/codes file only picks the reason. */
    private void refuseToken(HttpExchange exchange, String accessCode) throws IOException {
        File codeFile = new File(new File(dataDir, "codes"), accessCode == null ? "" : accessCode);
        if (accessCode != null && isPlainName(accessCode) && accessCode.indexOf('/') < 0 && codeFile.isFile()) {
            String state = new String(Files.readAllBytes(codeFile.toPath()), "UTF-8").trim();
            for (String[] each : LICENCE_STATES) {
                if (each[0].equalsIgnoreCase(state)) {
                    sendError(exchange, each[1], each[2]);
                    return;
                }
            }
        }
        sendError(exchange, REFUSAL_CODE, REFUSAL_MESSAGE);
    }

    /** One field of an application/x-www-form-urlencoded body, or null. */
    private static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    /**
     * Looks through the bundles for a book with this ISBN that names the id, and for the file of
     * that id in the bundle's files/ folder.
     */
    private String findResourceUrl(HttpExchange exchange, String isbn, String id) throws IOException {
        File[] bundles = new File(dataDir, "bundles").listFiles();
        if (bundles == null) {
            return null;
        }
        Arrays.sort(bundles);
        for (File bundle : bundles) {
            File xml = new File(bundle, "bundle.xml");
            if (!xml.isFile() || !bookNamesId(xml, isbn, id)) {
                continue;
            }
            File file = findFile(new File(bundle, "files"), id);
            if (file != null) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "127.0.0.1:" + port;
                }
                try {
                    return new URI("http", host, "/dc/files/" + bundle.getName() + "/" + file.getName(), null, null)
                                    .toASCIIString();
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
        }
        return null;
    }

    private boolean bookNamesId(File xml, String isbn, String id) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        } catch (Exception e) {
            // a bundle.xml that doesn't parse names nothing
            return false;
        }
        NodeList books = document.getElementsByTagName("book");
        for (int i = 0; i < books.getLength(); i++) {
            Element book = (Element) books.item(i);
            if (!isbn.equalsIgnoreCase(childText(book, "ISBN"))) {
                continue;
            }
            List<String> ids = new ArrayList<String>();
            ids.add(childText(book, "thumbnailURL"));
            for (Element unit : children(book, "package")) {
                ids.add(childText(unit, "resourceID"));
                ids.add(childText(unit, "thumbnailURL"));
            }
            for (String named : ids) {
                if (named != null && id.equals(realResourceId(named))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The id as the app sends it: the text after the last ':' when it contains "uuid". */
    private static String realResourceId(String resourceId) {
        return resourceId.contains("uuid") ? resourceId.substring(resourceId.lastIndexOf(':') + 1) : resourceId;
    }

    private static File findFile(File folder, String id) {
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && (file.getName().equals(id) || file.getName().startsWith(id + "."))) {
                return file;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String childText(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private File bundleDir(String bundleId) {
        return new File(new File(dataDir, "bundles"), bundleId);
    }

    private static boolean isPlainName(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..");
    }

    /** Reads the whole request body (only the token form is used) and returns it as text. */
    private static String drain(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) >= 0) {
            body.write(buffer, 0, count);
        }
        return body.toString("UTF-8");
    }

    private static void sendError(HttpExchange exchange, String code, String message) throws IOException {
        String xml = "<errors><bcode>" + code + "</bcode><messages>" + escape(message) + "</messages></errors>";
        send(exchange, 200, "application/xml; charset=utf-8", xml.getBytes("UTF-8"));
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "Not Found\n".getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (isHead(exchange, status, body.length)) {
            return;
        }
        // -1 sends "Content-Length: 0"; 0 would mean chunked
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        long length = file.length();
        if (isHead(exchange, 200, length)) {
            return;
        }
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        if (length > 0) {
            InputStream in = new FileInputStream(file);
            OutputStream out = exchange.getResponseBody();
            try {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /** A HEAD request gets the headers of the GET reply, its Content-Length included, and no body. */
    private static boolean isHead(HttpExchange exchange, int status, long length) throws IOException {
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            return false;
        }
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
        exchange.sendResponseHeaders(status, -1);
        return true;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".epub")) {
            return "application/epub+zip";
        } else if (lower.endsWith(".pdf")) {
            return "application/pdf";
        } else if (lower.endsWith(".zip")) {
            return "application/zip";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".xml")) {
            return "application/xml";
        }
        return "application/octet-stream";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
