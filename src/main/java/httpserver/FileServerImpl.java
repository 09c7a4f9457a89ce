/*
 * Serves one request per connection. start binds the socket and runs an acceptor thread that hands
 * each accepted client to a pool of four workers. handle reads the request line and headers, maps
 * the path through resolve, and then answers with listing, sendFile or receiveFile. Every response
 * passes through writeHead, so each carries Connection: close, and the socket is closed when
 * handle returns. stop closes the socket, which ends the accept loop. The listener hears the bound
 * port after a successful start, and onServerStopped after a failed start or a stop.
 */
package httpserver;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.ServerStateListener;
import logging.Logger;
import server.FileServer;
import utils.FileUtils;

/**
 * A small HTTP/1.1 file server on all of the device's interfaces. GET of a folder answers an HTML
 * listing with an upload box, GET of a file sends the file, PUT of a path stores the request body
 * as that file. Paths never leave the root folder.
 */
public class FileServerImpl implements FileServer {
    private static final Logger LOG = Logger.getLogger(FileServerImpl.class);

    private final Context context;
    private final ServerStateListener listener;
    /**
     * serverSocket and workers are set and cleared only inside the synchronized start and stop; a
     * null serverSocket means no server is running.
     */
    private ServerSocket serverSocket = null;
    private ExecutorService workers = null;
    private File root = null;

    public FileServerImpl(Context context, ServerStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public synchronized void start(File root, int port) {
        // Any running server is shut down first, so a restart on another port frees the old socket
        // and pool; when nothing runs, stop returns at once and the listener is not told.
        stop();
        this.root = root;
        try {
            root.mkdirs();
            serverSocket = new ServerSocket();
            // Must be set before bind so a port released moments ago can be bound again.
            serverSocket.setReuseAddress(true);
            // Port 0 lets the system pick a free port; getLocalPort below reports the real one,
            // for example 43127.
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            LOG.debug("server start failed: " + e.getMessage());
            serverSocket = null;
            // A failed bind reports onServerStopped instead of a port; root stays set to the new
            // folder.
            listener.onServerStopped();
            return;
        }
        workers = Executors.newFixedThreadPool(4);
        // Local copies are handed to the acceptor, so it never reads the fields that stop later
        // sets to null.
        ServerSocket socket = serverSocket;
        ExecutorService pool = workers;
        Thread acceptor = new Thread(() -> acceptLoop(socket, pool), "file-server");
        acceptor.setDaemon(true);
        acceptor.start();
        listener.onServerStateChanged(socket.getLocalPort());
    }

    @Override
    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            // Closing the socket makes the blocked accept throw, which ends acceptLoop.
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = null;
        // shutdownNow drops queued handle tasks that have not started yet.
        workers.shutdownNow();
        workers = null;
        listener.onServerStopped();
    }

    private void acceptLoop(ServerSocket socket, ExecutorService pool) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                // At most four connections are served at once; further ones wait in the pool's
                // queue.
                pool.execute(() -> handle(client));
            } catch (Exception e) {
                // accept fails once the socket is closed by stop().
                break;
            }
        }
    }

    /**
     * Reads one byte at a time up to LF and drops every CR, so "GET / HTTP/1.1\r\n" gives "GET /
     * HTTP/1.1". Nothing is read past the line, which leaves a PUT body in the stream for
     * receiveFile.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // Null only when the stream ends before any byte; a last line without LF is still
        // returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    private void handle(Socket client) {
        try (Socket s = client) {
            // A client that stalls for 30 seconds makes a read throw, and the catch below ends the
            // request.
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            // "GET /a%20b.txt HTTP/1.1" splits into method, raw path and protocol; the protocol is
            // ignored.
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers are read up to the blank line. Names are lower-cased so "Content-Length" is
            // found under any case, and a repeated header keeps its last value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            // Checked only after the headers have been consumed.
            if (parts.length < 2) {
                send(out, 400, "text/plain", "Bad Request");
                return;
            }
            String method = parts[0];
            String rawPath = parts[1];
            // The query is dropped: "/x.txt?v=2" becomes "/x.txt".
            int q = rawPath.indexOf('?');
            if (q >= 0) {
                rawPath = rawPath.substring(0, q);
            }
            File target = resolve(URLDecoder.decode(rawPath, "UTF-8"));
            if (target == null) {
                send(out, 403, "text/plain", "Forbidden");
            } else if ("GET".equals(method)) {
                if (target.isDirectory()) {
                    send(out, 200, "text/html; charset=utf-8", listing(target));
                } else if (target.isFile()) {
                    sendFile(out, target);
                } else {
                    send(out, 404, "text/plain", "Not Found");
                }
            } else if ("PUT".equals(method)) {
                // A missing Content-Length counts as 0, which stores an empty file.
                long length = Long.parseLong(headers.getOrDefault("content-length", "0"));
                receiveFile(in, target, length);
                // Sent only after receiveFile has renamed the upload into place; any exception
                // skips it.
                send(out, 201, "text/plain", "Created");
            } else {
                send(out, 405, "text/plain", "Method Not Allowed");
            }
        } catch (Exception e) {
            // Any failure is only logged; the try-with-resources still closes the socket, maybe
            // before any response has been written.
            LOG.debug("request failed: " + e.getMessage());
        }
    }

    /**
     * Maps a request path into the root folder; a path that leads outside it gives null.
     */
    private File resolve(String path) throws IOException {
        // getCanonicalFile removes ".." and follows links. With root /sd/share, the path "/../x"
        // becomes /sd/x, which is outside the root and gives null.
        File file = new File(root, path).getCanonicalFile();
        String rootPath = root.getCanonicalPath();
        // Comparing against root plus a separator keeps /sd/share2 from passing as inside
        // /sd/share.
        if (!file.getPath().equals(rootPath) && !file.getPath().startsWith(rootPath + File.separator)) {
            return null;
        }
        return file;
    }

    private String relative(File file) throws IOException {
        // With root /sd/share, /sd/share/a/b gives "/a/b", and the root itself gives "".
        return file.getCanonicalPath().substring(root.getCanonicalPath().length()).replace(File.separatorChar, '/');
    }

    private String listing(File dir) throws IOException {
        String base = relative(dir);
        // The root's "" becomes "/".
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(dir.getName())).append("</title></head><body><h3>")
                .append(escape(base)).append("</h3><ul>");
        // The ".." link is shown only in folders below the root.
        if (!dir.getCanonicalFile().equals(root.getCanonicalFile())) {
            html.append("<li><a href=\"../\">..</a></li>");
        }
        // listFiles gives null for a folder it cannot read, which yields an empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                // URLEncoder writes a space as '+', which a browser keeps as a plus in a path, so
                // it is rewritten to %20. Folders get a trailing '/' so relative links resolve
                // inside them.
                String href = URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20") + (f.isDirectory() ? "/" : "");
                html.append("<li><a href=\"").append(href).append("\">").append(escape(f.getName()))
                        .append(f.isDirectory() ? "/" : "").append("</a>")
                        .append(f.isFile() ? " (" + FileUtils.formatSize(f.length()) + ")" : "").append("</li>");
            }
        }
        // The script PUTs each chosen file under its own name, relative to the shown folder, and
        // reloads after the last request has been answered.
        html.append("</ul><input type=\"file\" id=\"f\" multiple><button onclick=\"up()\">Upload</button>")
                .append("<script>function up(){var fs=document.getElementById('f').files;var n=0;")
                .append("for(var i=0;i<fs.length;i++){fetch(encodeURIComponent(fs[i].name),{method:'PUT',body:fs[i]})")
                .append(".then(function(){if(++n==fs.length)location.reload();});}}</script></body></html>");
        return html.toString();
    }

    private static String escape(String s) {
        // '&' is replaced first so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(OutputStream out, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        writeHead(out, code, type, data.length);
        out.write(data);
        out.flush();
    }

    private static void writeHead(OutputStream out, int code, String type, long length) throws IOException {
        // The reason phrase is "OK" for any code below 300 and "Error" for all others.
        String head = "HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(OutputStream out, File file) throws IOException {
        String type = FileUtils.getMimeType(file);
        // Content-Length is taken from the file size at this moment.
        writeHead(out, 200, type == null ? "application/octet-stream" : type, file.length());
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        out.flush();
    }

    private static void receiveFile(InputStream in, File target, long length) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The temp file sits in the target's own folder, so renameTo stays within one file system
        // and a partial upload never appears under the target name.
        File temp = File.createTempFile(".upload", ".tmp", parent);
        try (OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                // Reads no more than the bytes still due, so nothing past the declared body is
                // consumed.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n == -1) {
                    throw new IOException("upload ended early");
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        // If the rename fails, the temp file is removed and the exception keeps the 201 from being
        // sent.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("cannot store " + target.getName());
        }
    }
}
