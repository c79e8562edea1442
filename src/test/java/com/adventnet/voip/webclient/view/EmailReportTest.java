/*
 * Mails the Poor_Quality_Users view through EmailViewController and reads what arrives from an
 * SMTP sink that ReportFixture points the mail settings at. Class setup imports the fixture calls,
 * starts the work engine service and loads the view registry. Teardown closes the sink, which puts
 * the mail settings back. One test expects the view's PDF attached and checks its text. The other
 * points server.dir at a temporary home whose report banner is large, then expects a link in the
 * mail text and the linked file kept under that home.
 */
package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewRegistry;
import com.adventnet.workengine.service.WorkEngineService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** E-mailing a view (the e-mail form of a report page): the PDF attached, or linked when too big. */
public class EmailReportTest
{
    /**
     * Both tests take mail from this one queue, so a message one test leaves unread would be the
     * next one the other test reads.
     */
    private static ReportFixture.SmtpSink sink;

    @BeforeClass
    public static void start() throws Exception
    {
        ReportFixture.importCalls();
        WorkEngineService.startService();
        // From here until stop closes it, the default mail server is this machine's sink port.
        sink = new ReportFixture.SmtpSink();
        // the view registry is read from the server's home, before a test moves it
        ViewRegistry.getDefinition("Poor_Quality_Users");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        sink.close();
    }

    private static HttpReqWrapper send(String contextPath, String title) throws Exception
    {
        String[] day = ReportFixture.today();
        // The subject is Quality followed by the title: the first test gives Quality Quality. The
        // title Big also starts the linked PDF's name that the second test looks for.
        HttpReqWrapper req = ReportFixture.requestAt(contextPath, "VIEWNAME", "Poor_Quality_Users", "TITLE", title,
                "FROM_ADDRESS", "monitor@example.org", "TO_ADDRESS", "ops@example.org", "CC_ADDRESS", "",
                "SUBJECT", "Quality " + title, "MESSAGE", "The report: ", "starttime", day[0], "endtime", day[1], "limit", "10");
        new EmailViewController().processEvent(ViewContext.getViewContext("EmailView", req), req, null, "email");
        return req;
    }

    @Test
    public void mailCarriesThePdfOfTheView() throws Exception
    {
        HttpReqWrapper req = send("/", "Quality");
        assertEquals(Boolean.TRUE, req.getAttribute(WebClientUtil.STATUS_SUCCESS));
        // Waits up to 30 seconds; null means nothing arrived in that time.
        MimeMessage m = sink.next(30);
        assertNotNull("no mail arrived", m);
        assertEquals("Quality Quality", m.getSubject());
        byte[] pdf = null;
        // Only a part whose file name ends in .pdf counts; the mail's text part has a null key.
        for (Map.Entry<String, byte[]> e : ReportFixture.parts(m).entrySet()) {
            if (e.getKey() != null && e.getKey().endsWith(".pdf")) {
                pdf = e.getValue();
            }
        }
        assertNotNull("no PDF attached", pdf);
        String text = ReportFixture.pdfText(pdf);
        // The PDF text must hold the report's title and 6003, one of the fixture's phones.
        assertTrue(text, text.contains("Poor Quality Users Report") && text.contains("6003"));
    }

    @Test
    public void pdfOverOneMegabyteIsLinkedNotAttached() throws Exception
    {
        // a banner of noise makes every PDF larger than the 1 MB limit
        File home = Files.createTempDirectory("bighome").toFile();
        File banner = new File(home, "webapps/ROOT/common/images/reports_header.gif");
        banner.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(1400, 1000, BufferedImage.TYPE_BYTE_INDEXED);
        // Seed 1 gives the same noise on every run.
        Random rnd = new Random(1);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rnd.nextInt(0xffffff));
            }
        }
        ImageIO.write(img, "gif", banner);
        // the request's web application lies in the server's home, which moves there for the test
        WebClientUtil.setServletContext("/bighome", (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, args) -> method.getName().equals("getRealPath")
                        ? new File(System.getProperty("server.dir"), "webapps/ROOT" + args[0]).getPath() : null));
        String dir = System.getProperty("server.dir");
        System.setProperty("server.dir", home.getPath());
        try {
            send("/bighome", "Big");
        } finally {
            // Restored in finally so the tests after this one see the original home even if send
            // throws.
            System.setProperty("server.dir", dir);
        }
        MimeMessage m = sink.next(30);
        assertNotNull("no mail arrived", m);
        Map<String, byte[]> parts = ReportFixture.parts(m);
        String text = "";
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
            // No part may carry a PDF file name; every part's bytes are joined as text so the link
            // can be searched for.
            assertFalse("attached: " + e.getKey(), e.getKey() != null && e.getKey().endsWith(".pdf"));
            text += new String(e.getValue(), StandardCharsets.UTF_8);
        }
        // Group 1 is the file name after /reports/, starting with Big_ and ending in .pdf; it
        // locates the stored file.
        Matcher link = Pattern.compile("http://\\S+:\\S*/reports/(Big_\\S+\\.pdf)").matcher(text);
        assertTrue(text, link.find());
        File kept = new File(home, "webapps/ROOT/reports/" + link.group(1));
        // The linked file must exist in the temporary home and be larger than 1024 × 1024 =
        // 1048576 bytes.
        assertTrue("the linked file is kept", kept.length() > 1024L * 1024L);
    }
}
