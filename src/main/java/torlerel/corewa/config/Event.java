/*
 * One event of a screen, read from an event element's attributes plus its direct result children,
 * which map result IDs to next pages.
 */
package torlerel.corewa.config;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * 画面のイベント (要素event).
 */
public class Event {
    /** コントローラのメソッド名. */
    private final String procId;

    /** 次の画面のJSPパス. */
    private final String nextScrId;

    /** trueの場合、コントローラを起動しない. */
    private final boolean redirect;

    /** 入力Formの属性名. */
    private final String formBean;

    /** 入力Formのスコープ (request又はsession). */
    private final String scope;

    /** 結果IDごとの結果. */
    private final Map<String, Result> results;

    Event(Element element) {
        procId = ConfigUtil.attr(element, "procId");
        nextScrId = ConfigUtil.attr(element, "nextScrId");
        // parseBoolean ignores case and gives false for null. So a missing attribute, or a value
        // such as "yes", means false, and only "true" in any case means true.
        redirect = Boolean.parseBoolean(ConfigUtil.attr(element, "redirect"));
        formBean = ConfigUtil.attr(element, "formBean");
        // Stored as written; nothing here checks that it is request or session.
        scope = ConfigUtil.attr(element, "scope");
        results = ConfigUtil.children(element, "result", Result::new);
    }

    /** @return コントローラのメソッド名 */
    public String getProcId() {
        return procId;
    }

    /** @return 次の画面のJSPパス */
    public String getNextScrId() {
        return nextScrId;
    }

    /** @return trueの場合、コントローラを起動しない */
    public boolean isRedirect() {
        return redirect;
    }

    /** @return 入力Formの属性名 */
    public String getFormBean() {
        return formBean;
    }

    /** @return 入力Formのスコープ */
    public String getScope() {
        return scope;
    }

    /**
     * @param id
     *            結果ID
     * @return 結果。存在しない場合、null
     */
    public Result getResult(String id) {
        // Null for an unknown ID, including a null ID, since no key built by ConfigUtil.children
        // is null.
        return results.get(id);
    }
}
