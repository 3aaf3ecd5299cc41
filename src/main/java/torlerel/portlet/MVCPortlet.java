package torlerel.portlet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * MVC Portlet.
 * <p>
 * MVCPortletには以下のSessionしかアクセス出来ないので注意すること。
 * MVCPortletにSessionオブジェクトは存在しない。
 * <li> すべてのScope = "session"　のFormはPortletSessionに設定される。</li>
 * <li> すべてのScope = "request"　のFormはRequestにも設定される。</li>
 * </p>
 */
public class MVCPortlet extends GenericPortlet {
    /** ロガーを取得する. */
    static final Logger LOG = Logger.getLogger("MVCPortlet");

    /** 設定項目：MVCPortlet設定ファイルパス. */
    static final String KEY_CFG = "mvcportlet-config";

    /** Servlet Context Path. */
    static final String KEY_CTXPATH = "contextPath";

    /** デフォルトPROCID. */
    private static final String DEF_PROCID = "init";

    /** デフォルトAttribute Scope. */
    private static final String DEF_SCOPE = "request";

    /** PortletSessionのキー：次の画面ID. */
    static final String KEY_NEXTSCRID = "MVCPortlet.nextScrId";

    /** PortletSessionのキー：結果Formオブジェクト. */
    static final String KEY_RESULTFORM = "MVCPortlet.resultForm";

    /**
     * PortletSessionのキー：Form bean名. Set by processAction from the last handled event and read
     * by the following doView. It holds until another event of the same user overwrites it.
     */
    static final String KEY_FORMBEAN = "MVCPortlet.formBeanName";

    /**
     * PortletSessionのキー：Form beanのスコープ. A null or empty value becomes "request" in doView.
     * Values other than "request" or "session" bind nothing.
     */
    static final String KEY_SCOPE = "MVCPortlet.formBeanScope";

    /** PortletSessionのキー：アクション後、Boolean.FALSE (初めての表示ではない). */
    static final String KEY_FIRSTLOAD = "MVCPortlet.viewFirstLoad";

    /** CoreWa設定ファイル. */
    CoreWa corewaConf = null;

    /** Servlet Context Path. */
    String contextPath;

    /**
     * Constructor.
     */
    public MVCPortlet() {
        super();
    }

    /**
     * Portletの初期化.
     * <p>
     * Portletの実行時にCoreWa.xmlの設定ファイル内容を読み込む。
     * </p>
     * 
     * @param portletCfg
     *            PortletConfigオブジェクト
     * @throws PortletException
     *             ポートレット・エラー
     */
    @Override
    public void init(PortletConfig portletCfg) throws PortletException {
        // Must run first so GenericPortlet keeps the config that getPortletContext relies on
        // below.
        super.init(portletCfg);
        String mvcPortletCfg = portletCfg.getInitParameter(KEY_CFG);
        this.contextPath = portletCfg.getInitParameter(KEY_CTXPATH);

        // 設定ファイルパスを取得する.
        LOG.debug("Load configuration file '" + mvcPortletCfg + "'");
        // The init parameter is relative to the web application. FileInputStream needs a
        // filesystem path, so it is mapped here.
        String realPathCfg = portletCfg.getPortletContext().getRealPath(
                mvcPortletCfg);
        LOG.debug("Load real path configuration file '" + realPathCfg + "'");

        // 設定を読み込む.
        try {
            InputStream is = new FileInputStream(realPathCfg);
            corewaConf = ConfigUtil.parse(is);
        } catch (FileNotFoundException ex) {
            throw new PortletException("Loading configuration '" + realPathCfg
                    + "'", ex);
        }
        LOG.debug("Number of screens:" + corewaConf.getScreens().size());
    }

    /**
     * Portletの表示.
     * <p>
     * 設定ファイルから、画面UIのコントローラを起動し、コントローラの実行結果を
     * 画面UIに連動する。
     * 画面UIに連動する前にコントローラの実行結果にあるセッションマップと
     * リクエストマップを追加し、セッション、リクエストに保存する。
     * </p>
     * <p>
     * 画面コントロールクラスの実行はPortlet仕様に基づかない。
     * 例えば、フォームのパラメータを取得しコントロールクラスに引渡しを行う。
     * </p>
     * 
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @throws PortletException
     *             ポートレット・エラー
     * @throws IOException
     *             入出力エラー
     */
    public void doView(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
        PortletSession session = request.getPortletSession();
        // One portlet instance serves all users, so the state left by the user's preceding
        // processAction is kept in the user's portlet session.
        String nextScrId = (String) session.getAttribute(KEY_NEXTSCRID);
        BaseOutForm resultForm = (BaseOutForm) session.getAttribute(KEY_RESULTFORM);
        String formBeanName = (String) session.getAttribute(KEY_FORMBEAN);
        String formBeanScope = (String) session.getAttribute(KEY_SCOPE);
        boolean viewFirstLoad = session.getAttribute(KEY_FIRSTLOAD) == null;

        // Any failure during rendering is caught at the end of this method and rethrown as a
        // PortletException, which the portal shows.
        try {

            String displayScreen;

            // If Next screen id is not defined, Load the input.page value
            if (nextScrId != null && nextScrId.length() != 0) {
                // nextScrId is left by the preceding processAction and takes priority over the
                // configured view screen.
                displayScreen = nextScrId;
            } else {
                // 画面制御情報を設定に取得する
                String viewScreenId = corewaConf.getViewScreen();
                Screen viewScreen = corewaConf.getScreen(viewScreenId);

                // 画面制御情報が設定に存在しない場合、エラーが発生する
                if (viewScreen == null) {
                    throw new PortletException("View screen '" + viewScreenId + "'"
                            + " not found.");
                }

                // 画面IDが存在しない場合、画面制御情報のinputPage属性により
                // 対外物理的な画面IDが設定される。
                displayScreen = viewScreen.getInputPage();
                // 画面が最初の表示場合、かつ画面制御情報のコントローラクラス
                // が設定存在する場合、コントローラクラスの初期化メソッドが
                // 起動され。
                if (viewFirstLoad
                        && CommonUtil.isNNandNB(viewScreen.getCtrlClass())) {
                    LOG.debug("The Portlet is viewed in the first time...");
                    // Invoke the init method to init model
                    try {
                        LOG.info("doView.Invoke method '"
                                + "init"
                                + "' of class '" + viewScreen.getCtrlClass()
                                + "'");
                        // A new controller instance is created through its no-argument
                        // constructor. The class must expose a public init(RenderRequest,
                        // RenderResponse), which BaseControl provides.
                        Object controlClass = Class.forName(
                                viewScreen.getCtrlClass()).newInstance();
                        Method method = controlClass
                                .getClass()
                                .getMethod(
                                        "init",
                                        new Class[] { RenderRequest.class,
                                                RenderResponse.class });
                        // invoke xxx(RenderRequest, RenderResponse) method:
                        // 初期化方法のパラメータRenderRequest、RenderResponse:
                        //   Unused, just for pattern
                        // Result form could be null 
                        resultForm = (BaseOutForm) method.invoke(
                                controlClass, new Object[] { request, response });
                        session.setAttribute(KEY_RESULTFORM, resultForm);
                        LOG.debug("Result data:" + resultForm);
                    } catch (Exception ex) {
                        // On failure resultForm keeps whatever value it held before this render.
                        LOG.error("", ex);
                    }
                }
            }

            LOG.debug("displayScreen=" + displayScreen);

            // Bind to the form
            if (CommonUtil.isNNandNB(formBeanName) && resultForm != null) {
                if (formBeanScope == null || formBeanScope.length() == 0) {
                    formBeanScope = DEF_SCOPE;
                }
                // Scope names are compared case-sensitively.
                if ("request".equals(formBeanScope)) {
                    request.setAttribute(formBeanName, resultForm.getInForm());
                } else if ("session"
                        .equals(formBeanScope)) {
                    request.getPortletSession().setAttribute(formBeanName,
                            resultForm.getInForm());
                }
            }

            // Save the context for JSP
            request.setAttribute(KEY_CTXPATH, contextPath);

            // Set the data from prev processId into attribute by "request" or
            // "session" scope
            if (resultForm != null) {
                // Proceed with session map
                Map<String, Object> sessionMap = resultForm.getSessionMap();
                if (sessionMap.keySet() != null) {
                    for (String key : sessionMap.keySet()) {
                        LOG.debug("Set session attribute: key = " + key);
                        // Written in APPLICATION_SCOPE, so other portlets and servlets of the same
                        // web application can see these attributes.
                        session.setAttribute(key, sessionMap.get(key),
                                PortletSession.APPLICATION_SCOPE);
                        LOG.debug("Set session attribute: sessionMap.get(key) = "
                                + sessionMap.get(key));
                    }
                }
                // Proceed with request map
                Map<String, Object> requestMap = resultForm.getRequestMap();
                if (requestMap.keySet() != null) {
                    for (String key : requestMap.keySet()) {
                        LOG.debug("Set request attribute: key = " + key);
                        // Runs after the form bean and contextPath are set, so a request-map key
                        // with the same name replaces them. For example, a "contextPath" key
                        // overrides the servlet context path.
                        request.setAttribute(key, requestMap.get(key));
                    }
                }
            }

            // The path must be context-relative and start with "/".
            PortletRequestDispatcher dispatcher = getPortletContext()
                    .getRequestDispatcher(displayScreen);
            // include, because the render phase offers no forward.
            dispatcher.include(request, response);
        } catch (Throwable th) {
            // TODO Error Handler
            throw new PortletException("Could not execute View model portlet.", th);
        }
    }

    /**
     * Portletの編集.
     * <p>
     * 親クラスGenericPortletのメソッドにより、Portletの設定変更機能は提供しない。
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @throws PortletException
     *             ポートレット・エラー
     * @throws IOException
     *             入出力エラー
     */
    public void doEdit(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
        // Not supported
    }

    /**
     * Portletの操作助けメソッド.
     * <p>
     * 親クラスGenericPortletのメソッドにより、Portletの助け機能は提供しない。
     * </p>
     * 
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @throws PortletException
     *             ポートレット・エラー
     * @throws IOException
     *             入出力エラー
     */
    public void doHelp(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
    }

    /**
     * Portletのアクション.
     * <p>
     * 設定ファイルから、画面UIのコントローラを起動し、コントローラの実行結果を画面UIに連動する。
     * </p>
     * <p>
     * 画面コントロールクラスの実行はPortlet仕様に基づかない。具体的に、フォームのパラメータを
     * 取得しコントロールクラスに引渡しを行う。
     * </p>
     * 
     * @param request
     *            リクエスト
     * @param response
     *            レスポンス
     * @throws PortletException
     *             ポートレット・エラー
     * @throws IOException
     *             入出力エラー
     */
    public void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException {
        String procId = null;
        boolean isRedirect = false;
        LOG.debug("processAction.START");

        // Parse all parameters for next step
        Map<String, Object> mapReq = BaseControl.getMapData(request);
        // Read from the parameters named "screenId" and "eventId". In a multipart form these are
        // ordinary fields, stored as strings.
        String screenId = (String) mapReq.get("screenId");
        String eventId = (String) mapReq.get("eventId");
        LOG.debug("screenId=" + screenId + ";eventId=" + eventId);
        // Load configuration
        Screen screen = corewaConf.getScreen(screenId);
        if (screen == null) {
            LOG.warn("Could not lookup the screen id '" + screenId + "'");
            LOG.debug("processAction.END");
            return;
        }
        // The state of the user's preceding action, kept in the portlet session.
        PortletSession session = request.getPortletSession();
        String nextScrId = (String) session.getAttribute(KEY_NEXTSCRID);
        BaseOutForm resultForm = (BaseOutForm) session.getAttribute(KEY_RESULTFORM);
        String formBeanName = (String) session.getAttribute(KEY_FORMBEAN);
        String formBeanScope = (String) session.getAttribute(KEY_SCOPE);
        Event event = screen.getEvent(eventId);
        // For an unknown event, procId falls back to "init". nextScrId, formBeanName and
        // formBeanScope keep what the previous action left.
        if (event != null) {
            procId = event.getProcId();
            nextScrId = event.getNextScrId();
            isRedirect = event.isRedirect();
            formBeanName = event.getFormBean();
            formBeanScope = event.getScope();
        } else {
            LOG.warn("Could not lookup the event id '" + eventId + "'");
        }

        // If ProcId is initial (not define), system defines as 'init'
        if (procId == null || procId.length() == 0) {
            // "init" matches BaseControl.init(ActionRequest, Map, ActionResponse), so a controller
            // without its own method still responds.
            procId = DEF_PROCID;
        }
        // If Next screen id is not defined, Load the input.page value
        if (nextScrId == null || nextScrId.length() == 0) {
            // An empty next screen falls back to this screen's inputPage, which doView then
            // includes.
            nextScrId = screen.getInputPage();
        }

        LOG.debug("procId=" + procId + ";nextScreenId=" + nextScrId
                + ";redirect=" + isRedirect);

        /*
         * Invoke the MVC Model Controler 設定ファイルから、画面のコントローラが正確に定義されなければ、
         * MVCPortletのコントローラ機能が実行されない。 直接にinputPage属性で画面UIのJSPが起動される。
         */
        if (CommonUtil.isNNandNB(screen.getCtrlClass()) && !isRedirect) {
            try {
                // A fresh instance per action means controller fields do not carry over between
                // requests.
                Object controlClass = Class.forName(screen.getCtrlClass())
                        .newInstance();
                LOG.info("processAction.Invoke method '" + procId
                        + "' of class '" + screen.getCtrlClass() + "'");

                try {
                    // Validation
                    ValidationConf validationConf = null;
                    // The validation file is parsed again on every action.
                    Form form = corewaConf.getForm(screen.getFormId());

                    if (form != null
                            && CommonUtil.isNNandNB(form.getValidateFile())) {
                        validationConf = ValidateConfUtil.parse(form
                                .getValidateFile());
                    }
                    // 画面フォームのパラメータがMapとして渡される
                    if (validationConf != null) {
                        // Invoke the control class
                        LOG.info("Invoke " + screen.getCtrlClass() + "."
                                + procId
                                + "(ActionRequest, Map, ValidationConf, ActionResponse)");
                        // The signature depends on configuration. With a validate file the method
                        // must accept (ActionRequest, Map, ValidationConf, ActionResponse).
                        // Without one it must accept (ActionRequest, Map, ActionResponse).
                        Method method = controlClass
                                .getClass()
                                .getMethod(
                                        procId,
                                        new Class[] { ActionRequest.class,
                                                Map.class,
                                                ValidationConf.class,
                                                ActionResponse.class });
                        // invoke xxx(ActionRequest, paramMap,
                        // ValidationConf, ActionResponse) method
                        resultForm = (BaseOutForm) method.invoke(controlClass,
                                new Object[] { request, mapReq,
                                        validationConf, response });
                    } else {
                        LOG.info("Invoke " + screen.getCtrlClass() + "."
                                + procId + "(ActionRequest, Map, ActionResponse)");
                        Method method = controlClass
                                .getClass()
                                .getMethod(
                                        procId,
                                        new Class[] { ActionRequest.class,
                                                Map.class,
                                                ActionResponse.class });
                        // invoke xxx(ActionRequest, paramMap,
                        // ActionResponse) method
                        resultForm = (BaseOutForm) method.invoke(controlClass,
                                new Object[] { request, mapReq, response });
                    }
                } catch (NoSuchMethodException ex) {
                    // This fallback runs only for a missing signature. An exception thrown inside
                    // the controller method goes to the outer catch, so the method does not run a
                    // second time in its two-argument form.
                    LOG.warn("Could not invoke method xxx(ActionRequest, Map, ActionRespone) "
                            + "Try to invoke method xxx(ActionRequest, ActionRespone). "
                            + "Skip below exception stack trace:", ex);

                    Method method = controlClass
                            .getClass()
                            .getMethod(
                                    procId,
                                    new Class[] { ActionRequest.class,
                                            ActionResponse.class });
                    // invoke xxx(ActionRequest, ActionRespone) method:
                    // コントロールクラスのパラメータActionRequest, ActionRespone 
                    resultForm = new BaseOutForm();
                    // The two-argument method returns a BaseInForm. Only that in-form is carried,
                    // wrapped in a new BaseOutForm.
                    resultForm.setInForm((BaseInForm) method.invoke(
                            controlClass, new Object[] { request, response }));
                }

                // 結果Formの情報により、次の処理が存在
                if (resultForm != null) {
                    // A result id named by the controller is looked up among the current event's
                    // results and overrides the nextScrId chosen above.
                    String nextResultId = resultForm.getNextResult();
                    if (CommonUtil.isNNandNB(nextResultId)) {
                        Result nextResult = event.getResult(nextResultId);
                        LOG.debug("nextResultId=" + nextResultId
                                + ";nextResult=" + nextResult);
                        nextScrId = nextResult.getNextScrId();
                    }
                }
                LOG.debug("Result data:" + resultForm);
            } catch (Exception ex) {
                // After a failure nextScrId keeps the value from the event or inputPage.
                // resultForm keeps its last assigned value.
                LOG.error("", ex);
            }
        } else if (isRedirect && !CommonUtil.isNNandNB(screen.getCtrlClass())) {
            // Controller is not defined for the event
            LOG.warn("The event is not redirect but no Controller!!!");
        }

        session.setAttribute(KEY_NEXTSCRID, nextScrId);
        session.setAttribute(KEY_RESULTFORM, resultForm);
        session.setAttribute(KEY_FORMBEAN, formBeanName);
        session.setAttribute(KEY_SCOPE, formBeanScope);
        // Later views no longer invoke the init method
        session.setAttribute(KEY_FIRSTLOAD, Boolean.FALSE);
        LOG.debug("processAction.END");
    }
}
