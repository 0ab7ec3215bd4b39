package com.solrirel.etextbooks2.proxy.webserver;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrirel.etextbooks2.StreamProvider;
import com.solrirel.etextbooks2.util.Extensions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP/1.1 server on 127.0.0.1 and a free port that serves the entries of one book. URLs the
 * handler accepts (pages, scripts, styles, images) are answered with what it writes; everything
 * else, such as the audio and video MediaPlayer and VideoView load, is streamed from the book
 * with its size, and a single byte range when one is asked for. Every connection answers one
 * request and is closed.
 */
public class ZipWebServer {

    private static final String LOG_TAG = ZipWebServer.class.getSimpleName();
    private static final String HOST = "127.0.0.1";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final StreamProvider book;
    private final WebServerHandler handler;
    /**
     * The app's files folder. Nothing the server answers is read from it: every request is for an
     * entry of the book.
     */
    private final String internalPath;
    private ServerSocket serverSocket;
    private volatile String rootUrl;

    private final UrlProcessor urlProcessor = new UrlProcessor() {

        @Override
        public boolean isInternalLink(String url) {
            return url != null && rootUrl != null && url.startsWith(rootUrl);
        }

        @Override
        public boolean isExternalLink(String url) {
            return url != null && !isInternalLink(url) && (url.startsWith("http://") || url.startsWith("https://"));
        }

        /**
         * "OEBPS/ch1.xhtml" becomes "http://127.0.0.1:<port>/OEBPS/ch1.xhtml"; one leading slash
         * is dropped first.
         */
        @Override
        public String wrap(String url) {
            return rootUrl + (url.startsWith("/") ? url.substring(1) : url);
        }
    };

    public ZipWebServer(StreamProvider book, WebServerHandler handler, String internalPath) {
        this.book = book;
        this.handler = handler;
        this.internalPath = internalPath;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        rootUrl = "http://" + HOST + ":" + serverSocket.getLocalPort() + "/";
        final ServerSocket listening = serverSocket;
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, LOG_TAG + " request");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // accept fails once stop() has closed the socket, which ends the loop.
                        if (!listening.isClosed()) {
                            Log.e(LOG_TAG, "Accept failed", e);
                        }
                    }
                }
            }
        }, LOG_TAG);
        listener.setDaemon(true);
        listener.start();
        Log.d(LOG_TAG, "Serving on " + rootUrl);
    }

    public void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Close failed", e);
            }
        }
    }

    public UrlProcessor getUrlProcessor() {
        return urlProcessor;
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            String range = null;
            String header;
            while ((header = reader.readLine()) != null && header.length() > 0) {
                int colon = header.indexOf(':');
                if (colon > 0 && "range".equalsIgnoreCase(header.substring(0, colon).trim())) {
                    range = header.substring(colon + 1).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) {
                writeHead(out, "400 Bad Request", null, 0, null);
            } else if (!"GET".equals(parts[0]) && !"HEAD".equals(parts[0])) {
                writeHead(out, "405 Method Not Allowed", null, 0, null);
            } else {
                respond(out, cutQuery(parts[1]), range, "HEAD".equals(parts[0]));
            }
            out.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Request failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Close failed", e);
            }
        }
    }

    private void respond(OutputStream out, String target, String range, boolean headOnly) throws IOException {
        // "/OEBPS/audio/a%20b.mp3" is asked for as "/OEBPS/audio/a b.mp3"; the entry drops the
        // leading slash.
        String url = Extensions.decode(target);
        String entry = url.startsWith("/") ? url.substring(1) : url;
        String type = getMimeType(target);
        if (handler.accept(url)) {
            // The handler writes the body only, so it is collected first for Content-Length; it
            // writes nothing for a missing entry.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            handler.handle(url, body);
            if (body.size() == 0 && !exists(entry)) {
                writeNotFound(out);
            } else {
                writeHead(out, "200 OK", type, body.size(), null);
                if (!headOnly) {
                    body.writeTo(out);
                }
            }
            return;
        }
        InputStream in = entry.length() == 0 ? null : book.getStream(entry);
        if (in == null) {
            writeNotFound(out);
            return;
        }
        try {
            long size = book.getSize(entry);
            long start = 0;
            long end = size - 1;
            Matcher matcher = range == null || size < 0 ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches() && (matcher.group(1).length() > 0 || matcher.group(2).length() > 0)) {
                if (matcher.group(1).length() == 0) {
                    // "bytes=-500" asks for the last 500 bytes.
                    start = Math.max(0, size - Long.parseLong(matcher.group(2)));
                } else {
                    start = Long.parseLong(matcher.group(1));
                    if (matcher.group(2).length() > 0) {
                        end = Math.min(end, Long.parseLong(matcher.group(2)));
                    }
                }
                if (start >= size || start > end) {
                    writeHead(out, "416 Range Not Satisfiable", null, 0, "Content-Range: bytes */" + size);
                    return;
                }
                writeHead(out, "206 Partial Content", type, end - start + 1,
                        "Content-Range: bytes " + start + "-" + end + "/" + size);
                if (!headOnly) {
                    skipFully(in, start);
                    copy(in, out, end - start + 1);
                }
            } else {
                writeHead(out, "200 OK", type, size, "Accept-Ranges: bytes");
                if (!headOnly) {
                    Extensions.copy(in, out);
                }
            }
        } finally {
            in.close();
        }
    }

    private boolean exists(String entry) throws IOException {
        InputStream in = entry.length() == 0 ? null : book.getStream(entry);
        if (in == null) {
            return false;
        }
        in.close();
        return true;
    }

    private void writeNotFound(OutputStream out) throws IOException {
        byte[] body = "Not Found".getBytes("ISO-8859-1");
        writeHead(out, "404 Not Found", "text/plain", body.length, null);
        out.write(body);
    }

    /**
     * A negative length (size not known) sends no Content-Length; the closed connection ends the
     * body.
     */
    private void writeHead(OutputStream out, String status, String type, long length, String extraHeader) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        if (extraHeader != null) {
            head.append(extraHeader).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
    }

    private static String cutQuery(String target) {
        int end = target.indexOf('?');
        return end < 0 ? target : target.substring(0, end);
    }

    private static String getMimeType(String url) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        return type == null ? "application/octet-stream" : type;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[Extensions.BUFFER_SIZE];
        while (count > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            count -= read;
        }
    }
}
