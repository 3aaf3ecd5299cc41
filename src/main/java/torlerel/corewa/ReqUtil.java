/*
 * Creates a form class by reflection and fills its bean properties from a parameter map.
 */
package torlerel.corewa;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

/**
 * リクエストデータのユーティリティ.
 */
public final class ReqUtil {

    private ReqUtil() {
    }

    /**
     * リクエストデータから新しいFormを作成する.
     * 
     * @param reqMap
     *            画面から送信されるパラメータ
     * @param clazz
     *            BaseInFormのサブクラス
     * @return Beanプロパティが設定されたForm
     */
    public static BaseInForm getData(Map<String, Object> reqMap, Class clazz) {
        try {
            // The class needs an accessible no-argument constructor. A class that is not a
            // BaseInForm fails this cast with an uncaught ClassCastException.
            BaseInForm form = (BaseInForm) clazz.newInstance();
            BeanUtils.populate(form, reqMap);
            return form;
        } catch (InstantiationException | IllegalAccessException
                | InvocationTargetException ex) {
            // Checked reflection failures are rethrown unchecked and name the class.
            throw new IllegalArgumentException("Could not fill form "
                    + clazz.getName(), ex);
        }
    }
}
