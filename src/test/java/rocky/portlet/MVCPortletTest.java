/*
 * Checks that an action in one portlet session does not change what another session is shown,
 * using Spring's portlet mocks. One portlet instance serves both sessions, so the test fails if
 * the last action's result is held anywhere other than the acting session.
 */
package rocky.portlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * Runs the older MVCPortlet on the test config of torlerel.portlet.MVCPortletTest.
 */
public class MVCPortletTest {

    private static String view(MVCPortlet portlet, MockPortletSession session)
            throws Exception {
        MockRenderRequest request = new MockRenderRequest();
        request.setSession(session);
        MockRenderResponse response = new MockRenderResponse();
        portlet.doView(request, response);
        // The path the portlet passed to include, or null if it included nothing.
        return response.getIncludedUrl();
    }

    @Test
    public void eachUserSeesOnlyItsOwnActions() throws Exception {
        // The mock context resolves resource paths as files under src/test/resources, which is
        // where /corewa-test.xml is found.
        MockPortletContext context = new MockPortletContext("src/test/resources",
                new FileSystemResourceLoader());
        MockPortletConfig config = new MockPortletConfig(context);
        config.addInitParameter("mvcportlet-config", "/corewa-test.xml");
        MVCPortlet portlet = new MVCPortlet();
        portlet.init(config);

        MockPortletSession user = new MockPortletSession(context);
        MockActionRequest request = new MockActionRequest();
        request.setSession(user);
        request.setParameter("screenId", "main");
        request.setParameter("eventId", "save");
        portlet.processAction(request, new MockActionResponse());
        // A fresh session with no action behind it is expected to get the main page, while the
        // acting user still gets the saved page.
        assertEquals("/jsp/main.jsp", view(portlet, new MockPortletSession(context)));
        assertEquals("/jsp/saved.jsp", view(portlet, user));
    }
}
