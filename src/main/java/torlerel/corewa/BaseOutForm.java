/*
 * A mutable holder that a controller fills and returns. The two maps are created once and handed
 * out live, so callers add entries by changing the maps, not through setters.
 */
package torlerel.corewa;

import java.util.HashMap;
import java.util.Map;

/**
 * コントローラの実行結果Form.
 * <p>
 * 入力Form、リクエストに設定するマップ、セッションに設定するマップと、
 * 次の画面を選ぶ結果IDを保持する。
 * </p>
 */
public class BaseOutForm {
    /** 入力Form. */
    private BaseInForm inForm = null;

    /** リクエスト属性に設定するデータ. */
    private final Map<String, Object> requestMap = new HashMap<String, Object>();

    /** セッション属性に設定するデータ. */
    private final Map<String, Object> sessionMap = new HashMap<String, Object>();

    /** イベントの結果ID. */
    private String nextResult = null;

    /** @return 入力Form */
    public BaseInForm getInForm() {
        return inForm;
    }

    /** @param inForm 入力Form */
    public void setInForm(BaseInForm inForm) {
        this.inForm = inForm;
    }

    /** @return リクエスト属性に設定するデータ (nullではない) */
    public Map<String, Object> getRequestMap() {
        // Returns the field itself, not a copy, so a put on it changes this form, as the tests'
        // controller does.
        return requestMap;
    }

    /** @return セッション属性に設定するデータ (nullではない) */
    public Map<String, Object> getSessionMap() {
        return sessionMap;
    }

    /** @return イベントの結果ID */
    public String getNextResult() {
        // Stays null until setNextResult is called. The tests' controller passes null when no next
        // parameter arrives.
        return nextResult;
    }

    /**
     * 次の結果IDを設定する.
     * 
     * @param nextResult
     *            現在のイベントの&lt;result&gt;のID
     */
    public void setNextResult(String nextResult) {
        this.nextResult = nextResult;
    }
}
