/*
 * Drives one MVCPortlet through processAction and then doView, as a portal would, and checks which
 * page is included and which attributes reach the render request and the session. Actions and the
 * no-argument view share one session field, so whatever an action leaves there is what the next
 * view sees. JUnit creates a new instance for each test, so every test starts with a fresh
 * portlet, context and session. TestControl writes each method's name under "called", which lets
 * the tests tell which controller method ran.
 */
package torlerel.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.fileupload.FileItem;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

import torlerel.corewa.BaseInForm;
import torlerel.corewa.BaseOutForm;
import torlerel.corewa.validate.config.ValidationConf;
import torlerel.portlet.control.BaseControl;

/**
 * Runs MVCPortlet on corewa-test.xml, with spring-test's mock objects playing the portal.
 */
public class MVCPortletTest {
    private final MockPortletContext context = new MockPortletContext();
    private final MockPortletSession session = new MockPortletSession(context);
    private final MVCPortlet portlet = new MVCPortlet();
    /**
     * Set by each view call, so tests can read the attributes of the last render request.
     */
    private MockRenderRequest rendered;

    @Before
    public void start() throws Exception {
        MockPortletConfig config = new MockPortletConfig(context);
        config.addInitParameter("mvcportlet-config", "/corewa-test.xml");
        // The first test expects this value back as the render attribute contextPath.
        config.addInitParameter("contextPath", "/ctx");
        portlet.init(config);
    }

    /** Renders the portlet and returns the included page; the request stays in rendered. */
    private String view() throws Exception {
        return view(session);
    }

    private String view(PortletSession userSession) throws Exception {
        rendered = new MockRenderRequest();
        // The session passed here decides which user's state the view sees.
        rendered.setSession(userSession);
        MockRenderResponse response = new MockRenderResponse();
        portlet.doView(rendered, response);
        return response.getIncludedUrl();
    }

    private void action(MockActionRequest request) throws Exception {
        // Always the shared session, so a later view() sees this action's results.
        request.setSession(session);
        portlet.processAction(request, new MockActionResponse());
    }

    /** Sends screenId, eventId and then name, value pairs. */
    private void action(String screenId, String eventId, String... params)
            throws Exception {
        MockActionRequest request = new MockActionRequest();
        request.setParameter("screenId", screenId);
        request.setParameter("eventId", eventId);
        // Arguments come in name, value pairs: ("name", "Ann", "age", "7") sets name and age. An
        // odd count fails with ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        action(request);
    }

    @Test
    public void firstViewRunsInitAndIncludesTheViewScreen() throws Exception {
        // With no action yet, the test expects the view screen's page and the render-side init.
        assertEquals("/jsp/main.jsp", view());
        assertEquals("init render", rendered.getAttribute("called"));
        assertEquals("/ctx", rendered.getAttribute("contextPath"));
        // TestControl.init put visits in the session map, so session-map entries are expected in
        // the session's application scope.
        assertEquals("1", session.getAttribute("visits",
                PortletSession.APPLICATION_SCOPE));
    }

    @Test
    public void actionCallsProcIdAndBindsTheFormBean() throws Exception {
        // save binds name and age through getData, and sets nextResult to null because no next
        // parameter is sent.
        action("main", "save", "name", "Ann", "age", "7");
        assertEquals("/jsp/saved.jsp", view());
        assertEquals("save", rendered.getAttribute("called"));
        TestForm item = (TestForm) session.getAttribute("item");
        assertEquals("Ann", item.getName());
        // The string "7" is expected to arrive converted to the int 7.
        assertEquals(7, item.getAge());
    }

    @Test
    public void eachUserSeesOnlyItsOwnActions() throws Exception {
        action("main", "save", "name", "Ann");
        MockPortletSession otherUser = new MockPortletSession(context);
        // A second session on the same portlet is expected to see only first-view state: the main
        // page, the render-side init and no item.
        assertEquals("/jsp/main.jsp", view(otherUser));
        assertEquals("init render", rendered.getAttribute("called"));
        assertNull(otherUser.getAttribute("item"));
        // The acting session still gets its own result after the other user's view.
        assertEquals("/jsp/saved.jsp", view());
    }

    @Test
    public void formBeanWithoutResultFormStillShowsTheNextScreen() throws Exception {
        // TestControl.empty returns null instead of an out form; the event's page is still
        // expected.
        action("main", "empty");
        assertEquals("/jsp/empty.jsp", view());
    }

    @Test
    public void aFailingViewIsReportedToThePortal() throws Exception {
        // Only the view is expected to fail here; the action call must return normally.
        action("main", "bad");
        try {
            view();
            fail("The view must fail");
        } catch (PortletException expected) {
            // The cause's exact class is compared, so a subclass of IllegalArgumentException would
            // not pass.
            assertEquals(IllegalArgumentException.class, expected.getCause().getClass());
        }
    }

    @Test
    public void aFailingControllerIsNotCalledAgain() throws Exception {
        MockActionRequest request = new MockActionRequest();
        request.setParameter("screenId", "main");
        request.setParameter("eventId", "fail");
        // Built here rather than through the string helper, so the request object stays reachable
        // for the check below.
        action(request);
        // fail has a two-argument overload that would set called. Its absence shows that only the
        // throwing four-argument method ran, and the test passes only if the action returned
        // without the IllegalStateException escaping.
        assertNull(request.getAttribute("called"));
    }

    @Test
    public void nextResultPicksTheEventsResult() throws Exception {
        // save copies next into nextResult, so the event's result named again is expected to pick
        // the page.
        action("main", "save", "next", "again");
        assertEquals("/jsp/again.jsp", view());
    }

    @Test
    public void unknownEventCallsInitAndShowsTheInputPage() throws Exception {
        // The action-side init is expected to run, and the entry it put in the request map is
        // expected on the later render request.
        action("main", "nosuch");
        assertEquals("/jsp/main.jsp", view());
        assertEquals("init action", rendered.getAttribute("called"));
    }

    @Test
    public void redirectEventCallsNoController() throws Exception {
        action("main", "back");
        // The event's page is expected with no controller method run, hence no called attribute.
        assertEquals("/jsp/back.jsp", view());
        assertNull(rendered.getAttribute("called"));
    }

    @Test
    public void validateFileReachesTheController() throws Exception {
        // check receives the ValidationConf as its third argument; the rules for the field name
        // are expected to include required set to true.
        action("checked", "check");
        assertEquals("/jsp/checked.jsp", view());
        assertEquals("true", ((Map<?, ?>) rendered.getAttribute("rules"))
                .get("required"));
    }

    @Test
    public void twoArgumentControllerInFormIsWrapped() throws Exception {
        // A method with two arguments that returns only an input form, like oldStyle, is expected
        // to have that form wrapped, so the form holding Bob reaches the render request under
        // item.
        action("main", "old", "name", "Bob");
        assertEquals("/jsp/old.jsp", view());
        assertEquals("Bob", ((TestForm) rendered.getAttribute("item")).getName());
    }

    @Test
    public void multipartFieldsAreStringsAndFilesAreFileItems() throws Exception {
        // Boundary XYZ, with two plain fields and one file part. The CRLF before the closing
        // --XYZ-- belongs to the delimiter, so the file content is exactly hello.
        String body = "--XYZ\r\nContent-Disposition: form-data; name=\"screenId\"\r\n\r\nmain\r\n"
                + "--XYZ\r\nContent-Disposition: form-data; name=\"eventId\"\r\n\r\nsave\r\n"
                + "--XYZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--XYZ--\r\n";
        MockActionRequest request = new MockActionRequest();
        request.setMethod("POST");
        request.setContentType("multipart/form-data; boundary=XYZ");
        // ISO 8859-1 turns each character into one byte, so the body bytes match the text.
        request.setContent(body.getBytes(StandardCharsets.ISO_8859_1));
        action(request);
        assertEquals("/jsp/saved.jsp", view());
        TestForm item = (TestForm) session.getAttribute("item");
        // The plain fields are expected as strings that choose the screen and event, and the file
        // part as a FileItem bound to the upload property.
        assertEquals("a.txt", item.getUpload().getName());
        assertEquals("hello", item.getUpload().getString());
    }

    /** Form bean of the tests. */
    public static class TestForm extends BaseInForm {
        private String name;
        private int age;
        private FileItem upload;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public FileItem getUpload() {
            return upload;
        }

        public void setUpload(FileItem upload) {
            this.upload = upload;
        }
    }

    /** Controller of the tests: each method puts its name under "called". */
    public static class TestControl extends BaseControl {
        private BaseOutForm called(String method) {
            // outForm is inherited from BaseControl; the methods that use this helper return that
            // same object.
            outForm.getRequestMap().put("called", method);
            return outForm;
        }

        @Override
        public BaseOutForm init(RenderRequest request, RenderResponse response) {
            // Goes into the session map, which the first test expects in application scope.
            outForm.getSessionMap().put("visits", "1");
            return called("init render");
        }

        @Override
        public BaseOutForm init(ActionRequest request,
                Map<String, Object> reqMap, ActionResponse response) {
            return called("init action");
        }

        public BaseOutForm save(ActionRequest request,
                Map<String, Object> reqMap, ActionResponse response) {
            outForm.setInForm(getData(reqMap, TestForm.class));
            // Null when the request has no next parameter.
            outForm.setNextResult((String) reqMap.get("next"));
            return called("save");
        }

        public BaseOutForm empty(ActionRequest request,
                Map<String, Object> reqMap, ActionResponse response) {
            // Returning null is the case that formBeanWithoutResultFormStillShowsTheNextScreen
            // exercises.
            return null;
        }

        public BaseOutForm fail(ActionRequest request,
                Map<String, Object> reqMap, ActionResponse response) {
            throw new IllegalStateException("fails");
        }

        /**
         * Same name as the throwing method but with two arguments; it marks the request so the
         * test can see whether it ran.
         */
        public BaseInForm fail(ActionRequest request, ActionResponse response) {
            request.setAttribute("called", "fail again");
            return null;
        }

        public BaseInForm oldStyle(ActionRequest request,
                ActionResponse response) {
            // Returns only an input form, with no out form; the test expects Bob from the request
            // parameters in it.
            return getData(getMapData(request), TestForm.class);
        }

        public BaseOutForm check(ActionRequest request,
                Map<String, Object> reqMap, ValidationConf conf,
                ActionResponse response) {
            // All attributes of the field named name, as ValidateConfUtil stored them.
            outForm.getRequestMap().put("rules", conf.getFields().get("name"));
            return called("check");
        }
    }
}
