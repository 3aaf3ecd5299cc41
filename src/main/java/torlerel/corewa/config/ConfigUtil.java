/*
 * Builds the CoreWa tree from XML with a default DocumentBuilderFactory parser, which does not
 * validate. It also gives the model classes two helpers: one reads an optional attribute, and one
 * turns same-named direct children into a map keyed by id. Each model constructor passes its child
 * type's constructor as the factory, so one parse builds screens, events and results recursively.
 * Parse failures surface as IllegalArgumentException.
 */
package torlerel.corewa.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * CoreWa設定ファイルの読込ユーティリティ.
 * <p>
 * 設定はXMLの要素corewa、form、screen、event、resultで、各項目は同名の属性に書かれる。
 * </p>
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * 設定を読み込む.
     * 
     * @param is
     *            設定XMLの入力ストリーム
     * @return CoreWa設定
     */
    public static CoreWa parse(InputStream is) {
        try {
            return new CoreWa(DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(is).getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new IllegalArgumentException(
                    "Could not parse the CoreWa configuration", ex);
        }
    }

    /**
     * 設定ファイルを読み込む.
     * 
     * @param path
     *            設定ファイルのパス
     * @return CoreWa設定
     */
    public static CoreWa parse(String path) {
        // The stream is closed here. An IllegalArgumentException from the inner parse passes
        // through unwrapped, while failures to open or close the file are wrapped.
        try (InputStream is = new FileInputStream(path)) {
            return parse(is);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Could not read '" + path + "'",
                    ex);
        }
    }

    /** 属性値を返す。属性が無い場合、null. */
    static String attr(Element element, String name) {
        // getAttribute alone cannot tell a missing attribute from one written with no value.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** 指定タグの子要素を属性idをキーとするマップに変換する. */
    static <T> Map<String, T> children(Element parent, String tag,
            Function<Element, T> factory) {
        Map<String, T> map = new LinkedHashMap<String, T>();
        // Walks direct children only, so deeper elements with the same tag are not collected, and
        // text and comment nodes are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node
                .getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                Element child = (Element) node;
                // A repeated id replaces the earlier value but keeps the first one's position in
                // the LinkedHashMap. Children without an id attribute all share one key, so only
                // the last of them remains.
                map.put(child.getAttribute("id"), factory.apply(child));
            }
        }
        return map;
    }
}
