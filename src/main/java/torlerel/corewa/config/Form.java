/*
 * Form settings that hold only the name of an input-check resource.
 */
package torlerel.corewa.config;

import org.w3c.dom.Element;

/**
 * Form情報 (要素form).
 */
public class Form {
    /** 入力チェック設定ファイル (クラスパスのリソース). */
    private final String validateFile;

    Form(Element element) {
        // Null when the form element has no validateFile attribute.
        validateFile = ConfigUtil.attr(element, "validateFile");
    }

    /** @return 入力チェック設定ファイル */
    public String getValidateFile() {
        return validateFile;
    }
}
