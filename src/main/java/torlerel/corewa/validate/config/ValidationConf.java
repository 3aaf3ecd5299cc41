/*
 * Wraps the field-rule map that ValidateConfUtil builds; the package-private constructor means
 * only that package can create one.
 */
package torlerel.corewa.validate.config;

import java.util.Map;

/**
 * 入力チェック設定.
 * <p>
 * 項目名ごとに、設定ファイルに書かれた属性 (属性名と値) を保持する。
 * </p>
 */
public class ValidationConf {
    /** 項目名ごとの属性. */
    private final Map<String, Map<String, String>> fields;

    ValidationConf(Map<String, Map<String, String>> fields) {
        // Keeps the caller's map, not a copy.
        this.fields = fields;
    }

    /** @return 項目名ごとの属性 (属性nameを含む) */
    public Map<String, Map<String, String>> getFields() {
        return fields;
    }
}
