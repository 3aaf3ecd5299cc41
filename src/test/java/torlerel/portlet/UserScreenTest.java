/*
 * Runs the shipped webapp configuration and checks which logon user and roles reach the user page,
 * with and without a remote user from the portal. It also checks that UserPortlet gives the same
 * answers when called directly.
 */
package torlerel.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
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
 * Runs the shipped user screen (src/main/webapp) and UserPortlet.
 */
public class UserScreenTest {
    private final MVCPortlet portlet = new MVCPortlet();

    @Before
    public void start() throws Exception {
        // Resource paths resolve as files under src/main/webapp, so the configuration comes from
        // its WEB-INF directory.
        MockPortletConfig config = new MockPortletConfig(new MockPortletContext(
                "src/main/webapp", new FileSystemResourceLoader()));
        config.addInitParameter("mvcportlet-config", "/WEB-INF/corewa.xml");
        portlet.init(config);
    }

    /** Presses the user screen's button and renders what follows. */
    private MockRenderRequest showUser(String remoteUser) throws Exception {
        // Each call uses a fresh session, so no state carries over between calls.
        MockPortletSession session = new MockPortletSession();
        MockActionRequest action = new MockActionRequest();
        action.setSession(session);
        action.setParameter("screenId", "user");
        action.setParameter("eventId", "show");
        action.setRemoteUser(remoteUser);
        portlet.processAction(action, new MockActionResponse());
        MockRenderRequest request = new MockRenderRequest();
        request.setSession(session);
        MockRenderResponse response = new MockRenderResponse();
        portlet.doView(request, response);
        // Every case is expected to land on the user page.
        assertEquals("/jsp/user.jsp", response.getIncludedUrl());
        return request;
    }

    @Test
    public void showsThePortalsRemoteUser() throws Exception {
        assertEquals("pluto", showUser("pluto").getAttribute("logonUser"));
    }

    @Test
    public void withoutRemoteUserShowsTheDevPropertiesUser() throws Exception {
        MockRenderRequest request = showUser(null);
        assertEquals("developer", request.getAttribute("logonUser"));
        // The fallback user is expected to come with both roles, in this order.
        assertEquals(Arrays.asList("admin", "user"), request.getAttribute("roles"));
    }

    @Test
    public void userPortletGivesTheSameUser() {
        UserPortlet userPortlet = new UserPortlet();
        // With no remote user, the fallback user and its first role are expected.
        assertEquals("developer", userPortlet.getLogonUser(new MockRenderRequest()));
        assertEquals("admin", userPortlet.getUserFirstRole());
        MockRenderRequest request = new MockRenderRequest();
        request.setRemoteUser("pluto");
        // getUserFirstRole takes no request, yet it answers differently after this call. So
        // UserPortlet keeps state from the last getLogonUser call, and calling them in this order
        // matters.
        assertEquals("pluto", userPortlet.getLogonUser(request));
        // A user supplied by the portal is expected to have no first role here.
        assertNull(userPortlet.getUserFirstRole());
    }
}
