/*
 * Reads an input-check resource into a map from field name to that field's attributes, keeping the
 * fields in document order. Unlike ConfigUtil, it declares parser and IO exceptions instead of
 * wrapping them.
 */
package torlerel.corewa.validate.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 入力チェック設定ファイルの読込ユーティリティ.
 * <p>
 * 設定は要素fieldの並びで、属性nameが項目名、その他の属性がチェック内容。例:
 * <code>&lt;validation&gt;&lt;field name="age" required="true" type="int"/&gt;&lt;/validation&gt;</code>
 * </p>
 */
public final class ValidateConfUtil {

    private ValidateConfUtil() {
    }

    /**
     * 入力チェック設定を読み込む.
     * 
     * @param resource
     *            クラスパスのリソース名 (例: "/validate/user.xml")
     * @return 入力チェック設定
     * @throws IOException
     *             リソースが存在しない、または読み込めない場合
     * @throws SAXException
     *             XMLが不正な場合
     * @throws ParserConfigurationException
     *             XMLパーサを作成できない場合
     */
    public static ValidationConf parse(String resource) throws IOException,
            SAXException, ParserConfigurationException {
        Map<String, Map<String, String>> fields = new LinkedHashMap<String, Map<String, String>>();
        // A null resource is allowed in try-with-resources, so the missing-resource check can run
        // inside the block. A name without a leading slash is resolved against this class's
        // package.
        try (InputStream is = ValidateConfUtil.class
                .getResourceAsStream(resource)) {
            if (is == null) {
                throw new FileNotFoundException("Resource '" + resource
                        + "' not found on the classpath");
            }
            // getElementsByTagName searches all descendants, so field elements at any depth count,
            // and the root element's name is never checked. Every returned item is an Element,
            // which the cast below relies on.
            NodeList nodes = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(is)
                    .getElementsByTagName("field");
            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attrs = ((Element) nodes.item(i)).getAttributes();
                Map<String, String> rules = new LinkedHashMap<String, String>();
                // Every attribute is copied, name included. DOM does not promise that attributes
                // come back in source order.
                for (int j = 0; j < attrs.getLength(); j++) {
                    Node attr = attrs.item(j);
                    rules.put(attr.getNodeName(), attr.getNodeValue());
                }
                // A field with no name attribute is stored under a null key, and a repeated name
                // replaces the earlier field's rules.
                fields.put(rules.get("name"), rules);
            }
        }
        return new ValidationConf(fields);
    }
}
