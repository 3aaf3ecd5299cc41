/*
 * A portlet that drives screens from a CoreWa configuration parsed once at init and shared by all
 * users. processAction reads the posted screenId and eventId, looks up the event's handler name
 * and next page, calls that handler on a new instance of the screen's controller class through
 * reflection, and saves the outcome in the user's portlet session. doView reads those session
 * values back: it includes the saved next page, or else the configured view screen's input page.
 * Before including it, it publishes the result form's in-form bean and its request and session
 * maps as attributes. The session keys below are the only state passed from action to render.
 */
package rocky.portlet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import torlerel.corewa.BaseInForm;
import torlerel.corewa.BaseOutForm;
import torlerel.corewa.config.ConfigUtil;
import torlerel.corewa.config.CoreWa;
import torlerel.corewa.config.Event;
import torlerel.corewa.config.Form;
import torlerel.corewa.config.Result;
import torlerel.corewa.config.Screen;
import torlerel.corewa.validate.config.ValidateConfUtil;
import torlerel.corewa.validate.config.ValidationConf;

import org.apache.log4j.Logger;

import rocky.common.CommonUtil;
import torlerel.portlet.control.BaseControl;

public class MVCPortlet extends GenericPortlet {
	static final Logger LOG = Logger.getLogger("MVCPortlet");
	
	/**
	 * Init parameter names: the path of the CoreWa config file inside the web app, and the context
	 * path later exposed to pages.
	 */
	static final String KEY_CFG = "mvcportlet-config";
	static final String KEY_CTXPATH = "contextPath";
	
	/**
	 * The handler used when an event names none; it matches the controllers' init(ActionRequest,
	 * Map, ActionResponse) overload.
	 */
	private static final String DEF_PROCID = "init";
	private static final String DEF_SCOPE = "request";
	
	/**
	 * Set once in init and only read afterwards; any state per user belongs in the session.
	 */
	CoreWa             corewaConf = null;
	String contextPath;
	
	//
	// BEGIN Portlet session keys of each user's state, left by processAction for doView
	// (one portlet instance serves all users)
	//
	static final String KEY_NEXTSCRID  = "MVCPortlet.nextScrId";
	static final String KEY_RESULTFORM = "MVCPortlet.resultForm";
	// Form bean properties (filled in XML corewa config file)
	static final String KEY_FORMBEAN   = "MVCPortlet.formBeanName";
	static final String KEY_SCOPE      = "MVCPortlet.formBeanScope";
	// Set after an action: the view model portlet is no longer loaded first time
	static final String KEY_FIRSTLOAD  = "MVCPortlet.viewFirstLoad";
	//
	// END Portlet session keys
	//
	
	/**
	 * The init method is called by the portlet container to allow a Portlet
	 * to initialize itself. This method will only be called once during
	 * Portlet's lifetime.
	 * @param portletCfg
	 *            Portlet configuration object
	 * @exception PortletException
	 *                Signals a Portlet-specific exception.
	 */
	public void init(PortletConfig portletCfg) throws PortletException {
		// GenericPortlet keeps the config, and getPortletContext, used here and in doView, relies
		// on it.
		super.init(portletCfg);
		
		String mvcPortletCfg = portletCfg.getInitParameter(KEY_CFG);
		contextPath = portletCfg.getInitParameter(KEY_CTXPATH);
		
		LOG.debug("Load configuration file '" + mvcPortletCfg + "'");
		
		String realPathCfg = portletCfg.getPortletContext().getRealPath(mvcPortletCfg);
		LOG.debug("Load real path configuration file '" + realPathCfg + "'");
		
		// Parse CoreWa config file, store in corewaConf
		corewaConf = ConfigUtil.parse(realPathCfg);
		LOG.debug("Number of screens:" + corewaConf.getScreens().size());
	}
	
	/**
	 * The method to view portlet
	 * Used with <portlet-mode>view</portlet-mode>
	 */
	public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		String displayScreen;
		PortletSession session = request.getPortletSession();
		String nextScrId = (String) session.getAttribute(KEY_NEXTSCRID);
		BaseOutForm resultForm = (BaseOutForm) session.getAttribute(KEY_RESULTFORM);
		String formBeanName = (String) session.getAttribute(KEY_FORMBEAN);
		String formBeanScope = (String) session.getAttribute(KEY_SCOPE);
		// Only processAction stores this key, so until the first action in a session, every render
		// counts as a first load and runs the view controller's init again.
		boolean viewFirstLoad = session.getAttribute(KEY_FIRSTLOAD) == null;
		try {
			// Any non-empty value is a page path here, because processAction stores either the
			// event's next screen or the screen's input page.
			if (nextScrId != null && nextScrId.length() != 0) {
				displayScreen = nextScrId;
			} else {
				
				// View display screen is not redirected,
				// Get data from CoreWa configuration BEGIN
				String viewScreenId = corewaConf.getViewScreen();
				Screen viewScreen = corewaConf.getScreen(viewScreenId);
				if (viewScreen == null) {
					throw new PortletException("View screen '" + viewScreenId + "'"
							+ " not found.");
				}
				displayScreen = viewScreen.getInputPage();
				
				if (viewFirstLoad && CommonUtil.isNNandNB(viewScreen.getCtrlClass())) {
					LOG.debug("The Portlet is viewed in the first time...");
					
					try {
						LOG.info("doView.Invoke method '" + "init" + "' of class '"
								+ viewScreen.getCtrlClass() + "'");
						
						// A new controller instance is created for each call, so no field values
						// carry over between requests.
						Object controlClass = Class.forName(viewScreen.getCtrlClass()).newInstance();
						Method method = controlClass.getClass().getMethod("init", 
								new Class[] {RenderRequest.class, RenderResponse.class});
						
						resultForm = (BaseOutForm) method.invoke(controlClass, new Object[]{request, response});
						session.setAttribute(KEY_RESULTFORM, resultForm);
						
						LOG.debug("Result data:" + resultForm);
					}
					catch (Exception ex) {
						// Failures are only logged; rendering goes on with the result form already
						// held in the session.
						LOG.error("", ex);
					}
					
				}
			}
			
			LOG.debug("displayScreen=" + displayScreen);

			//
			// If form bean exist in Display data
			// Then load them to request by current property formBeanScope
			//
			if (CommonUtil.isNNandNB(formBeanName) && resultForm != null) {
				
				// If scope is not set by XML config file, then set default is request
				if (formBeanScope == null || formBeanScope.length() == 0) {
					// An event without a scope falls back to request scope.
					formBeanScope = DEF_SCOPE;
				}

				// Set form bean to Request scope
				if (DEF_SCOPE.equals(formBeanScope)) { // request
					request.setAttribute(formBeanName, resultForm.getInForm());
				} else { // session
					// A scope other than request or session publishes nothing, and the form bean
					// is silently absent.
					if ("session".equals(formBeanScope)) {
						request.getPortletSession().setAttribute(formBeanName,
								resultForm.getInForm());
					}
				}
			} // END Set form bean
			
			// Set contextPath to access Jsp page
			request.setAttribute(KEY_CTXPATH, this.contextPath);
			
			// The page attribute maps are copied only when a result form exists.
			if (resultForm != null) {
				
				Map<String, Object> sessionMap = resultForm.getSessionMap();
				if (sessionMap.keySet() != null) {
					for (String key : sessionMap.keySet()) {
						LOG.debug("Set session attribute: key = " + key);
						// APPLICATION_SCOPE puts these values where other portlets and servlets of
						// the same web app can see them in this user's session.
						session.setAttribute(key, sessionMap.get(key), PortletSession.APPLICATION_SCOPE);
						LOG.debug("Set session attribute: sessionMap.get(key) = " + sessionMap.get(key));
					}
				}
				
				// Set data from resultForm to request
				Map<String, Object> requestMap = resultForm.getRequestMap();
				if (requestMap.keySet() != null) {
					for (String key : requestMap.keySet()) {
						LOG.debug("Set request attribute: key = " + key);
						// Request attributes are set after contextPath, so a requestMap key named
						// contextPath replaces the configured value.
						request.setAttribute(key, requestMap.get(key));
					}
				}
			}

			// The page path is resolved inside this portlet's own context, so it must start with a
			// slash.
			PortletRequestDispatcher dispatcher = getPortletContext()
					.getRequestDispatcher(displayScreen);
			dispatcher.include(request, response);
		} catch (Throwable th) {
			// Every failure, including a missing view screen, reaches the container as one
			// PortletException.
			throw new PortletException("Could not execute View model portlet.", th);
		}
	}

	/**
	 * The method to edit portlet
	 * This method currently does nothing, just used with <portlet-mode>edit</portlet-mode>
	 */
	public void doEdit(RenderRequest request, RenderResponse response) throws PortletException, IOException {
	}

	/**
	 * The method to help portlet
	 * This method currently does nothing, just used with <portlet-mode>help</portlet-mode>
	 */
	public void doHelp(RenderRequest request, RenderResponse response) throws PortletException, IOException {
	}

	/**
	 * process portlet action request, actually, read request,
	 * read configured object and
	 * invoke ACTION handler of instance of configured object.
	 * 
	 * The handler (ActionRequest, Map, [ValidationConf,] ActionResponse) is tried first,
	 * then the handler with default param (ActionRequest, ActionResponse).
	 * @param request Action Request
	 * @param response Action Response
	 * @throws PortletException
	 * @throws IOException
	 */
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {
		// When the event is unknown, procId stays unset and isRedirect stays false, so the
		// defaults below apply.
		String procId = null;
		boolean isRedirect = false;
		
		LOG.debug("processAction.START");
		
		//
		// Get request data in a map
		//
		Map<String, Object> mapReq = BaseControl.getMapData(request);
		
		// These come from form fields or query parameters of the post, so every page posting to
		// this portlet must send both.
		String screenId = (String)mapReq.get("screenId");
		String eventId  = (String)mapReq.get("eventId");
		LOG.debug("screenId=" + screenId + ";eventId=" + eventId);
		Screen screen = corewaConf.getScreen(screenId);
		// Returning here leaves the session untouched, so the next render shows the same page as
		// before.
		if (screen == null) {
			LOG.warn("Could not lookup the screen id '" + screenId + "'");
			LOG.debug("processAction.END");
			return;
		}
		PortletSession session = request.getPortletSession();
		// The values saved by the previous action remain in force when the event lookup fails.
		String nextScrId = (String) session.getAttribute(KEY_NEXTSCRID);
		BaseOutForm resultForm = (BaseOutForm) session.getAttribute(KEY_RESULTFORM);
		String formBeanName = (String) session.getAttribute(KEY_FORMBEAN);
		String formBeanScope = (String) session.getAttribute(KEY_SCOPE);
		Event event = screen.getEvent(eventId);
		
		// Get event data		
		if (event != null) {
			procId    = event.getProcId();
			nextScrId = event.getNextScrId();
			isRedirect= event.isRedirect();
			
			formBeanName = event.getFormBean();
			formBeanScope = event.getScope();
		} else {
			LOG.warn("Could not lookup the event id '" + eventId + "'");
		}

		if (procId == null || procId.length() == 0) {
			procId = DEF_PROCID;
		}
		// An event with no next screen stays on its own page: with screen input page /jsp/a.jsp,
		// nextScrId becomes /jsp/a.jsp.
		if (nextScrId == null || nextScrId.length() == 0) {
			nextScrId = screen.getInputPage();
		}
		LOG.debug("procId=" + procId + ";nextScreenId=" + nextScrId + ";redirect=" + isRedirect);
		
		// A redirect event never calls the controller; it only moves on to nextScrId, and the old
		// result form is saved again.
		if (CommonUtil.isNNandNB(screen.getCtrlClass()) && !isRedirect) {
			try {

				Object controlClass = Class.forName(screen.getCtrlClass()).newInstance();

				LOG.info("processAction.Invoke method '" + procId + "' of class '" + screen.getCtrlClass() + "'");
				
				Method method;
				// Invoke method of controlClass.
				// Try to invoke method xxx(ActionRequest, Map, ActionRespone) first,
				// after (ActionRequest, ActionRespone)
				try {
					ValidationConf validationConf = null;
					// When the screen's form names a validation file, that file is parsed again on
					// every action.
					Form form = corewaConf.getForm(screen.getFormId());
					
					if ( form != null && CommonUtil.isNNandNB(form.getValidateFile()) ) {
						validationConf = ValidateConfUtil.parse(form.getValidateFile());
					}

					if ( validationConf != null ) {
						LOG.info("Invoke " + screen.getCtrlClass() + "." + procId 
									+ "(ActionRequest, Map, ValidationConf, ActionResponse)");
						
						method = controlClass.getClass().getMethod(procId, 
								new Class[] { ActionRequest.class, Map.class, ValidationConf.class, ActionResponse.class });
						
						resultForm = (BaseOutForm) method.invoke(controlClass, new Object[] { request, mapReq, validationConf, response });
					}
					else {
						LOG.info("Invoke " + screen.getCtrlClass() + "." + procId 
								+ "(ActionRequest, Map, ActionResponse)");
						
						method = controlClass.getClass().getMethod(procId, 
								new Class[] { ActionRequest.class, Map.class, ActionResponse.class });
						
						resultForm = (BaseOutForm) method.invoke(controlClass, new Object[] { request, mapReq, response });	
					}
										
				} catch (NoSuchMethodException ex) {
					// With a validation config this fallback skips the three-argument
					// (ActionRequest, Map, ActionResponse) handler and goes straight to the
					// two-argument one; if that is missing too, the outer catch only logs it.
					LOG.warn("Could not invoke method xxx(ActionRequest, Map, ActionRespone) "
							+ "Try to invoke method xxx(ActionRequest, ActionRespone). " + "Skip below exception stack trace:", ex);
					method = controlClass.getClass().getMethod(procId, 
							new Class[] { ActionRequest.class, ActionResponse.class });
					
					// The returned in-form is wrapped in a new BaseOutForm, so doView can publish
					// it through getInForm like any other result.
					resultForm = new BaseOutForm();
					resultForm.setInForm((BaseInForm) method.invoke(controlClass, new Object[] { request, response }));
				}
				
				if (resultForm!= null) {
					//Check in ResultForm, if nextResultId is filled, 
					//use it to calculate nextScreenId
					String nextResultId = resultForm.getNextResult();
					// A named result takes priority over the event's next screen, e.g. result "ok"
					// whose next screen is /jsp/done.jsp sends the user there.
					if(CommonUtil.isNNandNB(nextResultId))
					{
						Result nextResult =  event.getResult(nextResultId);
						LOG.debug("nextResultId=" + nextResultId + ";nextResult=" + nextResult);
						nextScrId = nextResult.getNextScrId();
					}	
				}
				
				LOG.debug("Result data:" + resultForm);

			} catch (Exception ex) {
				// Errors are logged and processing continues; the session still receives whatever
				// resultForm last held, which is possibly the previous one.
				LOG.error("", ex);
			}

			
		} else if (isRedirect && !CommonUtil.isNNandNB(screen.getCtrlClass())) {
			LOG.warn("The event is not redirect but no Controller!!!");
		}
		
		// All five keys are written on every action that reaches this point; storing FALSE stops
		// later renders from calling the view controller's init again.
		session.setAttribute(KEY_NEXTSCRID, nextScrId);
		session.setAttribute(KEY_RESULTFORM, resultForm);
		session.setAttribute(KEY_FORMBEAN, formBeanName);
		session.setAttribute(KEY_SCOPE, formBeanScope);
		session.setAttribute(KEY_FIRSTLOAD, Boolean.FALSE);
		LOG.debug("processAction.END");
	}
}
