/*
 * Base class for portlet controllers. It provides init hooks for render and action requests that
 * do nothing, plus static helpers that turn an action request into a map from field name to value
 * and fill an input form from that map. getMapData reads plain parameters for ordinary posts. For
 * multipart posts it uses Commons FileUpload and keeps uploaded files as FileItem objects, so one
 * map carries both text fields and attachments.
 */
package rocky.mvcportlet.control;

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

public class BaseControl {
	public static final Logger LOG = Logger.getLogger("BaseControl");
	
	static final String ADD_METHOD_ULFILE = "addUploadFile";
	// This attribute is to set other data to map, generally, that is multi-data (...)
	protected BaseOutForm outForm = new BaseOutForm();
	
	
	/**
	 * Called in View model
	 * @param request
	 * @param response
	 * @return
	 * @throws PortletException
	 * @throws IOException
	 */
	public  BaseOutForm init(RenderRequest request, RenderResponse response)
    throws PortletException, IOException {
		LOG.debug("init render.START");
		LOG.debug("init render.END");
	    // The default returns no output form, so a subclass has to override this to supply data
	    // for the view page.
	    return null;
    }
	
	/**
	 * Called in Edit model
	 * @param req
	 * @param mapData Map store of request data with key paramName, value paramValue
	 * @param response
	 * @return
	 * @throws PortletException
	 * @throws IOException
	 */
	public BaseOutForm init(ActionRequest req, Map<String, Object> mapData,
			ActionResponse response)
	    throws PortletException, IOException {
		LOG.debug("init action.START");
		LOG.debug("init action.END");
	    // This signature, (ActionRequest, Map, ActionResponse), is the shape action handlers take,
	    // so a handler named init falls back to this no-op, which returns null.
	    return null;
    }
	
	//-------------------------------------------------------
	// Utility methods
	//-------------------------------------------------------
	/**
	 * Get Form data from the request data map
	 * @param  reqMap map of request data
	 * @param  clazz Class of In-Form filling request data
	 * @return Object InForm filling request data
	 */
	public static BaseInForm getData(Map<String, Object> reqMap, Class clazz) {
		return ReqUtil.getData(reqMap, clazz);
	}
	
	/**
	 * Get map contains data input from Edit model (Form input, Link(Url) query parameter) 
	 * If there is multipart data, attached files are stored as FileItem values.
	 * @param  req client request
	 * @return map of field name and field value
	 */

	public static Map<String, Object>  getMapData(ActionRequest req) {
		// Data map returned.
		Map<String, Object> result = new HashMap<String, Object>();
		LOG.debug("getMapData.START:");

		// The content type alone picks the path; ordinary posts never touch FileUpload.
		if (!PortletFileUpload.isMultipartContent(req)) {
			// Normal form, not multipart type
			LOG.debug("Normal form.");
			
			Enumeration<String> keyEnum = req.getParameterNames();
			while (keyEnum.hasMoreElements()) {
				String fieldName = keyEnum.nextElement();
				// getParameter returns only the first value of a multi-valued parameter, so a
				// group of checkboxes with one name yields just one entry.
				result.put(fieldName, req.getParameter(fieldName));
			}
			
			return result;
		}
		
		LOG.debug("Multipart form.");
		// Create a factory for disk-based file items
		FileItemFactory fileItemFactory = new DiskFileItemFactory();
		// Create a new file upload handler
		PortletFileUpload portletFU = new PortletFileUpload(fileItemFactory);

		// Parse the request
		try {
			// If parsing throws, the catch below only logs it, and the caller gets an empty map
			// instead of an exception.
			List items = portletFU.parseRequest(req);
			for (Iterator it = items.iterator(); it.hasNext();) {
				FileItem fit = (FileItem) it.next();
				String fieldName = fit.getFieldName();

				if (fit.isFormField()) {
					// Text fields are stored as String and file parts as FileItem, so callers must
					// check a value's type before casting; when a field name repeats, the later
					// part overwrites the earlier one.
					String value = fit.getString();

					LOG.debug("Set Form field:" + fieldName + "=" + value);

					result.put(fieldName, value);
				} else {
					LOG.debug("Reach attached file."
							+ "FieldName= "
							+ fieldName
							+ ";Name="
							+ fit.getName()
							+ ";Size="
							+ fit.getSize());

					result.put(fieldName, fit);
				}
			}
		} catch (FileUploadException e) {
			LOG.error("Parsing the request", e);
		}
		LOG.debug("getMapData.END");
		return result;
	}	
}
