/*
 * Stand-in for the host's start (mvn exec:java runs it): sets the server home and lays the plug-in's
 * conf/ and nginx/ trees into it, opens the database, fills the Jersey controller registry from the plug-in's
 * registration file (jersey.<provider> = Class.method), serves the plug-in's WEB-INF/web.xml with Jetty
 * behind the sign-in stand-in (plus the host's view page servlet when present), then starts the
 * schedulers and queues. When the web server folder holds the plug-in's proxy template, it calls the
 * plug-in's start hook (hook.start = Class.method, on a new instance) once the port is known (set
 * back into host.port). Settings: server.home, host.db.url, host.port (0 takes a free port).
 */
package com.me.devicemanagement.onpremise.start;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public final class StandInServer {
    private static final Logger LOGGER = Logger.getLogger(StandInServer.class.getName());
    private static final String CONF = "conf/EndpointIntelligence";
    private static final String NGINX_TEMPLATE = "conf/ei-nginx-proxy.conf.template";
    private static final String VIEW_PAGE_SERVLET = "com.adventnet.client.view.web.ViewPageServlet";

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start();
        LOGGER.log(Level.INFO, "Serving http://localhost:{0}/intelligence/api/", String.valueOf(port(server)));
        server.join();
    }

    /** Starts the host with the plug-in and returns the running Jetty server. */
    @SuppressWarnings("unchecked")
    public static Server start() throws Exception {
        Path home = Paths.get(System.getProperty("server.home", "target/server-home")).toAbsolutePath();
        System.setProperty("server.home", home.toString());
        layConf(home, CONF);
        layConf(home, "nginx");
        RelationalAPI.initialize(System.getProperty("host.db.url", "jdbc:h2:file:" + home.resolve("db/host")));
        for (Map.Entry<String, String> e : HostRegistry.entries("jersey.").entrySet()) {
            String builder = e.getValue().trim();
            int dot = builder.lastIndexOf('.');
            Object set = Class.forName(builder.substring(0, dot)).getMethod(builder.substring(dot + 1)).invoke(null);
            JerseyControllerLoader.getInstance().addControllers(e.getKey(), (Set<Class<?>>) set);
        }
        Server server = new Server(Integer.getInteger("host.port", 8080));
        WebAppContext web = new WebAppContext();
        web.setContextPath("/");
        web.setDefaultsDescriptor(null);
        web.setParentLoaderPriority(true);
        String descriptor = StandInServer.class.getResource("/WEB-INF/web.xml").toString();
        web.setResourceBase(descriptor.substring(0, descriptor.length() - "WEB-INF/web.xml".length()));
        web.addFilter(StandInSignInFilter.class, "/intelligence/*", EnumSet.of(DispatcherType.REQUEST));
        try {
            web.addServlet(Class.forName(VIEW_PAGE_SERVLET).asSubclass(Servlet.class), "/intelligence/viewPage");
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.INFO, "No view page servlet: {0}", VIEW_PAGE_SERVLET);
        }
        server.setHandler(web);
        server.start();
        System.setProperty("host.port", String.valueOf(port(server)));
        String hook = HostRegistry.get("hook.start");
        if (hook != null && Files.exists(home.resolve(WebServerUtil.getWebServerSettings().getProperty("webserver.name")).resolve(NGINX_TEMPLATE))) {
            int dot = hook.trim().lastIndexOf('.');
            Object target = HostRegistry.newInstance(hook.trim().substring(0, dot));
            target.getClass().getMethod(hook.trim().substring(dot + 1)).invoke(target);
        }
        SchedulerAPI.getInstance().startSchedulers();
        DCQueueHandler.startQueues();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Copies each file of the plug-in's tree dir on the classpath into the server home when absent there. */
    private static void layConf(Path home, String dir) throws Exception {
        URL url = StandInServer.class.getClassLoader().getResource(dir);
        if (url == null) {
            return;
        }
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.getFileSystem(uri);
            } catch (FileSystemNotFoundException e) {
                FileSystems.newFileSystem(uri, Map.of());
            }
        }
        Path from = Paths.get(uri);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path to = home.resolve(dir).resolve(from.relativize(file).toString());
                if (Files.notExists(to)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(file, to);
                }
            }
        }
    }
}
