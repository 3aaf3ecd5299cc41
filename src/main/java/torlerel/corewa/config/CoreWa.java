/*
 * Root of the configuration model, built from the document element. Its screens build their own
 * events and results in turn, so the whole tree exists after one constructor call.
 */
package torlerel.corewa.config;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * CoreWa設定 (要素corewa).
 */
public class CoreWa {
    /** 初期表示の画面ID. */
    private final String viewScreen;

    /** 画面IDごとの画面制御情報. */
    private final Map<String, Screen> screens;

    /** Form IDごとのForm情報. */
    private final Map<String, Form> forms;

    /**
     * The root's tag name is not checked. Only its direct screen and form children are read, and
     * viewScreen is null when the attribute is absent.
     */
    CoreWa(Element element) {
        viewScreen = ConfigUtil.attr(element, "viewScreen");
        screens = ConfigUtil.children(element, "screen", Screen::new);
        forms = ConfigUtil.children(element, "form", Form::new);
    }

    /** @return 初期表示の画面ID */
    public String getViewScreen() {
        return viewScreen;
    }

    /** @return 画面IDごとの画面制御情報 */
    public Map<String, Screen> getScreens() {
        return screens;
    }

    /**
     * @param id
     *            画面ID
     * @return 画面制御情報。存在しない場合、null
     */
    public Screen getScreen(String id) {
        return screens.get(id);
    }

    /**
     * @param id
     *            Form ID
     * @return Form情報。存在しない場合、null
     */
    public Form getForm(String id) {
        return forms.get(id);
    }
}
