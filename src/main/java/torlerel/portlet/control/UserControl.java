package torlerel.portlet.control;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;

import torlerel.corewa.BaseOutForm;

import rocky.common.PropertiesManager;

/**
 * ユーザ情報の画面にログオンユーザ情報を表示するクラス.
 * 
 */
public class UserControl extends BaseControl {

    /** ユーザ権限リスト. */
    private List<String> userRoles = null;

    /** ログオンユーザ情報を取得できないの場合、画面UIに渡るデフォルト値. */
    static final String DEFAULT_USER = "guest";

    /**
     * ログオンユーザを取得する.
     * 
     * @param request
     *            Action Request
     * @return ログオンユーザ
     */
    public String getLogonUser(ActionRequest request) {
        // A null remote user means no authenticated user. Then username and roles come from
        // /dev.properties.
        String logonUser = request.getRemoteUser();
        if (logonUser == null) {
            try {
                // Load the default value from the properties
                Properties props = PropertiesManager
                        .newInstanceFromProps("/dev.properties");
                logonUser = props.getProperty("username",
                        DEFAULT_USER);
                // The roles value is split on the two-character sequence space plus semicolon. "a
                // ;b" gives [a, b], while "a;b" stays one element.
                userRoles = Arrays.asList(props.getProperty(
                        "roles", "none")
                        .split(" ;"));
            } catch (IOException ex) {
                // Do nothing, just return the DEFAULT_USER
                LOG.warn("Could not load resource /dev.properties", ex);
            }
        } else {
            LOG.debug("Logon user:" + logonUser);
        }
        // Only reachable after an IOException, since getProperty with a default never returns
        // null.
        if (logonUser == null) {
            LOG.debug("Return default user:" + DEFAULT_USER);
            logonUser = DEFAULT_USER;
        }
        return logonUser;
    }

    /**
     * ログオンユーザとユーザ権限リストを画面UIに渡すアクションメソッド.
     * <p>
     * リクエスト属性"logonUser"、"roles"に設定される。
     * </p>
     * 
     * @param request
     *            Action Request
     * @param reqMap
     *            画面から送信されるパラメータ
     * @param response
     *            Action Response
     * @throws PortletException
     *             ポートレットエラー
     * @throws IOException
     *             入出力エラー
     * @return BaseOutFormオブジェクト
     */
    public BaseOutForm showUser(ActionRequest request,
            Map<String, Object> reqMap, ActionResponse response)
                    throws PortletException, IOException {
        outForm.getRequestMap().put("logonUser", getLogonUser(request));
        outForm.getRequestMap().put("roles", userRoles);
        return outForm;
    }
}
