/*
 * Loads per-item-type field metadata from a fields.xml file once, at class initialization, and
 * exposes it with fixed folder-type lists through public static fields. The static block walks
 * each item element and fills fieldDetails under the item's type attribute: all field names, the
 * UI column order, the sorted searchable fields and the default sort. Along the way it also fills
 * the shared i18nKeys, fieldsSearchType and default-search maps. Any exception stops the load and
 * is only logged, so later items stay missing.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MailboxExplorerConstants {

	/**
	 * Item type to an object with fields, UIFields, searchableFields, sortField and isAscending,
	 * as built at the end of each item loop.
	 */
	public static JSONObject fieldDetails = new JSONObject();

	public static List<String> knownFolderTypes = Arrays.asList("Calendar", "Contact", "ContactGroup", "Journal", "Mail", "Post", "Note", "Task");

	public static List<String> searchFolderTypes = Arrays.asList("Calendar", "Contact", "ContactGroup", "Journal", "Mail", "Post", "Note", "Task");

	/**
	 * Filled per instance, so every new MailboxExplorerConstants reads the default-locale bundle
	 * again; its labels follow the order of the sorted searchFolderTypes.
	 */
	public List<String> searchFolderTypesUI = getFolderTypes();

	public static List<String> foldersWithImportance = Arrays.asList("Mail", "Post", "Task", "Unknown");

	public static List<String> restoreDataFields = Arrays.asList("ITEM_ID", "ITEM_SIZE", "FILE_NAME", "PATH_ID", "FOLDER_UNIQUE_ID", "PARENT_FOLDER_ID", "CHANGE_KEY", "ENTRY_ID", "PR_CHANGE_KEY", "CHANGE_TYPE", "ITEM_TYPE", "IS_READ", "BACKUP_IDENTIFIER");

	public static List<String> dateTimeFields = Arrays.asList("StartTime","EndTime","Date","Sent Time","Received Time","PostedOn","DueDate", "StartDate", "LAST_MODIFICATION_TIME");

	/**
	 * Keyed by field name alone, so a field name shared by several item types keeps the
	 * search-type read last.
	 */
	public static JSONObject fieldsSearchType = new JSONObject();

	public static JSONArray commonUIFields = new JSONArray(Arrays.asList("ITEM_TYPE","AttachmentList","BodyType","Importance","FOLDER_UNIQUE_ID","Subject","Title","Name","FullName","originalId","index"));
	
	/**
	 * Keyed by field name alone, so a name shared by several item types keeps the last ui-name
	 * read.
	 */
	public static JSONObject i18nKeys = new JSONObject();
	
	public static JSONObject defaultSearchFields = new JSONObject();
	
	/**
	 * Distinct default search field names across all item types, in the order they are first seen.
	 */
	public static List<String> defaultSearchFieldsArray = new ArrayList<String>();
	
	public static List<String> retentionAppliedMsgTypes = Arrays.asList("Mail", "Journal");

	private List<String> getFolderTypes() {
		List<String> folderTypes = new ArrayList<String>();
		RmpResourceBundle o365ResourceBundle = new RmpResourceBundle(I18NUtil.getDefaultLocale());
		folderTypes.add(0,o365ResourceBundle.getString("rmp.exchange.calender"));
		folderTypes.add(1,o365ResourceBundle.getString("rmp.exchange.contacts"));
		folderTypes.add(2,o365ResourceBundle.getString("rmp.exchange.backup.explorer.contact_group"));
		folderTypes.add(3,o365ResourceBundle.getString("rmp.exchange.backup.explorer.journal"));
		folderTypes.add(4,o365ResourceBundle.getString("rmp.admin.server.Mail"));
		folderTypes.add(5,o365ResourceBundle.getString("rmp.o365.configuration.note"));
		folderTypes.add(6,o365ResourceBundle.getString("rmp.exchange.backup.explorer.post"));
		folderTypes.add(7,o365ResourceBundle.getString("rmp.exchange.backup.explorer.task"));
		return folderTypes;
	}

	/**
	 * The integrated layout reads conf/rmpdb/RMP_O365/fields.xml; otherwise conf/O365/fields.xml
	 * under the root directory.
	 */
	private static final String FIELDS_XML = GeneralUtil.isRMPIntegratedToOMP() ? (RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "rmpdb" + File.separator+"RMP_O365" + File.separator + "fields.xml"):(RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "O365" + File.separator + "fields.xml");

	static {
		try {
			// Sorts in place, which the fixed-size Arrays.asList list allows; the result is
			// Calendar, Contact, ContactGroup, Journal, Mail, Note, Post, Task, matching the label
			// order in getFolderTypes.
			Collections.sort(searchFolderTypes);
			File file = new File(FIELDS_XML);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Both external entity kinds are switched off before the parser is built, so the file
			// cannot pull in outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			Element rootElement = document.getDocumentElement();
			NodeList items = rootElement.getElementsByTagName("item");
			for(int i = 0; i < items.getLength(); i++) {
				Element item = (Element)items.item(i);
				String itemType = item.getAttribute("type");
				// Assumes every item has a fields child; without one this throws, and all
				// remaining items are skipped.
				Element Fields = (Element)item.getElementsByTagName("fields").item(0);
				NodeList fields = Fields.getElementsByTagName("field");
				JSONArray fieldsArray = new JSONArray();
				JSONArray uiFieldsArray = new JSONArray();
				ArrayList<String> searchableFields = new ArrayList<String>();
				String sortfield = "";
				boolean isAscending = true;
				String defaultSearchField = "";
				for(int j = 0; j < fields.getLength(); j++) {
					Element field = (Element)fields.item(j);
					String fieldName = field.getAttribute("name");
					i18nKeys.put(fieldName, field.getAttribute("ui-name"));
					fieldsArray.put(fieldName);
					boolean isShownInUI = Boolean.parseBoolean(field.getAttribute("ui"));
					if(isShownInUI) {
						// A missing ui-index gives NumberFormatException, ending the whole load.
						int index = Integer.parseInt(field.getAttribute("ui-index"));
						// Putting at an index pads the array with nulls. For example, ui-index
						// values 3 and 1 give [null, f1, null, f3].
						uiFieldsArray.put(index, fieldName);
					}
					boolean isSearchable = Boolean.parseBoolean(field.getAttribute("searchable"));
					if(isSearchable) {
						searchableFields.add(fieldName);
						fieldsSearchType.put(fieldName, field.getAttribute("search-type"));
						// Only the attribute's presence counts, not its value; if several fields
						// carry it, the last one wins for the type.
						if (field.hasAttribute("default-search-field")) {
							defaultSearchField = fieldName;
							defaultSearchFields.put(itemType, defaultSearchField);
							if (!defaultSearchFieldsArray.contains(defaultSearchField)) {
								defaultSearchFieldsArray.add(defaultSearchField);
							}
						}
					}
					// If several fields are marked, the last one wins. A missing isAscending reads
					// as "" and parses to false, meaning descending. With no marked field,
					// sortField stays "" and isAscending stays true.
					if(field.hasAttribute("default-sort") && Boolean.parseBoolean(field.getAttribute("default-sort"))){
						sortfield = fieldName;
						isAscending = Boolean.parseBoolean(field.getAttribute("isAscending"));
					}
				}
				Collections.sort(searchableFields);
				fieldDetails.put(itemType, new JSONObject()
						.put("fields", fieldsArray)
						.put("UIFields", uiFieldsArray)
						.put("searchableFields", new JSONArray(searchableFields))
						.put("sortField", sortfield)
						.put("isAscending", isAscending));

			}
		}
		catch(Exception e) {
			// Values already put into the static maps remain; nothing is rethrown.
			LogWriter.office365.severe("Exception in MailboxExplorerConstants static block: "+LogWriter.getStackTrace(e));
		}
	}
}
