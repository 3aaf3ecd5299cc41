package torlerel.portlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.portlet.GenericPortlet;
import javax.portlet.RenderRequest;

import org.apache.log4j.Logger;

import rocky.common.PropertiesManager;

/**
 * Portalの処理用コントロールクラス.
 */
public class UserPortlet extends GenericPortlet {

    /** ロガーを取得する. */
    static final Logger LOG = Logger.getLogger("UserPortlet");

    /** デフォルトのオペレータ. */
    static final String DEFAULT_USER = "guest";

    /** ユーザ権限リスト. Set by getLogonUser for the request that the current thread serves. */
    private final ThreadLocal<List<String>> userRoles = new ThreadLocal<List<String>>();

    /**
     * Portalの処理用コントロールクラスのコンストラクタ.
     */
    public UserPortlet() {
        super();
    }

    /**
     * ログオンユーザ情報の取得メソッド.
     * 
     * @param request
     *            リクエスト
     * @return ログオンユーザ
     */
    public String getLogonUser(RenderRequest request) {
        // getRemoteUser gives null when no user is authenticated. In that case defaults come from
        // /dev.properties.
        userRoles.remove();
        String logonUser = request.getRemoteUser();
        if (logonUser == null) {
            try {
                // Load the default value from the properties
                Properties props = PropertiesManager
                        .newInstanceFromProps("/dev.properties");
                logonUser = props.getProperty("username",
                        DEFAULT_USER);
                // split(" ;") splits on the two-character sequence space plus semicolon. "admin
                // ;user" gives [admin, user], but "admin;user" stays one element.
                userRoles.set(Arrays.asList(props.getProperty(
                        "roles", "none").split(
                        " ;")));
            } catch (IOException ex) {
                // Do nothing, just return the DEFAULT_USER
                LOG.warn("Could not load resource /dev.properties", ex);
            }
        } else {
            LOG.debug("Logon user:" + logonUser);
        }
        // Only reachable when the properties could not be loaded, since getProperty with a default
        // never returns null.
        if (logonUser == null) {
            LOG.debug("Return default user:" + DEFAULT_USER);
            logonUser = DEFAULT_USER;
        }
        return logonUser;
    }

    /**
     * ユーザ権限リストを取得します.
     * 
     * @return ユーザ権限リストを返す
     */
    public List<String> getUserRoles() {
        return userRoles.get();
    }

    /**
     * 取得したユーザ権限リストより、第一個権限名を取得します.
     * 
     * @return 第一個権限名を返す。権限リストが無い場合、null
     */
    public String getUserFirstRole() {
        // userRoles is only set by getLogonUser when no remote user exists. Otherwise it is null.
        List<String> roles = userRoles.get();
        return roles == null ? null : roles.get(0);
    }
}
