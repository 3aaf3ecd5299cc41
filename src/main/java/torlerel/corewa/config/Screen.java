/*
 * One screen's settings: its page, controller class name and form ID as plain strings, plus its
 * events keyed by ID, built from direct event children.
 */
package torlerel.corewa.config;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * 画面制御情報 (要素screen).
 */
public class Screen {
    /** 画面のJSPパス. */
    private final String inputPage;

    /** コントローラクラス名. */
    private final String ctrlClass;

    /** Form ID. */
    private final String formId;

    /** イベントIDごとのイベント. */
    private final Map<String, Event> events;

    Screen(Element element) {
        inputPage = ConfigUtil.attr(element, "inputPage");
        ctrlClass = ConfigUtil.attr(element, "ctrlClass");
        formId = ConfigUtil.attr(element, "formId");
        // Each Event constructor in turn reads that event's result children.
        events = ConfigUtil.children(element, "event", Event::new);
    }

    /** @return 画面のJSPパス */
    public String getInputPage() {
        return inputPage;
    }

    /** @return コントローラクラス名 */
    public String getCtrlClass() {
        return ctrlClass;
    }

    /** @return Form ID */
    public String getFormId() {
        return formId;
    }

    /**
     * @param id
     *            イベントID
     * @return イベント。存在しない場合、null
     */
    public Event getEvent(String id) {
        // Null for an event ID that this screen does not configure.
        return events.get(id);
    }
}
