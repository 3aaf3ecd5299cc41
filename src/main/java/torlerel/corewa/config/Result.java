/*
 * Maps one result of an event to the page shown next.
 */
package torlerel.corewa.config;

import org.w3c.dom.Element;

/**
 * イベントの結果 (要素result).
 */
public class Result {
    /** 次の画面のJSPパス. */
    private final String nextScrId;

    Result(Element element) {
        // Null when the attribute is absent.
        nextScrId = ConfigUtil.attr(element, "nextScrId");
    }

    /** @return 次の画面のJSPパス */
    public String getNextScrId() {
        return nextScrId;
    }
}
