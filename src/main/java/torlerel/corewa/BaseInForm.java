package torlerel.corewa;

/**
 * 画面から入力されるFormのベースクラス.
 * <p>
 * サブクラスのBeanプロパティはReqUtil.getDataによりリクエストデータから設定される。
 * </p>
 */
public class BaseInForm {
}
