/*
 * Stand-in for the vendor framework's web server service: an embedded Jetty 9.4 serving the web
 * application ${server.dir}/webapps/ROOT (server.dir defaults to "..") at the context root, on
 * port ${http.port} (default 8080) of address ${bindaddress} (default 127.0.0.1). JSPs are compiled
 * by Jetty's Apache Jasper; the tag libraries of Struts and JSTL are found in their jars on the
 * class path. The container's FORM login checks users against ${server.dir}/conf/realm.properties
 * (a HashLoginService for the realm "VoIP", re-read when the file changes), for the user names the
 * database holds (AaaLogin).
 */
package com.adventnet.mfw.web;

import com.adventnet.client.components.table.web.TableViewConfig;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public final class WebServer
{
    /** The realm name of web.xml's login-config. */
    public static final String REALM = "VoIP";

    private static final Logger LOGGER = Logger.getLogger(WebServer.class.getName());
    private static Server server;

    private WebServer() { }

    /** Starts the web server (once); throws when the port cannot be bound or the application fails. */
    public static synchronized void start() throws Exception
    {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(System.getProperty("http.port", "8080").trim());
        String host = System.getProperty("bindaddress", "127.0.0.1").trim();
        File serverDir = new File(System.getProperty("server.dir", "..")).getCanonicalFile();
        File webapp = new File(serverDir, "webapps" + File.separator + "ROOT").getCanonicalFile();
        if (!new File(webapp, "WEB-INF" + File.separator + "web.xml").isFile()) {
            throw new IllegalStateException("No web application at " + webapp);
        }

        // the table views' configuration rows, which custom report profiles look up by name
        TableViewConfig.init();

        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setHost(host);
        connector.setPort(port);
        s.addConnector(connector);

        HashLoginService realm = new HashLoginService(REALM,
                new File(serverDir, "conf" + File.separator + "realm.properties").getPath())
        {
            @Override
            public UserIdentity login(String username, Object credentials, ServletRequest request)
            {
                // only a user the program keeps (its AaaLogin row): one deleted on the Users screen is refused
                try {
                    Criteria byName = new Criteria(new Column("AaaLogin", "NAME"), username, QueryConstants.EQUAL, true);
                    if (((Persistence) BeanUtil.lookup("Persistence")).get("AaaLogin", byName).isEmpty()) {
                        return null;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Cannot read the AaaLogin row of " + username, e);
                    return null;
                }
                return super.login(username, credentials, request);
            }
        };
        realm.setHotReload(true);
        s.addBean(realm);

        // annotation scanning finds Jasper's initializer (JSP support) in the container jars
        Configuration.ClassList classes = Configuration.ClassList.setServerDefault(s);
        classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");

        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath("/");
        ctx.setResourceBase(webapp.getPath());
        ctx.setDescriptor(new File(webapp, "WEB-INF" + File.separator + "web.xml").getPath());
        ctx.setParentLoaderPriority(true);
        ctx.setThrowUnavailableOnStartupException(true);
        ctx.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/[^/]*struts[^/]*\\.jar$|.*/[^/]*taglibs-standard[^/]*\\.jar$|.*/[^/]*jstl[^/]*\\.jar$"
                        + "|.*/apache-jsp-[^/]*\\.jar$");
        ctx.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        s.setHandler(ctx);
        try {
            s.start();
        } catch (Exception e) {
            try {
                s.stop();
            } catch (Exception ignored) {
                // the start failure is what is reported
            }
            throw e;
        }
        server = s;
        LOGGER.log(Level.INFO, "Web server started on http://{0}:{1}/ serving {2}",
                new Object[] {host, String.valueOf(connector.getLocalPort()), webapp});
    }

    /** Stops the web server if it runs. */
    public static synchronized void stop() throws Exception
    {
        if (server == null) {
            return;
        }
        try {
            server.stop();
        } finally {
            server = null;
        }
    }
}
