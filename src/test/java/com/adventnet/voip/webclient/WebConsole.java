package com.adventnet.voip.webclient;

import com.adventnet.mfw.web.WebServer;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web console as the start brings it up (WebServer: Jetty with the Struts application of
 * webapps/ROOT), on a port of this machine, with a server directory of its own: the application,
 * a realm with a third administrator "ops" (for the refusal to delete oneself) and licenses/. A
 * Browser drives it with a cookie jar, as a user's browser would.
 */
public final class WebConsole
{
    static final int PORT = 25080;
    static final String BASE = "http://127.0.0.1:" + PORT;
    static File serverDir;
    private static String oldDir, oldPort;

    private WebConsole() { }

    public static void start() throws Exception
    {
        File home = new File(System.getProperty("server.home", ".")).getCanonicalFile();
        serverDir = Files.createTempDirectory("webconsole").toFile();
        Files.createSymbolicLink(new File(serverDir, "webapps").toPath(), new File(home, "webapps").toPath());
        new File(serverDir, "conf").mkdir();
        new File(serverDir, "licenses").mkdir();
        try (FileWriter w = new FileWriter(new File(serverDir, "conf/realm.properties"))) {
            w.write("admin: admin,Administrator\nguest: guest,Guest\nops: ops,Administrator\n");
        }
        oldDir = System.setProperty("server.dir", serverDir.getPath());
        oldPort = System.setProperty("http.port", String.valueOf(PORT));
        // as the start does
        Logger.getLogger("com.adventnet.voip").setLevel(Level.INFO);
        WebServer.start();
    }

    public static void stop() throws Exception
    {
        WebServer.stop();
        // deepest first; the link to the application is removed, not followed
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(serverDir.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        restore("server.dir", oldDir);
        restore("http.port", oldPort);
    }

    private static void restore(String name, String value)
    {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    /** The rows of a query on the server's database. */
    static List<List<Object>> rows(String sql) throws Exception
    {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try (Connection conn = VoIPCommonUtil.RELATIONALAPI.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static Object value(String sql) throws Exception
    {
        List<List<Object>> rows = rows(sql);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    public static final class Browser
    {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        int status;
        String page;
        public String contentType;

        /** Logs in through the login form and the container's form login; returns the page shown. */
        public String login(String user, String password, String... extra) throws Exception
        {
            get("/Home.do");
            String[] fields = new String[4 + extra.length];
            fields[0] = "userName";
            fields[1] = user;
            fields[2] = "password";
            fields[3] = password;
            System.arraycopy(extra, 0, fields, 4, extra.length);
            post("/Login.do", fields);
            if (!page.contains("j_security_check")) {
                return page;
            }
            return post("/j_security_check", "j_username", field("j_username"), "j_password", field("j_password"));
        }

        public String get(String path) throws Exception
        {
            return send(HttpRequest.newBuilder(URI.create(BASE + path)).GET());
        }

        String post(String path, String... nameValues) throws Exception
        {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < nameValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
            }
            return send(HttpRequest.newBuilder(URI.create(BASE + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        }

        /** Posts a multipart form: a text field, then a file. */
        String upload(String path, String field, String value, String fileField, String fileName, String content)
                throws Exception
        {
            String b = "----formboundary7MA4YWxk";
            String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value + "\r\n"
                    + "--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: text/xml\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
            return send(HttpRequest.newBuilder(URI.create(BASE + path))
                    .header("Content-Type", "multipart/form-data; boundary=" + b)
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        private String send(HttpRequest.Builder request) throws Exception
        {
            HttpResponse<String> r = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            status = r.statusCode();
            page = r.body();
            contentType = r.headers().firstValue("Content-Type").orElse(null);
            return page;
        }

        /** The reply to a GET as it came (a PDF). */
        public byte[] download(String path) throws Exception
        {
            HttpResponse<byte[]> r = client.send(HttpRequest.newBuilder(URI.create(BASE + path)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            status = r.statusCode();
            return r.body();
        }

        /** The status message of the page shown, or null. */
        String status()
        {
            Matcher m = Pattern.compile("id=\"statusMessage\">([^<]*)<").matcher(page);
            return m.find() ? m.group(1) : null;
        }

        /** The value of the page's input with this name. */
        String field(String name)
        {
            Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^>]*value=\"([^\"]*)\"").matcher(page);
            return m.find() ? m.group(1) : null;
        }

        /** The value of the checked radio button or selected option of this name. */
        String chosen(String name)
        {
            Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\" checked").matcher(page);
            if (m.find()) {
                return m.group(1);
            }
            int at = page.indexOf("name=\"" + name + "\"");
            m = Pattern.compile("<option value=\"([^\"]*)\" ?selected").matcher(page.substring(Math.max(at, 0)));
            return m.find() ? m.group(1) : null;
        }
    }
}
