/*
 * Loads a classpath resource into a new Properties object and closes the stream whether or not
 * loading succeeds.
 */
package rocky.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * プロパティファイルの読込ユーティリティ.
 */
public final class PropertiesManager {

	private PropertiesManager() {
	}

	/**
	 * クラスパスのリソースから新しいPropertiesを読み込む.
	 * 
	 * @param resource
	 *            リソース名 (例: "/dev.properties")
	 * @return 読み込んだPropertiesオブジェクト
	 * @throws IOException
	 *             リソースが存在しない、または読み込めない場合
	 */
	public static Properties newInstanceFromProps(String resource)
			throws IOException {
		// A name that starts with a slash is looked up from the classpath root; any other name is
		// taken relative to this class's package.
		InputStream is = PropertiesManager.class.getResourceAsStream(resource);
		if (is == null) {
			throw new FileNotFoundException("Resource '" + resource
					+ "' not found on the classpath");
		}
		try {
			Properties props = new Properties();
			props.load(is);
			return props;
		} finally {
			is.close();
		}
	}
}
