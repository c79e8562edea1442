package com.adventnet.voip.server.cdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.voip.server.cdr.log.CDRLogService;
import com.adventnet.voip.server.cdr.syslog.CDRSyslogService;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.admin.CDRActionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * What the CDR tests share: the start of the two CDR services as QoSMonitor.main does it, the
 * admin's posts to CDRActionHandler (form fields, or a multipart form with an uploaded file), and
 * reads of the rows the imports write.
 */
final class CDRTestSupport
{
    /** A tag that keeps this run's call identifiers apart from those of earlier runs. */
    static final long RUN = System.currentTimeMillis() % 1000000L;

    private static boolean started;

    private CDRTestSupport() { }

    static synchronized void startServices() throws Exception
    {
        if (!started) {
            VoIPCommonUtil.serverStarttimeMillis = System.currentTimeMillis();
            new CDRLogService().start();
            new CDRSyslogService().start();
            started = true;
        }
    }

    /**
     * Posts to the CDR action as the screen does and returns its status message; the post must
     * succeed. Fields with a REQUEST_TYPE go as request parameters; others are an import form
     * (REQUEST_TYPE=LOCAL_CDR_IMPORT), sent as multipart/form-data with the file if one is given.
     */
    static String post(Map<String, String> fields, String fileName, String fileContent) throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        byte[] body = null;
        String contentType = "application/x-www-form-urlencoded";
        if (fields.containsKey("REQUEST_TYPE")) {
            params.putAll(fields);
        } else {
            params.put("REQUEST_TYPE", "LOCAL_CDR_IMPORT");
            String boundary = "----cdrtest" + RUN;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> f : fields.entrySet()) {
                sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(f.getKey()).append("\"\r\n\r\n").append(f.getValue()).append("\r\n");
            }
            if (fileName != null) {
                sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"cdrFile\"; filename=\"")
                        .append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(fileContent).append("\r\n");
            }
            sb.append("--").append(boundary).append("--\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            body = out.toByteArray();
            contentType = "multipart/form-data; boundary=" + boundary;
        }
        HttpServletRequest request = request(params, body, contentType);
        new CDRActionHandler().execute(null, null, request, null);
        String message = (String) request.getAttribute(WebClientUtil.STATUS_MESSAGE);
        assertEquals(message, Boolean.TRUE, request.getAttribute(WebClientUtil.STATUS_SUCCESS));
        return message;
    }

    static Map<String, String> form(String... keysAndValues)
    {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static HttpServletRequest request(final Map<String, String> params, final byte[] body, final String contentType)
    {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(CDRTestSupport.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return params.get(args[0]);
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "removeAttribute": attributes.remove(args[0]); return null;
                        case "getContentType": return contentType;
                        case "getContentLength": return body == null ? 0 : body.length;
                        case "getContentLengthLong": return body == null ? 0L : (long) body.length;
                        case "getInputStream": return inputStream(body == null ? new byte[0] : body);
                        case "getMethod": return "POST";
                        case "getRemoteHost":
                        case "getRemoteAddr": return "127.0.0.1";
                        case "getLocale": return Locale.US;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default:
                            Class<?> t = method.getReturnType();
                            return t == boolean.class ? (Object) Boolean.FALSE : t == int.class ? (Object) 0
                                    : t == long.class ? (Object) 0L : null;
                    }
                });
    }

    private static ServletInputStream inputStream(byte[] body)
    {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream()
        {
            public int read() { return in.read(); }
            public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
    }

    /** The rows of a query as lists of column values. */
    static List<List<Object>> rows(String sql, Object... params) throws Exception
    {
        List<List<Object>> result = new ArrayList<List<Object>>();
        try (Connection c = VoIPCommonUtil.RELATIONALAPI.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    List<Object> row = new ArrayList<Object>();
                    for (int i = 1; i <= n; i++) {
                        row.add(rs.getObject(i));
                    }
                    result.add(row);
                }
            }
        } catch (java.sql.SQLSyntaxErrorException e) {
            // the day's table does not exist yet
        }
        return result;
    }

    /**
     * Rows of the calls of a day whose column (of CallDetails d) has the value: the call's status
     * and times, then each party's URL, name, address, initiator flag and CALLPARTID (initiator first).
     */
    static List<List<Object>> callRows(String day, String column, Object value) throws Exception
    {
        return rows("select d.CALLSTATUS, d.CALLINITTIME, d.CALLSTARTTIME, d.CALLENDTIME, p.URL, p.NAME, p.IPADDRESS, i.ISINITIATOR, i.CALLPARTID"
                + " from CallDetails_" + day + " d join CallPartInfo_" + day + " i on i.CALLID = d.CALLID"
                + " join Participant_" + day + " p on p.PARTICIPANTID = i.PARTICIPANTID"
                + " where d." + column + " = ? order by d.CALLID, i.ISINITIATOR desc", value);
    }

    /** The column's values in the rows of a table (the monitored phones, the imports). */
    static List<Object> column(String column, String table) throws Exception
    {
        List<Object> values = new ArrayList<Object>();
        for (List<Object> row : rows("select " + column + " from " + table)) {
            values.add(row.get(0));
        }
        return values;
    }

    /**
     * The phones monitored since a test class began give their licence places back, as the
     * monitored-phones screen's delete does.
     */
    static void freePhonesAddedSince(List<Object> before) throws Exception
    {
        List<Object> added = column("URL", "Sieve");
        added.removeAll(before);
        CDRProcessor.getInstance();
        CallHandler.unsieve(added);
    }

    static void await(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(250);
        }
    }
}
