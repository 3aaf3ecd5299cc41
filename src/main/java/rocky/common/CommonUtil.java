/*
 * Static string check; the class is never instantiated.
 */
package rocky.common;

/**
 * 共通ユーティリティ.
 */
public final class CommonUtil {

	private CommonUtil() {
	}

	/**
	 * 文字列がnullでも空白でもないかを判定する.
	 * 
	 * @param value
	 *            判定する文字列
	 * @return nullでも空白だけでもない場合、true
	 */
	public static boolean isNNandNB(String value) {
		// trim strips every character up to the space, so "  " gives false and " a " gives true.
		return value != null && value.trim().length() > 0;
	}
}
