package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.factory.ExtensionsFactoryProvider;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the extensions catalogue: queries on the EA extension tables and JSON shaping for
 * the responses. Most methods log a failure and return null, zero or an empty value instead of
 * throwing.
 */
public class ExtensionsUtils 
{

    private static final Logger LOGGER = Logger.getLogger(ExtensionsUtils.class.getName());

    /**
     * get the schema version of the module for the given extension Id
     * @param extensionsID extension Id
     * @return schemaVersion of the extension's module, or null if not found
     */
    public String getSchemaVersion(String extensionsID)
    {
        try {
            LOGGER.log(Level.INFO, "Get the extension version info");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensionsSchemaVersion"));
            selectQuery.addJoin(new Join("EAExtensionsSchemaVersion", "EAExtensions", new String[]{"MODULE"}, new String[]{"MODULE"}, 2));
            selectQuery.addSelectColumn(new Column("EAExtensionsSchemaVersion", "*"));
            selectQuery.addSelectColumn(new Column("EAExtensions", "*"));
            Criteria criteria = new Criteria(new Column("EAExtensions", "EXTENSIONS_ID"), extensionsID, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // Null is returned both when no row matches and when the query fails, so callers
            // cannot tell the two apart. Only the first matching row is read.
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("EAExtensionsSchemaVersion");
            String schema_version = row.getString("SCHEMA_VERSION");
            return schema_version;
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on get schema version for Extension");
            return null;
        }
    }

    /**
     * this method is used to get the dependencies extension details
     * @param extensionsID extension primary Id
     * @param versionID version of extension
     * @param schemaID schema version
     * @return table object of thr extension
     */
    public DataObject checkDependencies(String extensionsID, Long versionID, String schemaID)
    {
        try {
            LOGGER.log(Level.INFO, "check the extension dependencies information");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EADependencyExtensions"));
            selectQuery.addSelectColumn(new Column("EADependencyExtensions", "*"));
            Criteria templatecriteria = new Criteria(new Column("EADependencyExtensions", "EXTENSIONS_ID"), extensionsID, 0);
            templatecriteria = templatecriteria.and(new Criteria(new Column("EADependencyExtensions", "VERSION"), versionID, 0));
            templatecriteria = templatecriteria.and(new Criteria(new Column("EADependencyExtensions", "SCHEMA_VERSION"), schemaID, 0));
            selectQuery.setCriteria(templatecriteria);
            // Null means the query failed, while an empty DataObject means no dependencies;
            // callers check for both.
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            return dataObject;
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on get dependencies for Extension");
            return null;
        }
    }

    /**
     * this method used to get the module name of the given extension Id
     * @param extensionsID extension primary Id
     * @return module name of the given table
     */
    public String getModuleName(String extensionsID)
    {
        String moduleName = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensions"));
            Criteria criteria = new Criteria(new Column("EAExtensions", "EXTENSIONS_ID"), extensionsID, 0);
            selectQuery.addSelectColumn(new Column("EAExtensions", "*"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // Any exception, not only DataAccessException, leaves the result null.
            if (dataObject != null && !dataObject.isEmpty()) {
                Row extensionRow = dataObject.getRow("EAExtensions");
                moduleName = extensionRow.getString("MODULE");
                LOGGER.log(Level.INFO, "module name of given extension{0}", new Object[]{moduleName});
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception on getting module name");
        }

        return moduleName;
    }

    /**
     * this method is used to check the dependencies of the given extension ID are edited by user
     * @param extensionsID extension primary Id
     * @param extensionsVersion version of the given extension
     * @return return the JSONObject with the edited status and the edited extension names with their versions
     */
    public JSONObject checkExtensionInstalled(String extensionsID, Long extensionsVersion)
    {
        // Stays empty when the module is unknown, when nothing is edited, or when a query throws
        // DataAccessException; other exceptions reach the caller.
        JSONObject jsonObject = new JSONObject();
        try {
            String module = this.getModuleName(extensionsID);
            if (module != null) {
                String currentSchemaVersion = this.getSchemaVersion(extensionsID);
                DataObject dataObject = this.checkDependencies(extensionsID, extensionsVersion, currentSchemaVersion);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator extensionIdItr = dataObject.getRows("EADependencyExtensions");
                    while (extensionIdItr.hasNext()) {
                        Row extensionIdRow = (Row)extensionIdItr.next();
                        String dependencyId = extensionIdRow.getString("DEPENDENCY_EXTENSIONS_ID");
                        Long version = extensionIdRow.getLong("DEPENDENCY_EXTENSIONS_VERSION");
                        String moduleName = this.getModuleName(dependencyId);
                        Boolean dependencyEdited = ExtensionsFactoryProvider.getObjectByModule(moduleName).checkExtensionEdited(dependencyId);
                        // Any edited dependency sets status to "edited" and adds its name with the
                        // version from the dependency row. Two entries with the same name keep
                        // only the last version.
                        if (dependencyEdited) {
                            LOGGER.log(Level.INFO, "Extension dependency is edited::{0}", new Object[]{dependencyId});
                            jsonObject.put("status", "edited");
                            jsonObject.put(this.getExtensionName(dependencyId), version);
                        }
                    }
                }
                // The extension itself is checked after its dependencies. It sets the same
                // "edited" status, with its own name and version as the key.
                Boolean dependencyEdited = ExtensionsFactoryProvider.getObjectByModule(module).checkExtensionEdited(extensionsID);
                if (dependencyEdited) {
                    LOGGER.log(Level.INFO, "Extension is edited::{0}", new Object[]{extensionsID});
                    jsonObject.put("status", "edited");
                    jsonObject.put(this.getExtensionName(extensionsID), extensionsVersion);
                }
            }
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on Get status");
        }
        return jsonObject;
    }

    /**
     * used to seperate the dependencies json object based on the module
     * @param dependencies json object for edited dependencies
     * @param responseMap jsonobject with edited prefix
     */
    public void dependencyJsonConvertor(JSONObject dependencies, JSONObject responseMap)
    {
        String moduleName = responseMap.getString("moduleName");
        if (dependencies.keySet() != null && dependencies.keySet().contains(moduleName)) {
            // Groups responseMap under its own "moduleName" and creates the array on first use. A
            // responseMap without that key throws JSONException.
            dependencies.getJSONArray(moduleName).put(responseMap);
        } else {
            JSONArray value = new JSONArray();
            value.put(responseMap);
            dependencies.put(moduleName, value);
        }
    }

    /**
     * get the remote action details
     * @param template template json object
     * @return template json object
     */
    public JSONObject getRemoteActionJson(JSONObject template)
    {
        // This lookup sits outside the try, so a template without "stages" throws JSONException to
        // the caller instead of being logged.
        JSONObject stagesJson = template.getJSONObject("stages");
        LOGGER.log(Level.INFO, "get Remote action Details");
        try {
            for (String stageId : stagesJson.keySet()) {
                JSONObject stageJson = stagesJson.getJSONObject(stageId);
                String type = stageJson.getString("type");
                if (type.equals("REMOTE_ACTION")) {
                    JSONArray jsonArray = stageJson.getJSONArray("inputParameters");
                    // Only the first input parameter of a REMOTE_ACTION stage is rewritten. The
                    // template is changed in place, and the returned object is the same one passed
                    // in.
                    JSONObject moduleActionObj = jsonArray.getJSONObject(0);
                    String moduleActionId = moduleActionObj.getString("moduleActionID");
                    Long remoteID = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().getRemoteActionID(moduleActionId);
                    LOGGER.log(Level.INFO, "Remote action got for extension");
                    moduleActionObj.put("moduleActionID", remoteID);
                }
            }
        }
        catch (Exception e) {
            // A failure stops the loop, so stages already rewritten keep their remote ID while the
            // rest keep the original moduleActionID string.
            LOGGER.log(Level.SEVERE, "Exception while get the data from remote Action");
        }
        return template;
    }

    /**
     * read the downloaded file and parse its contents as a json object
     * @param downloadedFilePath download file path
     * @param depIds dependency ids to replace in the file contents, or null
     * @return template json object
     * @throws Exception exception with json object format
     */
    public JSONObject getDownloadedJSON(String downloadedFilePath, HashMap depIds) throws Exception
    {
        InputStream fis = null;
        JSONObject templateJSON = new JSONObject();
        try {
            String jsonString;
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(downloadedFilePath)) {
                fis = ApiFactoryProvider.getFileAccessAPI().readFile(downloadedFilePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined with nothing between them.
                // The reader uses the platform default charset.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                jsonString = sb.toString();
                // The text goes through Jackson only when replacements are given; the ids are
                // swapped in the tree, and the tree is printed back to text for the org.json parse
                // below.
                if (depIds != null) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode rootNode = objectMapper.readTree(jsonString);
                    this.updateJsonNodeValues(rootNode, depIds);
                    jsonString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
                }
                // templateJSON is replaced only once parsing succeeds. A missing file, a read
                // error or bad JSON all return an empty object, and the error is only logged.
                templateJSON = new JSONObject(jsonString);
                LOGGER.log(Level.FINE, "downloaded file exist, {0} ", new Object[]{templateJSON});
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Caught exception: ", e);
        }
        finally {
            // Closing here also covers the case where reading or parsing failed part way.
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (Exception closeException) {
                LOGGER.log(Level.SEVERE, "Caught exception while closing the file reader: ", closeException);
            }
        }
        return templateJSON;
    }

    /**
     * replace dependency extenison ids in the json node
     * @param rootNode json node data
     * @param replacements map of dependency ids to their replacement values
     */
    public void updateJsonNodeValues(JsonNode rootNode, HashMap<String, Long> replacements)
    {
        if (rootNode.isObject()) {
            ObjectNode objectNode = (ObjectNode)rootNode;
            Iterator fields = objectNode.fields();
            while (fields.hasNext()) {
                Map.Entry entry = (Map.Entry)fields.next();
                JsonNode valueNode = (JsonNode)entry.getValue();
                if (valueNode.isTextual()) {
                    String textValue = valueNode.asText();
                    // Only a string value that equals a map key exactly is replaced. Field names
                    // are never touched. A string held directly in an array goes to the recursion,
                    // which ignores non-container nodes, so it stays as it is.
                    if (!replacements.containsKey(textValue)) continue;
                    Long replaceValue = replacements.get(textValue);
                    LOGGER.log(Level.INFO, "Replaced dependency key {0} :: value {1}", new Object[]{textValue, replaceValue});
                    ((ObjectNode)rootNode).put((String)entry.getKey(), replaceValue.toString());
                    continue;
                }
                if (!valueNode.isObject() && !valueNode.isArray()) continue;
                this.updateJsonNodeValues(valueNode, replacements);
            }
        } else if (rootNode.isArray()) {
            for (JsonNode arrayElement : rootNode) {
                this.updateJsonNodeValues(arrayElement, replacements);
            }
        }
    }

    /**
     * get the extension name based on the extensionId
     * @param extensionID extension primary id
     * @return string with extension name
     */
    public String getExtensionName(String extensionID)
    {
        String extensionName = null;
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("EAExtensions", new Criteria(Column.getColumn("EAExtensions", "EXTENSIONS_ID"), extensionID, 0));
            // On DataAccessException the name stays null.
            Row row = dataObject.getFirstRow("EAExtensions");
            extensionName = row.getString("NAME");
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "exception while closing while get dependency name ", e);
        }
        return extensionName;
    }

    /**
     * this method is used to check the extensions is newly installed or updated
     * @param extensionID extension primary id
     * @param version version of the given extension
     * @param moduleName module name od the given extension
     * @return integer status of the extension
     */
    public int checkInstalledStatus(String extensionID, Long version, String moduleName)
    {
        int status = 0;
        try {
            Long installedVersion = ExtensionsFactoryProvider.getObjectByModule(moduleName).getExtensionVersion(extensionID);
            if (installedVersion != null) {
                // 0 means not installed or the lookup failed, 2 means the offered version is newer
                // than the installed one, and 1 covers an equal or older offered version. For
                // example offered 5 against installed 3 gives 2, and against installed 5 gives 1.
                // A null version throws on unboxing and falls to the catch, which leaves 0.
                status = version > installedVersion ? 2 : 1;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking installed status", e);
        }
        return status;
    }

    /**
     * get the recently published based on the system current time
     * @param dbUpdatedTime time the extension version was updated in the DB
     * @return boolean true is recently published, false is otherwise
     */
    public boolean checkReleasedStatus(Long dbUpdatedTime)
    {
        // The slot is read as a number of days and converted to milliseconds; for example a slot
        // of 5 gives 432,000,000 ms.
        long newTimeSlotInMillis = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().getExtensionNewTimeSlot() * EIConstants.ONE_DAY_IN_MILLIS;
        long currentTime = System.currentTimeMillis();
        long previousTime = currentTime - newTimeSlotInMillis;
        // Both ends of the window are inclusive, and a time later than now counts as not recently
        // published. dbUpdatedTime must not be null, since it is unboxed here.
        return dbUpdatedTime >= previousTime && dbUpdatedTime <= currentTime;
    }

    /**
     * add the criteria based on the user choice of the extensions
     * @param data filter data map
     * @param criteria criteria based on the filter data
     * @return return the criteria
     */
    public Criteria addExtensionFilter(Map<String, ArrayList<String>> data, Criteria criteria)
    {
        if (data != null && !data.isEmpty()) {
            // Request key "useCaseFilter" filters USE_CASE and "extensionType" filters MODULE;
            // both must hold when both are present.
            criteria = this.addCriteria(data, "useCaseFilter", "USE_CASE", criteria);
            criteria = this.addCriteria(data, "extensionType", "MODULE", criteria);
        }
        return criteria;
    }
    
    private Criteria addCriteria(Map<String, ArrayList<String>> data, String key, String columnName, Criteria criteria) {
        if (data.containsKey(key)) {
            ArrayList<String> values = data.get(key);
            if (values != null && !values.isEmpty()) {
                // Each filter is ANDed onto the criteria, and a missing key or an empty list adds
                // nothing. The incoming criteria must not be null once a filter applies.
                criteria = criteria.and(new Criteria(new Column("EAExtensions", columnName), values.toArray(new String[0]), 8));
            }
        }
        return criteria;
    }

    /**
     * add the search filter to the criteria
     * @param data data map for the request body
     * @param criteria criteria data
     * @return return the criteria object
     */
    public Criteria addSearchFilter(Map data, Criteria criteria)
    {
        if (data != null && !data.isEmpty() && data.containsKey("searchExtension")) {
            // A non-string value throws ClassCastException, and a null value adds no filter.
            String searchExtension = (String)data.get("searchExtension");
            if (searchExtension != null) {
                // The search text is tried against both NAME and DESCRIPTION, with either one
                // matching. That pair is ANDed onto the incoming criteria, which must not be null.
                Criteria criteria1 = new Criteria(new Column("EAExtensions", "NAME"), searchExtension, 12, false);
                criteria1 = criteria1.or(new Criteria(new Column("EAExtensions", "DESCRIPTION"), searchExtension, 12, false));
                criteria = criteria.and(criteria1);
            }
        }
        return criteria;
    }

    /**
     * based on the sort column get the sort order
     * @param data filter request body data
     * @return return the sort object
     */
    public SortColumn getSortColumn(Map data)
    {
        // The default sort is by EXTENSIONS_ID. The names checked below are the ones offered by
        // getSortedKey, and any other value keeps the default.
        SortColumn sortColumn = new SortColumn(Column.getColumn("EAExtensions", "EXTENSIONS_ID"), true);
        if (data != null && data.containsKey("sortColumn")) {
            // A non-string value throws on this cast, and a null value throws on the equals below.
            String sortColumnName = (String)data.get("sortColumn");
            if (sortColumnName.equals("ExtensionName")) {
                sortColumn = new SortColumn(Column.getColumn("EAExtensions", "NAME"), true);
            } else if (sortColumnName.equals("ReleaseData")) {
                // This column is in EAExtensionsVersion, so the query that uses this sort must
                // include that table.
                sortColumn = new SortColumn(Column.getColumn("EAExtensionsVersion", "DB_UPDATED_TIME"), false);
            }
        }
        return sortColumn;
    }

    /**
     * get the module Type
     * @return module type from the extensions
     */
    public JSONArray getModuleType()
    {
        return this.getGroupByData("MODULE");
    }
    
    /**
     * this method is used to get the group by data based on the column names
     * @param columnName group by Column name
     * @return jsoarray with the groupby result
     */
    public JSONArray getGroupByData(String columnName) {
        JSONArray jsonArray = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensions"));
            selectQuery.addJoin(new Join("EAExtensions", "EAExtensionsSchemaVersion", new String[]{"MODULE"}, new String[]{"MODULE"}, 2));
            Column extensionIDColumn = new Column("EAExtensions", columnName);
            selectQuery.addSelectColumn(extensionIDColumn);
            List groupColList = new ArrayList();
            groupColList.add(extensionIDColumn);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            // Grouping on the single selected column returns each distinct value once.
            selectQuery.setGroupByClause(groupByClause);
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while (dmDataSetWrapper.next()) {
                // Column 1 is the only selected column, the grouped value, and it is cast to
                // String, so only text columns can be grouped here.
                String moduleValue = (String)dmDataSetWrapper.getValue(1);
                jsonArray.put(moduleValue);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception on get the module data for filter");
        }
        return jsonArray;
    }

    /**
     * get the extensions useCase type
     * @return jsoarray with the groupby result
     */
    public JSONArray getUseCase()
    {
        return this.getGroupByData("USE_CASE");
    }

    /**
     * get the count of the table select query based on the select query
     * @param selectQuery select query of the criteria
     * @return the total count for inserted query
     */
    public int getCount(SelectQuery selectQuery)
    {
        int count = 0;
        try {
            // The count column is added only for this call and removed afterwards, so the caller's
            // query keeps its select list. If the count fails, the removal is skipped and the
            // column stays.
            selectQuery.addSelectColumn(new Column("EAExtensions", "*").count());
            count = DBUtil.getRecordCount(selectQuery);
            selectQuery.removeSelectColumn(new Column("EAExtensions", "*").count());
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception on get the count query");
        }
        return count;
    }

    /**
     * get the display name json object
     * @param name key name
     * @param displayName display name value
     * @return jsonobject with key and value
     */
    public JSONObject getDisplayName(String name, String displayName)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("displayName", displayName);
        return jsonObject;
    }

    /**
     * get the name and extensionId json object
     * @param name name of the given template
     * @param extensionID extension Primary Id
     * @return jsonobject with key and value
     */
    public JSONObject getExtensionIDAndName(String name, Long extensionID)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        // The ID is sent as a string, and the key is left out entirely when the ID is null.
        if (extensionID != null) {
            jsonObject.put("extensionId", extensionID.toString());
        }
        return jsonObject;
    }

    /**
     * get the sorted option
     * @return jsonarray with sortable contents
     */
    public JSONArray getSortedKey()
    {
        JSONArray sortColumn = new JSONArray();
        sortColumn.put(this.getDisplayName("ExtensionName", "Extension Name"));
        // These names are the values getSortColumn recognises.
        sortColumn.put(this.getDisplayName("ReleaseData", "Newest First"));
        return sortColumn;
    }

    /**
     * get the key to display extensionkey information
     * @return jsonarray with extension key
     */
    public JSONArray getExtensionKey()
    {
        JSONArray extensionKey = new JSONArray();
        extensionKey.put(this.getDisplayName("Added", "Added"));
        // These display names double as the filter values checked in checkExtensionFilter.
        extensionKey.put(this.getDisplayName("Yet to Add", "Yet to Add"));
        extensionKey.put(this.getDisplayName("Update Available", "Update Available"));
        return extensionKey;
    }

    /**
     * get the dependencies detail of the given extension ID
     * @param extensionsID extension primary Id
     * @param versionID version of extension
     * @param schemaID schema version
     * @return jsonobject with the dependencies grouped by module
     */
    public JSONObject getDependenciesData(String extensionsID, Long versionID, String schemaID)
    {
        // Empty when the extension has no dependencies for this version and schema, or on
        // DataAccessException; other exceptions reach the caller.
        JSONObject jsonObject = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EADependencyExtensions"));
            selectQuery.addJoin(new Join("EADependencyExtensions", "EAExtensions", new String[]{"DEPENDENCY_EXTENSIONS_ID"}, new String[]{"EXTENSIONS_ID"}, 2));
            selectQuery.addSelectColumn(new Column("EAExtensions", "*"));
            Criteria templatecriteria = new Criteria(new Column("EADependencyExtensions", "EXTENSIONS_ID"), extensionsID, 0);
            templatecriteria = templatecriteria.and(new Criteria(new Column("EADependencyExtensions", "VERSION"), versionID, 0));
            templatecriteria = templatecriteria.and(new Criteria(new Column("EADependencyExtensions", "SCHEMA_VERSION"), schemaID, 0));
            selectQuery.setCriteria(templatecriteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator extensionIdItr = dataObject.getRows("EAExtensions");
                while (extensionIdItr.hasNext()) {
                    Row extension = (Row)extensionIdItr.next();
                    String module = extension.getString("MODULE");
                    if (jsonObject.keySet() != null && jsonObject.keySet().contains(module)) {
                        JSONArray value = jsonObject.getJSONArray(module);
                        // Dependencies are grouped under their module name, one array per module.
                        // Each entry holds the name and the installed ID, and extensionId is left
                        // out when that ID is null.
                        value.put(this.getExtensionIDAndName(extension.getString("NAME"), ExtensionsFactoryProvider.getObjectByModule(module).getExtensionInstalledID(extension.getString("EXTENSIONS_ID"), null)));
                        continue;
                    }
                    JSONArray value = new JSONArray();
                    value.put(this.getExtensionIDAndName(extension.getString("NAME"), ExtensionsFactoryProvider.getObjectByModule(module).getExtensionInstalledID(extension.getString("EXTENSIONS_ID"), null)));
                    jsonObject.put(module, value);
                }
            }
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception on get dependenciesData for Extension");
        }
        return jsonObject;
    }

    /**
     * used to filter the extensions based on the installed status and new released filter
     * @param jsonObject getextension response json object
     * @param value filter value
     * @return boolean true if the extension matches the filter, false otherwise
     */
    public Boolean checkExtensionFilter(JSONObject jsonObject, String value)
    {
        int status = jsonObject.getInt("status");
        boolean releaseData = jsonObject.getBoolean("newlyReleased");
        // The status numbers are the ones from checkInstalledStatus, and "Added" covers both an
        // up-to-date and an updatable install. Any other filter value returns false.
        if (value.equals("Added") && (status == 1 || status == 2)) {
            return true;
        }
        if (value.equals("Yet to Add") && status == 0) {
            return true;
        }
        if (value.equals("Update Available") && status == 2) {
            return true;
        }
        if (value.equals("Recently published") && releaseData) {
            return true;
        }
        return false;
    }

    /**
     * get the version highlight message from the extensions
     * @param version version of the given extension
     * @param extensionID extension primary Id
     * @param moduleName module name of the given extension Id
     * @return jsonarray with releasenote with version and all the contents
     */
    public JSONArray getVersionReleaseNote(Long version, String extensionID, String moduleName)
    {
        // Returns an empty or partly filled array when any step throws, since the error is only
        // logged.
        JSONArray jsonArray = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensionsVersion"));
            selectQuery.addJoin(new Join("EAExtensionsVersion", "EAExtensionsSchemaVersion", new String[]{"SCHEMA_VERSION"}, new String[]{"SCHEMA_VERSION"}, 2));
            Criteria criteria = new Criteria(new Column("EAExtensionsVersion", "EXTENSIONS_ID"), extensionID, 0);
            criteria = criteria.and(new Criteria(new Column("EAExtensionsVersion", "VERSION"), version, 6));
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(Column.getColumn("EAExtensionsVersion", "VERSION"), false);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumn(new Column("EAExtensionsVersion", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // The installed version is read once and used to mark every release-note row.
            Long installedVersion = ExtensionsFactoryProvider.getObjectByModule(moduleName).getExtensionVersion(extensionID);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator extensionsItr = dataObject.getRows("EAExtensionsVersion");
                while (extensionsItr.hasNext()) {
                    JSONObject jsonObject = new JSONObject();
                    Row row = (Row)extensionsItr.next();
                    Long dbVersion = row.getLong("VERSION");
                    jsonObject.put("version", row.getString("DISPLAY_VERSION"));
                    jsonObject.put("releaseNote", row.getString("RELEASE_NOTES"));
                    jsonObject.put("releaseData", Utils.getDate(row.getLong("DB_UPDATED_TIME")));
                    jsonObject.put("status", this.getReleaseNoteStatus(installedVersion, version, dbVersion));
                    jsonArray.put(jsonObject);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while get the version history");
        }
        return jsonArray;
    }

    /**
     * get the ReleaseNote status
     * @param installedVersion installed Version
     * @param version version of the given extension
     * @param dbVersion extensions versions
     * @return integer number for getting the status
     */
    public int getReleaseNoteStatus(Long installedVersion, Long version, Long dbVersion)
    {
        int status;
        // The installed version wins over the offered one, so a row matching both reports 1. For
        // example with installed 3 and offered 5, rows 5, 4 and 3 give 0, 2 and 1. dbVersion must
        // not be null.
        if (installedVersion != null && dbVersion.equals(installedVersion)) {
            status = 1;
        } else if (dbVersion.equals(version)) {
            status = 0;
        } else {
            status = 2;
        }
        return status;
    }
}
