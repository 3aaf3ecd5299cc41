package torlerel.portlet.control;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import torlerel.corewa.BaseInForm;
import torlerel.corewa.BaseOutForm;
import torlerel.corewa.ReqUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.portlet.PortletFileUpload;
import org.apache.log4j.Logger;

/**
 * 画面コントロールのベースクラス.
 */
public class BaseControl {
    /** ロガーを取得する. */
    public static final Logger LOG = Logger.getLogger("BaseControl");

    /** アップロードファイル追加のメソッド名. */
    static final String ADD_METHOD_ULFILE = "addUploadFile";

    /** デフォルトActionのForm. */
    protected BaseOutForm outForm = new BaseOutForm();

    /**
     * 画面の初期表示用メソッド.
     * <p>
     * 画面UIに渡す任意データをBaseOutFormに格納して返す。
     * デフォルト処理は存在せず、nullを返す。
     * </p>
     * 
     * @see UserControl
     * @param request
     *            Renderリクエスト
     * @param response
     *            Renderレスポンス
     * @throws PortletException
     *             ポートレットエラー
     * @throws IOException
     *             入出力エラー
     * @return BaseOutFormオブジェクト
     */
    public BaseOutForm init(RenderRequest request, RenderResponse response)
            throws PortletException, IOException {
        // Returning null leaves MVCPortlet with no result form after the first render.
        LOG.debug("init render.START");
        LOG.debug("init render.END");
        return null;
    }

    /**
     * アクション処理用の初期化メソッド.
     * <p>
     * 画面から送信されるパラメータはMapとして渡される。
     * デフォルト処理は存在せず、nullを返す。
     * </p>
     * 
     * @param request
     *            Action Request
     * @param reqMap
     *            画面から送信されるパラメータ
     * @param response
     *            Action Respone
     * @throws PortletException
     *             ポートレットエラー
     * @throws IOException
     *             入出力エラー
     * @return BaseOutFormオブジェクト
     */
    public BaseOutForm init(ActionRequest request,
            Map<String, Object> reqMap, ActionResponse response)
                    throws PortletException, IOException {
        // Called when an event defines no procId, because MVCPortlet then uses "init".
        LOG.debug("init action.START");
        LOG.debug("init action.END");
        return null;
    }

    /**
     * 画面のForm情報を取得します.
     * 
     * @param reqMap
     *            画面から送信されるパラメータ
     * @param clazz
     *            画面もし利用されるFormのクラス名
     * @return BaseInFormオブジェクト
     */
    public static BaseInForm getData(Map<String, Object> reqMap,
            Class clazz) {
        return ReqUtil.getData(reqMap, clazz);
    }

    /**
     * Returns the Map of form fields.
     * <p>
     * Multipartフォームの場合、通常のフィールドは文字列、添付ファイルはFileItemとして格納される。
     * </p>
     * @param req
     *            ActionRequest
     * @return Mapオブジェクト
     */
    public static Map<String, Object> getMapData(ActionRequest req) {
        // Field names map to String values, and file fields map to FileItem objects. A repeated
        // field name keeps only the last value in a multipart form. In a normal form it keeps only
        // the first value, as returned by getParameter.
        Map<String, Object> result = new HashMap<String, Object>();
        LOG.debug("getMapData.START:");

        if (PortletFileUpload.isMultipartContent(req)) {
            LOG.debug("Multipart form.");

            // Create a factory for disk-based file items
            FileItemFactory fileItemFactory = new DiskFileItemFactory();
            // Create a new file upload handler
            PortletFileUpload portletFU = new PortletFileUpload(fileItemFactory);

            try {
                // Parse the request
                List<FileItem> items = portletFU.parseRequest(req);

                // Loop over all submitted fields. When isFormField() returns
                // true, the field is a normal form field. Otherwise the
                // submitted field is a file field.
                Iterator it = items.iterator();
                while (it.hasNext()) {
                    FileItem fit = (FileItem) it.next();
                    String fieldName = fit.getFieldName();
                    if (fit.isFormField()) {
                        String value = fit.getString();
                        LOG.debug("Set Form field:" + fieldName + "=" + value);
                        result.put(fieldName, value);
                    } else {
                        LOG.debug("Reach attached file."
                                + "FieldName= " + fieldName + ";Name="
                                        + fit.getName() + ";Size=" + fit.getSize());
                        // The FileItem is stored as is. Its content is read later by whoever takes
                        // it from the map.
                        result.put(fieldName, fit);
                    }
                }
            } catch (FileUploadException e) {
                LOG.error("Parsing the request", e);
            }
        } else {
            LOG.debug("Normal form.");

            // Only used when the request is not multipart. For a multipart request the parameters
            // here would not hold the fields.
            Enumeration<String> keyEnum = req.getParameterNames();
            while (keyEnum.hasMoreElements()) {
                String fieldName = keyEnum.nextElement();
                result.put(fieldName, req.getParameter(fieldName));
            }
            return result;
        }
        LOG.debug("getMapData.END");
        return result;
    }
}
