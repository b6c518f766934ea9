package dcv.sm.utils;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

public final class JettyUtils {

    private JettyUtils() {
        // NOOP
    }

    /**
     * @param applicationClassName the javax.ws.rs Application that RESTEasy serves
     * @return the handler that serves the application at the root of the connector
     */
    public static ServletContextHandler getRESTEasyHandler(final String applicationClassName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(applicationClassName), "applicationClassName is blank.");

        final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/");
        final ServletHolder holder = handler.addServlet(HttpServletDispatcher.class, "/*");
        holder.setInitParameter("javax.ws.rs.Application", applicationClassName);
        return handler;
    }
}
