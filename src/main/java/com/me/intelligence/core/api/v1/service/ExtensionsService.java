/*
 * Serves the extension catalogue: it lists available extensions with paging, filters and
 * dependency names, returns the full detail of one extension version, and installs an extension by
 * downloading its JSON package and handing it to a module-specific factory. Installation starts in
 * installExtensions, which opens a transaction and calls processExtensions. processExtensions
 * installs each listed dependency and then the extension itself through downloadExtensions,
 * passing on the installed ids returned for the dependencies. In the listing, an extension whose
 * stable version needs a newer build than the running one is shown at the highest version this
 * build can take, found through the two getLatestVersionQuery overloads. Install errors surface as
 * APIException, while the read methods put errorCode and errorMsg keys into the JSON they return.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.eafw.factory.ExtensionsFactory;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.factory.ExtensionsFactoryProvider;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ExtensionsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the logger, and each method creates its own ExtensionsUtils, so calls
 * share nothing through the instance.
 */
public class ExtensionsService {

    private static final Logger LOGGER = Logger.getLogger(ExtensionsService.class.getName());


    /**
     * Installs one extension version inside a fresh transaction and returns a JSON result with a
     * status message, or an EAEX001 result when the installed copy was edited. Only addAsNew equal
     * to Boolean.TRUE skips the edited check; null or false keeps it. A result carrying
     * extensionId counts as success, and anything else gets the failed message and EAEX003. Every
     * failure ends in an APIException with GENERIC0005, which carries the original message only
     * when the cause was itself an APIException.
     */
    public JSONObject installExtensions(String extensionsID,Long extensionsVersion,Boolean addAsNew) throws Exception {

        JSONObject responseObject = new JSONObject();

        TransactionManager transactionManager = DataAccess.getTransactionManager();
        try {
            // Status 0 is STATUS_ACTIVE in javax.transaction.Status. An already open transaction
            // is committed first so that begin() is not called while a transaction is still active
            // on this thread.
            if (transactionManager.getStatus() == 0) {
                transactionManager.commit();
            }
            transactionManager.begin();

            ExtensionsUtils extensionsUtils = new ExtensionsUtils();
            LOGGER.log(Level.INFO,"Extension install :: {0}",new Object[]{extensionsID});
            // The JSON from this check is returned unchanged as dependencyDetails in the EAEX001
            // response.
            JSONObject jsonObject = extensionsUtils.checkExtensionInstalled(extensionsID, extensionsVersion);
            if ((addAsNew == null || addAsNew != true) && jsonObject != null && jsonObject.keySet().contains("status") && jsonObject.getString("status").equals("edited")) {
                responseObject.put("status", "edited extension");
                responseObject.put("errorCode", "EAEX001");
                responseObject.put("dependencyDetails", jsonObject);
                LOGGER.log(Level.INFO,"Extension edited by user:: {0}",new Object[]{extensionsID});
                // The transaction opened above is rolled back before this early return so that it
                // is not left open.
                transactionManager.rollback();
                return  responseObject;
            }
            else {
                responseObject = processExtensions(extensionsID, extensionsVersion,addAsNew);
                if (responseObject != null && responseObject.keySet().contains("extensionId")) {
                    // ExtensionName is added by processExtensions, so both the success message and
                    // the failure message can name the extension.
                    responseObject.put("status", I18N.getMsg("ei.extension.success_msg", new Object[]{responseObject.get("ExtensionName")}));
                } else {
                    responseObject.put("status", I18N.getMsg("ei.extension.failed_msg", new Object[]{responseObject.get("ExtensionName")}));
                    responseObject.put("errorCode", "EAEX003");
                }
            }
            // Commits only while the transaction is still active; any other status skips the
            // commit.
            if (transactionManager.getStatus() == 0) {
                transactionManager.commit();
            }
            return responseObject;
        }catch (Exception e){
            try {
                transactionManager.rollback();
            } catch (SystemException ex) {
                LOGGER.log(Level.SEVERE, "Exception in transaction manager in extension", ex);
            }
            LOGGER.log(Level.SEVERE,"Exception while installing template {0} {1}", new Object[]{e.getMessage(),e});
            // Only APIException messages are passed on. Other causes fall through to the generic
            // internal_error exception after the catch.
            if (e instanceof APIException){
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", e.getMessage());
            }
        }
        // Reached only after the catch block, because the try returns on every path that completes
        // without an exception.
        throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
    }

    /**
     * Installs the dependencies recorded for this extension version and schema version, then the
     * extension itself, and returns the extension's install result with ExtensionName added.
     * Dependencies are resolved one level deep: each is passed to downloadExtensions with a null
     * dependency map, and their own dependencies are not looked up. Any exception, including an
     * APIException from a download, is rethrown as GENERIC0002 with the inner message, so one
     * failed dependency stops the whole install.
     */
    public JSONObject processExtensions(String extensionsID,Long extensionsVersion,Boolean addAsNew) throws APIException{
        // Maps each dependency's extension id to the installed id its factory returned, and is
        // passed to getDownloadedJSON for the main package. A dependency whose result has no
        // extensionId is left out of the map.
        HashMap<String,Long> depIDs = new HashMap<>();
        // Gathers every dependency's result through dependencyJsonConvertor and is returned as
        // dependencyDetails.
        JSONObject dependencies	= new JSONObject();
        JSONObject responseMap = null;
        ExtensionsUtils extensionsUtils= new ExtensionsUtils();
        try {
            LOGGER.log(Level.INFO,"Procree the extension::  {0}",new Object[]{extensionsID});
            String currentSchemaVersion = extensionsUtils.getSchemaVersion(extensionsID);
            LOGGER.log(Level.INFO,"schema version of  extension::  {0}",new Object[]{currentSchemaVersion});
            DataObject dataObject = extensionsUtils.checkDependencies(extensionsID,extensionsVersion,currentSchemaVersion);
            if (dataObject != null && !dataObject.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Install dependencies for extension {0} + version {1} + schema version {2}", new Object[]{extensionsID, extensionsVersion, currentSchemaVersion});
                String dependenciesTemplateID = null;
                Long dependenciesTemplateVersion = null;
                Iterator templateIdItr = dataObject.getRows("EADependencyExtensions");
                while (templateIdItr.hasNext()){
                    Row templateIdRow = (Row) templateIdItr.next();
                    dependenciesTemplateID = templateIdRow.getString("DEPENDENCY_EXTENSIONS_ID");
                    dependenciesTemplateVersion  = templateIdRow.getLong("DEPENDENCY_EXTENSIONS_VERSION");
                    String dependenciesSchemaVersion = templateIdRow.getString("SCHEMA_VERSION");
                    // Each dependency is fetched at the version and schema version stored in its
                    // dependency row.
                    responseMap = downloadExtensions(dependenciesTemplateID,dependenciesTemplateVersion,dependenciesSchemaVersion,null,addAsNew);
                    extensionsUtils.dependencyJsonConvertor(dependencies,responseMap);
                    LOGGER.log(Level.INFO,"Installing dependency extension::  {0}",new Object[]{dependenciesTemplateID});
                    if (responseMap != null && responseMap.keySet().contains("extensionId")){
                        // extensionId comes back as a string and is parsed here, so a non-numeric
                        // value throws and aborts the install through the catch below.
                        depIDs.put(dependenciesTemplateID, Long.parseLong(responseMap.getString("extensionId")));
                    }
                }
                LOGGER.log(Level.INFO,"Installing extension::  {0}",new Object[]{extensionsID});
                responseMap = downloadExtensions(extensionsID, extensionsVersion, currentSchemaVersion, depIDs,addAsNew);
                // Only this branch adds dependencyDetails; an extension without dependencies
                // returns its result without that key.
                responseMap.put("dependencyDetails",dependencies);

            }
            else{
                LOGGER.log(Level.INFO,"Going to populate the sensore");
                responseMap = downloadExtensions(extensionsID,extensionsVersion,currentSchemaVersion,null,addAsNew);
            }
            // Added after the install so that installExtensions can name the extension in both its
            // success message and its failure message.
            responseMap.put("ExtensionName",extensionsUtils.getExtensionName(extensionsID));

        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception on get install for templates");
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0002", e instanceof APIException ? ((APIException) e).getErrorMsg() : e.getMessage());

        }
        return  responseMap;

    }
    /**
     * Looks up the package row for an exact extension id, version and schema version, downloads
     * the JSON file to a local path, validates it against the stored checksum and hands it to the
     * factory for the extension's module. depIds is passed on to getDownloadedJSON; it is null for
     * dependencies and for extensions without any. If no factory exists for the module, the
     * returned object stays empty, which installExtensions reports as a failure. Every exception,
     * including the APIExceptions raised here, is rethrown as GENERIC0002 with the inner message.
     */
    public JSONObject downloadExtensions(String extensionsID,Long extensionsVersion,String currentSchemaVersion, HashMap depIds,Boolean addAsNew) throws APIException{
        String destnFile = null;
        JSONObject responseMap = new JSONObject();
        ExtensionsUtils extensionsUtils = new ExtensionsUtils();
        LOGGER.log(Level.INFO,"Download the extension::  {0}",new Object[]{extensionsID});
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensions"));
            selectQuery.addJoin(new Join("EAExtensions", "EAExtensionsVersion",
                    new String[]{"EXTENSIONS_ID"}, new String[]{"EXTENSIONS_ID"}, 1));
            selectQuery.addSelectColumn(new Column("EAExtensions", "*"));
            selectQuery.addSelectColumn(new Column("EAExtensionsVersion", "*"));
            // If no row exists for this exact id, version and schema version combination, the else
            // branch below throws "Extension not found".
            Criteria crit = new Criteria(new Column("EAExtensions", "EXTENSIONS_ID"), extensionsID, 0);
            crit = crit.and(new Criteria(new Column("EAExtensionsVersion", "VERSION"), extensionsVersion, 0));
            crit = crit.and(new Criteria(new Column("EAExtensionsVersion", "SCHEMA_VERSION"),currentSchemaVersion, 0));
            selectQuery.setCriteria(crit);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("EAExtensions");
                String name = row.getString("NAME");
                String module = row.getString("MODULE");
                row = dataObject.getFirstRow("EAExtensionsVersion");
                String version = row.getLong("VERSION").toString();
                String filePath = row.getString("FILE_PATH");
                String checkSum = row.getString("CHECKSUM");
                String checkSumType = row.getString("CHECKSUMTYPE");
                String displayVersion = row.getString("DISPLAY_VERSION");
                String dstnDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "ei-extension";
                // Example: module WORKFLOW, id E12, version 3 and name Alerts give <client data
                // dir>/ei-extension/WORKFLOW/E12/3/Alerts.json, which is then passed to
                // getExtensionDestinationPathUrl.
                destnFile = dstnDir + File.separator + module+  File.separator + extensionsID + File.separator + version+ File.separator + name + ".json";
                destnFile = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().getExtensionDestinationPathUrl(destnFile);
                LOGGER.log(Level.INFO, "extension destination file path", new Object[]{destnFile});
                DownloadManager downloadManager = DownloadManager.getInstance();
                // FILE_PATH is appended to the base URL from getCrsBaseUrl with a single slash
                // between the two.
                String downloadFileUrl = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl() + "/" + filePath;
                DownloadStatus downloadStatus = downloadManager.downloadFile(downloadFileUrl, destnFile, new SSLValidationType[0]);
                int errorCode = downloadStatus.getStatus();
                LOGGER.log(Level.INFO, "Download file statue", new Object[]{errorCode});
                // Any status other than 0 counts as a failed download, and neither the checksum
                // check nor the install is attempted.
                if (errorCode != 0) {
                    LOGGER.log(Level.SEVERE, "Unable to download file : {0}", new Object[]{destnFile});
                    throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Sorry, Unable to download Extension");
                }
                // A row without a checksum is refused the same way as a mismatch, so no package
                // reaches the factory without passing ValidateFileCheckSum with the stored
                // CHECKSUMTYPE.
                if (checkSum == null || !ChecksumProvider.getInstance().ValidateFileCheckSum(destnFile, checkSum, checkSumType)) {
                    LOGGER.log(Level.SEVERE, "File checkSum missMatch while download");
                    throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Extension on install file");
                }
                ExtensionsFactory templateFactory = ExtensionsFactoryProvider.getObjectByModule(module);
                if (templateFactory != null) {
                    JSONObject extensionsJSON = extensionsUtils.getDownloadedJSON(destnFile, depIds);
                    if (extensionsJSON == null || extensionsJSON.isEmpty()) {
                        LOGGER.log(Level.SEVERE, "file downloaded, JSON is empty or null");
                        throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Extension data not found in downloaded package");
                    }
                    // WORKFLOW packages have their JSON rewritten by getRemoteActionJson before
                    // insertion; packages of other modules are inserted as read.
                    if (module.equals("WORKFLOW")){
                        extensionsJSON = extensionsUtils.getRemoteActionJson(extensionsJSON);
                    }
                    // The version passed on is parsed back from the VERSION text read above, so it
                    // equals the row's numeric version.
                    responseMap = templateFactory.insertExtensionsIntoCustomerSpace(extensionsJSON,extensionsID, Long.parseLong(version),addAsNew,displayVersion);
                }

            } else {
                LOGGER.log(Level.INFO, "Invalid ExtensionID and Extension version");
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Sorry, Extension not found !!!");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while downloading Extension ", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0002", e instanceof APIException ? ((APIException) e).getErrorMsg() : e.getMessage());

        } finally {
            try {
                // destnFile is set only after the row was found, so a lookup that finds nothing
                // has no file to delete. Otherwise the delete runs on both success and failure,
                // and its errors are only logged.
                if (destnFile != null) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(destnFile);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while deleting file", ex);
            }
        }
        return responseMap;
    }

    /**
     * Builds a query with no select columns on EAExtensionsVersion, joined to
     * EAExtensionsSchemaVersion by SCHEMA_VERSION. The query is limited to one module and one
     * extension id, and to rows whose columnValue column compares to values under the given
     * operation code. Callers add the columns they need; the overload below calls it once with
     * COMPATIBLE_VERSION and once with VERSION.
     */
    public SelectQuery getLatestVersionQuery(String module, String extensionId, String columnValue, Long values,int operation){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensionsVersion"));
        selectQuery.addJoin(new Join("EAExtensionsVersion", "EAExtensionsSchemaVersion",
                new String[]{"SCHEMA_VERSION"}, new String[]{"SCHEMA_VERSION"}, 2));
        Criteria crit = new Criteria(new Column("EAExtensionsSchemaVersion", "MODULE"), module, 0);
        crit = crit.and(new Criteria(new Column("EAExtensionsVersion", "EXTENSIONS_ID"), extensionId, 0));
        crit = crit.and(new Criteria(new Column("EAExtensionsVersion", columnValue), values,operation));
        selectQuery.setCriteria(crit);
        return selectQuery;
    }

    /**
     * Returns the EAExtensionsVersion data of the newest version this build can run, but only when
     * buildVersion, the compatible version of the stable release, is above the current EI version.
     * It returns null in that other case, when no version qualifies, or on any exception. Example:
     * with current version 110 and a stable release needing 120, versions 3 and 4 needing 100 and
     * 105 give a maximum of 4, and the rows for version 4 are returned. getExtensions keeps the
     * stable row whenever null comes back.
     */
    public DataObject getLatestVersionQuery(Long buildVersion,String extensionId,String module){
        DataObject dataObject = null;
        try {
            // getEIVersion must parse as a long; if it does not, the catch is reached and null is
            // returned. A null buildVersion also fails at the comparison and yields null.
            Long currentBuildVersion = Long.parseLong(EICommonUtil.getEIVersion());
           if (buildVersion > currentBuildVersion){
                // highest version whose compatible version is not above the current build
                SelectQuery selectQuery = getLatestVersionQuery(module,extensionId,"COMPATIBLE_VERSION",Long.parseLong(EICommonUtil.getEIVersion()),6);
                Column version = Column.getColumn("EAExtensionsVersion", "VERSION").maximum();
                version.setColumnAlias("VERSION");
                selectQuery.addSelectColumn(version);
                Column extensionIDColumn = new Column("EAExtensionsVersion", "EXTENSIONS_ID");
                List groupColList = new ArrayList();
                groupColList.add(extensionIDColumn);
                // Grouping by EXTENSIONS_ID while the criteria already fix one id leaves at most
                // one group, so the loop below runs once or not at all.
                GroupByClause groupByClause = new GroupByClause(groupColList);
                selectQuery.setGroupByClause(groupByClause);
                DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                while (dmDataSetWrapper.next()) {
                    // Column 1 is the aliased maximum VERSION, which is the only selected column.
                    Long versionValue = (Long) dmDataSetWrapper.getValue(1);
                    selectQuery = getLatestVersionQuery(module,extensionId,"VERSION",versionValue,0);
                    selectQuery.addSelectColumn(new Column("EAExtensionsVersion", "*"));
                    dataObject = SyMUtil.getPersistence().get(selectQuery);
                }
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while take data on lesserVersion");
        }
        return dataObject;
    }

    /**
     * Returns one page of up to 25 extensions, each described by its stable version or, when that
     * version needs a newer build, by the newest compatible version, together with dependency
     * names and install status. page and extensionFilter are read here, and the other keys of data
     * are read by addExtensionFilter, addSearchFilter and getSortColumn. The lookup lists for
     * module types, use cases, sort keys and filter keys are added only on success. On any
     * exception, the result gets GENERIC0005 and internal_error alongside whatever keys were
     * already set.
     */
    public JSONObject getExtensions(Map data){
        LOGGER.log(Level.INFO,"Get extension details");
        ExtensionsUtils extensionsUtils = new ExtensionsUtils();
        int RangeIndex = 1;
        int limit = 25;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensions"));

            // The join pairs each extension only with the version row whose VERSION equals its
            // STABLE_VERSION.
            selectQuery.addJoin(new Join("EAExtensions", "EAExtensionsVersion",
                    new String[]{"EXTENSIONS_ID","STABLE_VERSION"}, new String[]{"EXTENSIONS_ID","VERSION"}, 1));

            selectQuery.addJoin(new Join("EAExtensionsVersion", "EAExtensionsSchemaVersion",
                    new String[]{"SCHEMA_VERSION"}, new String[]{"SCHEMA_VERSION"}, 2));

            // Requires the extension's module to equal the module recorded for its version's
            // schema.
            Criteria crit = new Criteria(new Column("EAExtensions", "MODULE"),
                    new Column("EAExtensionsSchemaVersion", "MODULE"), 0);
            crit = extensionsUtils.addExtensionFilter(data,crit);
            crit = extensionsUtils.addSearchFilter(data,crit);
            selectQuery.setCriteria(crit);
            // Counted before the columns, sorting and range are set, so totalCount is the number
            // of all matches rather than the size of one page.
            int count = extensionsUtils.getCount(selectQuery);
            jsonObject.put("totalCount",count);
            selectQuery.addSelectColumn(new Column("EAExtensions", "*"));
            selectQuery.addSelectColumn(new Column("EAExtensionsVersion", "*"));
            selectQuery.addSortColumn(extensionsUtils.getSortColumn(data));
            if (data !=null && data.get("page")!=null){
                // The cast needs an Integer under page; any other type throws and leads to the
                // error response.
                int page= (int)data.get("page");
                // Range takes a start and a count: page 1 starts at 1, page 3 at 51, each 25 long.
                // Without "page", the values start at 1 and 25.
                RangeIndex = limit * (page - 1) + 1;
            }
            LOGGER.log(Level.INFO,"extension details current limit{0}",new Object[]{limit});
            selectQuery.setRange(new Range(RangeIndex,limit));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator extensionsItr = dataObject.getRows("EAExtensions");
                Iterator extensionsVersionItr = dataObject.getRows("EAExtensionsVersion");
                LOGGER.log(Level.INFO,"Extract the extension details");
                // Rows of the two tables are walked in step, pairing the n-th extension row with
                // the n-th version row, and the loop stops at the end of the shorter list.
                while (extensionsItr.hasNext() && extensionsVersionItr.hasNext()) {
                    Row extensions = (Row) extensionsItr.next();
                    Row extensionsVersion = (Row) extensionsVersionItr.next();
                    String extensionId = extensions.getString("EXTENSIONS_ID");
                    String module = extensions.getString("MODULE");

                    Long buildVersion = extensionsVersion.getLong("COMPATIBLE_VERSION");
                    // When the stable version needs a newer build, its row is replaced by the
                    // newest compatible one, so every field read below from extensionsVersion,
                    // stableVersion included, then comes from that version.
                    DataObject dataObject1 = getLatestVersionQuery(buildVersion,extensionId,module);
                    if (dataObject1 !=null && !dataObject1.isEmpty()){
                        extensionsVersion = dataObject1.getRow("EAExtensionsVersion");
                    }
                    JSONObject extensionObj = new JSONObject();
                    extensionObj.put("extensionId",extensionId);
                    extensionObj.put("name",extensions.getString("NAME"));
                    extensionObj.put("module",extensions.getString("MODULE"));
                    extensionObj.put("description",extensions.getString("DESCRIPTION"));
                    Long stableVersion = extensionsVersion.getLong("VERSION");
                    extensionObj.put("stableVersion",stableVersion);
                    String schemaVersion = extensionsVersion.getString("SCHEMA_VERSION");
                    extensionObj.put("displayVersion",extensionsVersion.getString("DISPLAY_VERSION"));
                    extensionObj.put("releaseNote",extensionsVersion.getString("RELEASE_NOTES"));
                    Long dbUpdateTime = extensionsVersion.getLong("DB_UPDATED_TIME");
                    // checkReleasedStatus judges newness from DB_UPDATED_TIME of the chosen
                    // version row.
                    extensionObj.put("newlyReleased",extensionsUtils.checkReleasedStatus(dbUpdateTime));
                    extensionObj.put("releaseData",Utils.getDate(dbUpdateTime));
                    // PLATFORMS is stored as comma-separated text and sent as an array; a null
                    // value throws here and leads to the error response.
                    extensionObj.put("platform",extensions.getString("PLATFORMS").split(","));
                    // Dependencies are looked up for the version actually shown, using that
                    // version's schema version.
                    DataObject dataObjectDep = extensionsUtils.checkDependencies(extensionId, stableVersion, schemaVersion);
                    if (dataObjectDep != null && !dataObjectDep.isEmpty()) {
                        String dependenciesTemplateID = null;
                        LOGGER.log(Level.INFO,"Extract the dependency extension details");
                        Iterator templateIdItr = dataObjectDep.getRows("EADependencyExtensions");
                        JSONArray dependArray = new JSONArray();

                        while (templateIdItr.hasNext()) {
                            Row templateIdRow = (Row) templateIdItr.next();
                            dependenciesTemplateID = templateIdRow.getString("DEPENDENCY_EXTENSIONS_ID");
                            templateIdRow.getLong("DEPENDENCY_EXTENSIONS_VERSION");
                            String extensionName = extensionsUtils.getExtensionName(dependenciesTemplateID);
                            // A dependency whose name cannot be resolved is dropped from the list.
                            if (extensionName !=null) {
                                dependArray.put(extensionName);
                            }
                        }
                        extensionObj.put("dependenciesExtensions", dependArray);
                    }
                    int status = extensionsUtils.checkInstalledStatus(extensionId, stableVersion, module);
                    LOGGER.log(Level.INFO,"Extension installation status{0}",new Object[]{status});
                    extensionObj.put("status", status);

                    // When extensionFilter is present, each object is built in full and kept only
                    // if checkExtensionFilter accepts it. totalCount is then overwritten with the
                    // number of matches kept so far on this page, replacing the count of all
                    // matches.
                    if (data != null && data.get("extensionFilter") != null) {
                        String extensionFilter = (String) data.get("extensionFilter");
                        if (extensionsUtils.checkExtensionFilter(extensionObj, extensionFilter)) {
                            jsonArray.put(extensionObj);
                        }
                        jsonObject.put("totalCount", jsonArray.length());
                    } else {
                        jsonArray.put(extensionObj);
                    }
                }
            }
            jsonObject.put("extension", jsonArray);
            jsonObject.put("extensionType",extensionsUtils.getModuleType());
            jsonObject.put("useCase",extensionsUtils.getUseCase());
            jsonObject.put("sortedColumn",extensionsUtils.getSortedKey());
            jsonObject.put("extensionFilterKey",extensionsUtils.getExtensionKey());

        }catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"Exception while checking installed status",e);
            jsonObject.put("errorCode", "GENERIC0005");
            jsonObject.put("errorMsg", "ems.rest.api.internal_error");
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while checking installed status",e);
            jsonObject.put("errorCode", "GENERIC0005");
            jsonObject.put("errorMsg", "ems.rest.api.internal_error");
        }
        return  jsonObject;
    }

    /**
     * Returns the detail view of one extension version: descriptive texts, the screenshot path and
     * names, dependency data, release note history, install status and, when the extension is
     * installed, its installed id. The version in the result is the requested value. An unknown id
     * and version pair gives EAEX003 with NoDataFound. Any exception, including one from a module
     * that has no factory, gives GENERIC0005 with internal_error in the same object.
     */
    public JSONObject getExtensionsDetails(String extensionId,Long version) {
        JSONObject jsonObject = new JSONObject();
        LOGGER.log(Level.INFO, "Extension details for extension id {0} version {1}", new Object[]{extensionId, version});
        ExtensionsUtils extensionsUtils = new ExtensionsUtils();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EAExtensions"));
            selectQuery.addJoin(new Join("EAExtensions", "EAExtensionsVersion", new String[]{"EXTENSIONS_ID"}, new String[]{"EXTENSIONS_ID"}, 1));
            selectQuery.addJoin(new Join("EAExtensionsVersion", "EAExtensionsSchemaVersion",
                    new String[]{"SCHEMA_VERSION"}, new String[]{"SCHEMA_VERSION"}, 2));

            // Uses the same module match as getExtensions, but the version row is chosen by the
            // requested version instead of by STABLE_VERSION.
            Criteria crit = new Criteria(new Column("EAExtensions", "MODULE"),
                    new Column("EAExtensionsSchemaVersion", "MODULE"), 0);
            crit = crit.and(new Criteria(new Column("EAExtensionsVersion", "EXTENSIONS_ID"),extensionId, 0));
            crit = crit.and(new Criteria(new Column("EAExtensionsVersion", "VERSION"), version, 0));
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(new Column("EAExtensions", "*"));
            selectQuery.addSelectColumn(new Column("EAExtensionsVersion", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row extensionRow = dataObject.getRow("EAExtensions");
                Row extensionVersionRow = dataObject.getRow("EAExtensionsVersion");
                jsonObject.put("name",extensionRow.get("NAME"));
                String module = extensionRow.getString("MODULE");
                LOGGER.log(Level.INFO,"Module name of given extension {0}",new Object[]{module});
                jsonObject.put("module",module);
                jsonObject.put("version",version);
                
                jsonObject.put("displayVersion",extensionVersionRow.getString("DISPLAY_VERSION"));
                Long dbUpdateTime = extensionVersionRow.getLong("DB_UPDATED_TIME");
                jsonObject.put("releaseData",Utils.getDate(dbUpdateTime));
                jsonObject.put("problemStatement",extensionVersionRow.getString("PROBLEM_STATEMENT"));
                jsonObject.put("solution",extensionVersionRow.getString("SOLUTION"));


                // KEY_FEATURE holds one feature per line and is sent as an array split on
                // newlines.
                jsonObject.put("keyFeature",extensionVersionRow.getString("KEY_FEATURE").split("\n"));

                // imagePath is the URL from getExtensionPathUrl with SCREEN_SHORT_FILE_PATH
                // appended directly, with no separator added.
                jsonObject.put("imagePath", IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().getExtensionPathUrl()+extensionVersionRow.getString("SCREEN_SHORT_FILE_PATH"));
                // SCREEN_SHORT_FILE_NAME holds comma-separated file names, which are sent as a
                // JSON array.
                String[] imageNames = extensionVersionRow.getString("SCREEN_SHORT_FILE_NAME").split(",");
                JSONArray jsonArray = new JSONArray(imageNames);
                jsonObject.put("imageName",jsonArray);
                String schemaVersion = extensionVersionRow.getString("SCHEMA_VERSION");
                jsonObject.put("dependencyDetails",extensionsUtils.getDependenciesData(extensionId,version,schemaVersion));
                jsonObject.put("releaseNoteHistory",extensionsUtils.getVersionReleaseNote(version,extensionId,module));
                JSONArray useCaseArray = new JSONArray();
                // useCase is sent as a one-element array that holds the stored USE_CASE text
                // without splitting it.
                useCaseArray.put(extensionRow.getString("USE_CASE"));
                jsonObject.put("useCase",useCaseArray);
                int status = extensionsUtils.checkInstalledStatus(extensionId, version, module);
                LOGGER.log(Level.INFO,"installation status of given extension {0}",new Object[]{status});
                jsonObject.put("status", status);
                // The installed id is looked up by extension id alone, with null as the second
                // argument, and is sent as a string only when one is found.
                Long extensionID = ExtensionsFactoryProvider.getObjectByModule(module).getExtensionInstalledID(extensionId,null);
                if (extensionID != null){
                    jsonObject.put("extensionId",extensionID.toString());
                }

            }else {
                jsonObject.put("errorCode","EAEX003");
                jsonObject.put("errorMsg","NoDataFound");
            }

        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while get the details");
            jsonObject.put("errorCode", "GENERIC0005");
            jsonObject.put("errorMsg", "ems.rest.api.internal_error");
        }
        return jsonObject;
    }

}
