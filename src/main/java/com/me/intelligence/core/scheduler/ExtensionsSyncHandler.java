/*
 * Downloads a packaged extension catalog through the DMS download framework, checks its SHA-256
 * checksum against the stored download metadata, extracts it, and loads per-module extension JSON
 * into the EAExtensions, EAExtensionsVersion and EADependencyExtensions tables. downloadMetaFile
 * drives the download and, when it gets status 0, calls downloadTemplateFile, which validates the
 * file and hands it to extractExtensionZip and extractFromArchive. initSync then reads an index
 * JSON, finds each listed version file under the client data directory, and passes its
 * extensionList to insertTemplate. insertTemplate builds new DataObjects from the JSON, reads the
 * current rows, and applies the difference through updateDo. The only shared state is the lazily
 * created instance and the static component and feature names used in the download request.
 */
package com.me.intelligence.core.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DMSDownloadUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.constants.ExtensionsConstants;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the extensions meta file and syncs the extension templates into the database.
 *
 */
public class ExtensionsSyncHandler {

    private static final Logger LOGGER = Logger.getLogger(ExtensionsSyncHandler.class.getName());
    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static ExtensionsSyncHandler templatesSyncHandler = null;
    /**
     * Component name sent with every download request in downloadMetaFile.
     */
    private static String componentName = "EI";
    /**
     * Used both as the download feature name and as the FEATURE_NAME key when downloadTemplateFile
     * looks up the expected checksum, so the two lookups always refer to the same feature.
     */
    private static final String FEATURENAME = "extension";
    private ExtensionsSyncHandler() {
    }
    /**
     * Returns the shared instance, creating it on the first call and returning that same object
     * afterwards.
     */
    public static ExtensionsSyncHandler getInstance() {
        if (templatesSyncHandler == null) {
            templatesSyncHandler = new ExtensionsSyncHandler();
        }
        return templatesSyncHandler;
    }
    
    /**
     * Expects a JSON object whose "EXTENSION" member maps each module key to an object with a
     * "versions" map, each version giving a relative "filePath" and a "schemaVersion". Every
     * exception inside, including the path check's APIException, is caught and logged here, so one
     * bad version ends the rest of the sync without reaching the caller.
     */
    public void initSync(String templateFilePath) throws Exception {
    	File templatesFile = new File(templateFilePath);
		try (FileInputStream fileInputStream = new FileInputStream(templatesFile)){
			String jsonTxt = IOUtils.toString(fileInputStream, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonTxt);
			if (jsonObject.has("EXTENSION")) {
				JSONObject templates = jsonObject.getJSONObject("EXTENSION");
				if(templates!= null && !templates.isEmpty()) {
					// Module keys are sorted so modules are written in a fixed lexical order,
					// while version keys inside a module follow the JSONObject's own iteration
					// order.
					for(Object templateType :Arrays.stream(templates.keySet().toArray()).sorted().toArray()) {	
						String key = (String) templateType;
						JSONObject template = templates.getJSONObject(key);
						JSONObject versions = template.getJSONObject("versions");
						for (String versionId : versions.keySet()) { 
							JSONObject version = versions.getJSONObject(versionId);
							String filePathdb = version.getString("filePath");
							String schemaVersion = version.getString("schemaVersion");
							// The JSON path is appended to the base directory with no separator
							// added, so filePathdb must be relative to that directory.
							String baseDirPath = DCMetaDataUtil.getInstance().getClientDataDir() + 
									 ExtensionsConstants.OUT_FILE_PATH;
							String filePath = baseDirPath + filePathdb;
							File versionFile = new File(filePath);
							// Canonical resolution catches traversal that the character check
							// alone might miss: a filePath such as "x/../../other.json" resolves
							// above the base directory, fails isWithinDirectory and aborts the
							// sync through the outer catch.
							if (FileAccessUtil.isPathHasVulnerableChars(filePathdb) || !isWithinDirectory(new File(baseDirPath), versionFile)) {
								LOGGER.log(Level.SEVERE, "Path traversal attempt found in the filename {0}", new Object[] { filePathdb });
								throw new APIException("FILE0002");
							}
							try (FileInputStream versionInputStream = new FileInputStream(versionFile)) {
								String fileContent = IOUtils.toString(versionInputStream, "UTF-8");
								JSONObject templateObject = new JSONObject(fileContent);
								JSONArray jsonArray = templateObject.getJSONArray("extensionList");
								// The module key from the "EXTENSION" map becomes the MODULE
								// column, and the version's schemaVersion scopes which database
								// rows are diffed.
								insertTemplate(jsonArray, key, schemaVersion);

							}
						}
					}
					// Logged only when the "EXTENSION" object has at least one module and every
					// version file was processed without an exception.
					LOGGER.log(Level.INFO, "Templates updates completed successfully at {0}", SyMUtil.getCurrentTimeInMillis());
				}
			} else {
				LOGGER.log(Level.WARNING, "Templates not found in downloaded JSON");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in TemplatesSyncHandler - initSync ", e);
		}
	}
    
    /**
     * Reads the module's current EAExtensions rows as the old side of the extension diff.
     * Filtering is by module only, and the inner join returns only extensions that have at least
     * one version row.
     */
    public DataObject getTemplatesMetaDOFromDB(String module, String schemaVersion) throws Exception {
    	SelectQuery selectQuery = new SelectQueryImpl(new Table("EAExtensions"));
    	selectQuery.addJoin(new Join("EAExtensions", "EAExtensionsVersion",
				new String[] { "EXTENSIONS_ID" }, new String[] { "EXTENSIONS_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(new Column("EAExtensions", "*"));
		Criteria criteria = new Criteria(new Column("EAExtensions", "MODULE"), module, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		return SyMUtil.getPersistence().get(selectQuery);
	}
    
    /**
     * Reads the current version rows for one module and schema version, plus their dependency
     * rows, as the old side of the version diff.
     */
    public DataObject getTemplatesDOFromDB(String module, String schemaVersion) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("EAExtensions"));
		selectQuery.addJoin(new Join("EAExtensions", "EAExtensionsVersion",
				new String[] { "EXTENSIONS_ID" }, new String[] { "EXTENSIONS_ID" }, Join.INNER_JOIN));
		// The left join keeps versions with no dependencies, and matching on extension, version
		// and schema version ties each dependency to exactly one version row.
		selectQuery.addJoin(new Join("EAExtensionsVersion", "EADependencyExtensions",
				new String[] { "EXTENSIONS_ID", "VERSION", "SCHEMA_VERSION" }, new String[] { "EXTENSIONS_ID", "VERSION", "SCHEMA_VERSION" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(new Column("EAExtensionsVersion", "*"));
		selectQuery.addSelectColumn(new Column("EADependencyExtensions", "*"));
		Criteria criteria = new Criteria(new Column("EAExtensions", "MODULE"), module, QueryConstants.EQUAL);
		Criteria criteria1 = new Criteria(new Column("EAExtensionsVersion", "SCHEMA_VERSION"), schemaVersion, QueryConstants.EQUAL);
		criteria = criteria.and(criteria1);
		selectQuery.setCriteria(criteria);
		return SyMUtil.getPersistence().get(selectQuery);
	}

    /**
     * Adds rows to the two DataObjects passed in instead of returning a result: one EAExtensions
     * row goes into metaObject, and each "versions" entry adds a version row plus its dependency
     * rows to dataObject. Numeric fields arrive as JSON strings and go through Long.parseLong, so
     * a missing or non-numeric value throws and ends the module's sync.
     */
    public void getTemplatesDOFromJSON(JSONObject template, String module, String schemaVersion, DataObject dataObject, DataObject metaObject) throws Exception {
		Row row = new Row("EAExtensions");
		row.set("EXTENSIONS_ID", template.getString("identifier"));
		row.set("NAME", template.getString("name"));
		row.set("DESCRIPTION", template.getString("description"));
		row.set("STABLE_VERSION", Long.parseLong(template.getString("stableVersion")));
		row.set("USE_CASE" , template.getString("useCase"));
		// Converts platform IDs to names, for example "1,3" becomes "windows,linux"; an unknown ID
		// adds an empty name, so "1,9" becomes "windows,". An entry that is not a plain integer,
		// such as " 2" with a space, makes Integer.valueOf throw.
		String[] platformIDs = template.getString("platforms").split(",");
		String platforms = "";
		for(int i = 0 ; i< platformIDs.length;  i++ ) {
			platforms = platforms+ getPlatformNameFromPlatformID(Integer.valueOf(platformIDs[i]));
			if(i < platformIDs.length-1)
				platforms = platforms +",";
		}
		row.set("PLATFORMS", platforms);
		row.set("MODULE", module);
		JSONObject versions = template.getJSONObject("versions");
		for (String versionKey : versions.keySet()) { 
			JSONObject version = versions.getJSONObject(versionKey);
			Row versionRow = new Row("EAExtensionsVersion");
			versionRow.set("EXTENSIONS_ID", template.getString("identifier"));
			versionRow.set("VERSION", Long.parseLong(version.getString("version")));
			versionRow.set("RELEASE_NOTES", version.getString("releaseNote"));
			versionRow.set("DISPLAY_VERSION", version.getString("displayVersion"));
			versionRow.set("FILE_PATH", version.getString("filePath"));
			versionRow.set("CHECKSUM", version.getString("checksum"));
			versionRow.set("CHECKSUMTYPE", version.getString("checksumtype"));
			versionRow.set("RELEASE_NOTES", version.getString("releaseNote"));
			versionRow.set("SCHEMA_VERSION", schemaVersion);
			versionRow.set("COMPATIBLE_VERSION", Long.parseLong(version.getString("compatibleVersion")));
			versionRow.set("DB_UPDATED_TIME", Long.parseLong(version.getString("releaseTime")));
			versionRow.set("PROBLEM_STATEMENT", version.getString("problemStatement"));
			versionRow.set("SOLUTION", version.getString("solution"));
			versionRow.set("KEY_FEATURE", version.getString("keyFeature"));
			versionRow.set("SCREEN_SHORT_FILE_PATH", version.getString("screenShotPath"));
			versionRow.set("SCREEN_SHORT_FILE_NAME", version.getString("screenShotName"));
			if(version.has("dependencyTemplates")) {
				JSONArray depTemps = version.getJSONArray("dependencyTemplates");
				// Each element of "dependencyTemplates" must be a JSON object, otherwise the cast
				// throws.
				for (Object temps : depTemps) { 
					JSONObject dependencyTemplatesObject = (JSONObject) temps;
					Row depTempsRow = new Row("EADependencyExtensions");
					depTempsRow.set("EXTENSIONS_ID", template.getString("identifier"));
					depTempsRow.set("VERSION", Long.parseLong(version.getString("version")));
					// The template ID is stored as whatever JSON value it holds, unlike the
					// version, which must be a numeric string.
					depTempsRow.set("DEPENDENCY_EXTENSIONS_ID", dependencyTemplatesObject.get("templateId"));
					depTempsRow.set("DEPENDENCY_EXTENSIONS_VERSION", Long.parseLong(dependencyTemplatesObject.getString("version")));
					depTempsRow.set("MODULE", module);
					depTempsRow.set("SCHEMA_VERSION", schemaVersion);
					dataObject.addRow(depTempsRow);
				}

			}
			dataObject.addRow(versionRow);
		}
		metaObject.addRow(row);
		LOGGER.log(Level.INFO, "DO constructed from JSON for module : {0}", module);
	}

    /**
     * When nothing exists in the database, the whole new DataObject is returned so that every row
     * is written; otherwise currentDO.diff(newDO) supplies only the changes. updateDo treats a
     * null result as nothing to update.
     */
    public DataObject getTemplatesDiffDO(DataObject currentDO, DataObject newDO) throws Exception {
    	DataObject modifiedDO = null;
		if (currentDO != null && !currentDO.isEmpty()) {
			modifiedDO = currentDO.diff(newDO);
			LOGGER.log(Level.FINE, "templates old DO : {0} ", currentDO);
			LOGGER.log(Level.FINE, "templates new DO : {0} ", newDO);
			LOGGER.log(Level.FINE, "modified templates diff DO : {0}", modifiedDO);
		} else {
			LOGGER.log(Level.INFO, "Templates Data does not exist in DB - trying to update complete downloaded data");
			modifiedDO = newDO;
		}
		return modifiedDO;
	}
    
    /**
     * Builds the complete new state for all templates of the module first, then writes the
     * extension rows before the version and dependency rows, which carry the same EXTENSIONS_ID.
     */
    public void insertTemplate(JSONArray templates, String module, String schemaVersion) throws Exception {
		DataObject newVersionDO = SyMUtil.getPersistence().constructDataObject();
		DataObject newMetaDO = SyMUtil.getPersistence().constructDataObject();
		for (Object template : templates) {
			JSONObject templateJSON = (JSONObject) template;
			String moduleIdentifier = templateJSON.getString("identifier");
			LOGGER.log(Level.INFO, "Get DO from downloaded JSON file for module : {0} ", moduleIdentifier);
			getTemplatesDOFromJSON(templateJSON, module, schemaVersion, newVersionDO, newMetaDO);
		}
		LOGGER.log(Level.INFO, "Get DO from DB for module : {0} ", module);
		// The extension diff covers all of the module's extensions, while the version diff below
		// is limited to the given schema version.
		DataObject currentMetaDO = getTemplatesMetaDOFromDB(module, schemaVersion);
		updateDo(currentMetaDO, newMetaDO);
		LOGGER.log(Level.INFO, "Get Diff DO for module : {0} ", module);
		DataObject currentDO = getTemplatesDOFromDB(module, schemaVersion);
		updateDo(currentDO, newVersionDO);
     }
    
    /**
     * Applies the difference between the current and new DataObjects, for example when the
     * database is empty the whole new DataObject is passed to DataAccess.update.
     */
    public void updateDo(DataObject currentDO, DataObject newVersionDO)throws Exception {
    	DataObject modifiedDO = getTemplatesDiffDO(currentDO, newVersionDO);
		if (modifiedDO != null) {
			DataAccess.update(modifiedDO);
		} else {
			LOGGER.log(Level.INFO, "************* No updates in templates *************");
		}
    }
    /**
     * Resolves both paths to canonical form so ".." segments and links are settled first. The
     * trailing separator keeps a sibling from matching: with base "/data/out", the file
     * "/data/outside/a.json" does not start with "/data/out/" and is rejected.
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
    	String basePath = baseDir.getCanonicalPath();
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return file.getCanonicalPath().startsWith(prefix);
    }
    /**
     * Maps 1, 2 and 3 to windows, mac and linux; any other ID maps to an empty name.
     */
    private String getPlatformNameFromPlatformID(Integer platformID) {
    	if (platformID == 1) {
    		return  "windows";
    	} else if (platformID == 2) {
    		return  "mac";
    	} else if (platformID == 3) {
    		return "linux";
    	}
    	return "";
    }
    /**
     * Returns true only when the download status is 0; a not-modified reply, a failed download or
     * any exception all return false. On success the new Last-Modified time is stored and the file
     * is checksum-validated and extracted, but the extraction result is only logged and does not
     * change the return value.
     */
    public boolean downloadMetaFile(String outFilePath) {
		Boolean success = false;
		try {

			Properties headers = new Properties();
			headers.put("Pragma", "no-cache");
			headers.put("Cache-Control", "no-cache");

			String oldLastModifiedTime = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI()
					.getSyncModificationTime();
			// The stored sync time is sent as If-Modified-Since so the server can skip an
			// unchanged file; with no stored time the download is unconditional.
			if (oldLastModifiedTime != null && !oldLastModifiedTime.equals("")) {
				headers.put("If-Modified-Since", oldLastModifiedTime);
			}

			DownloadStatus downloadStatus = null;
			// Default status used when no download event comes back, which sends control to the
			// failure branch.
			int statusCode = 10008;

			DMSDownloadEvent downloadEvent = DMSDownloadUtil.getInstance().downloadRequestedFileForComponent(componentName,
					FEATURENAME, outFilePath, (Properties) null, headers);
			if (downloadEvent != null) {
				downloadStatus = downloadEvent.getDownloadStatus();
				statusCode = downloadStatus.getStatus();
			}

			// downloadStatus is non-null here, because a status of 0 can only come from a returned
			// event.
			if (statusCode == 0) {
				success = true;
				String lastModifiedTime = downloadStatus.getLastModifiedTime();
				if (lastModifiedTime != null && !lastModifiedTime.equals("")) {
					IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().updateSyncModificationTime(lastModifiedTime);
				}
				LOGGER.log(Level.INFO, "Successfully Downloaded the  File : {0}",
						new Object[] { ExtensionsConstants.OUT_FILE_NAME_JSON });
				Boolean extractStatus = downloadTemplateFile(outFilePath);
				LOGGER.log(Level.INFO, "Zip Extract status  : {0}", new Object[] { extractStatus });
			} else if (statusCode == 10010) {
				LOGGER.log(Level.INFO, "Downloaded File: {0}  is not modified ",
						new Object[] { ExtensionsConstants.OUT_FILE_NAME_JSON });
			} else {
				LOGGER.log(Level.INFO, " Download Failed for  File : {0}",
						new Object[] { ExtensionsConstants.OUT_FILE_NAME_JSON });
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while Downloading {0} {1}",
					new Object[] { ExtensionsConstants.OUT_FILE_NAME_JSON, e });
		}
		return success;
	}
    
    /**
     * Looks up the feature's FEATURE_ID, reads the expected FILE_CHECKSUM from its DMSDownloadMeta
     * row, checks the downloaded file's SHA-256 against it, and on a match extracts into the
     * "ei-crs" folder under the client data directory. A missing row, a null or non-matching
     * checksum, or an extraction exception is caught and logged, and the method returns false.
     */
    public boolean downloadTemplateFile(String templateFilePath) throws Exception {
    	Boolean extractStatus = false;
		try {
			Long featureId = (Long) DBUtil.getValueFromDB("DMSDownloadFeatures", "FEATURE_NAME", FEATURENAME, "FEATURE_ID");
			Row dmsDownloadMetaRow = DBUtil.getRowFromDB("DMSDownloadMeta", "FEATURE_ID", featureId);
			String checkSum = dmsDownloadMetaRow.getString("FILE_CHECKSUM");
			dmsDownloadMetaRow.getLong("FILE_VERSION");
			if (checkSum != null && ChecksumProvider.getInstance().ValidateSHA256CheckSum(templateFilePath, checkSum, Boolean.TRUE)) {				
				String outputFilePath = DCMetaDataUtil.getInstance().getClientDataDir() + ExtensionsConstants.OUT_FILE_PATH + "ei-crs"+File.separator;
				extractStatus = extractExtensionZip(templateFilePath, outputFilePath);
			} else {
				throw new Exception("CheckSum Value Invalid or not matching");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while Downloading ZIP file");
		}
		return extractStatus;
	}
    /**
     * A source path starting with ".." is rebuilt against the parent of the working directory:
     * with working directory "/opt/app/bin" and source "../data/x.zip", the first two characters
     * are removed and the result is "/opt/app/data/x.zip". Any other source path is used as given.
     */
    public boolean extractExtensionZip(String sourceEXE, String destEXE) {
		boolean result = false;
		if (sourceEXE.startsWith("..")) {
			String path = "";
			try {
				File f = new File(".");
				path = f.getCanonicalPath();
				File f1 = new File(path);
				path = f1.getParent();
				sourceEXE = sourceEXE.replaceFirst("..", "");
				path = path + sourceEXE;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while finding working directory", e);
			}
			sourceEXE = path;
		}
		boolean unzipStatus = extractFromArchive(sourceEXE, destEXE);
		if (unzipStatus) {
			LOGGER.log(Level.INFO, "File extracted successfully");
			return true;
		} else {
			LOGGER.log(Level.INFO, "File was not extracted successfully");
			return false;
		}
	}
    
    /**
     * Builds a sanitizer rule that keeps the default rule's name, action and maximum level but
     * passes its own limits, then tries the extraction up to two times. The first success returns
     * true; if the second attempt also throws, it returns false.
     */
    private boolean extractFromArchive(String zipFile, String destination) {
		LOGGER.log(Level.INFO, "Extracting from archive..");
		ZipSanitizerRule defaultRule = new ZipSanitizerRule();
		ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(), defaultRule.getAction(), -1L,
				defaultRule.getMax_level(), 10000, null,
				null, null, null);
		int numOfRetries = 2;
		while (numOfRetries > 0) {
			try {
		        ZSecZipSanitizer.extractToFolder(zipSanitizerRule, new File(zipFile), new File(destination), true);
				break;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, " Exception occured while extracting file : " + zipFile, e);
				if (numOfRetries == 1) {
					return false;
				}
			}
			numOfRetries--;
		}
		return true;
	}
}
