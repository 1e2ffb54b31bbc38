/*
 * On-premise implementation of the core endpoint-intelligence API, backed by the host server's
 * settings, database, file access and inventory telemetry. generateNginxEAProxy loads the web
 * server settings, adds a forward-slash server.home, and passes them to findAndReplaceStrings,
 * which fills %key% placeholders in the proxy template and writes the live conf. addCustomLog
 * builds a flat map from a JSON error report plus resource or branch, OS and customer details, and
 * writes it only to the agent debug log. The remaining methods answer single queries (property
 * values, the tab flag, branch existence, inventory dates) or rewrite customer metadata, sharing
 * only the static loggers and path constants.
 */
package com.me.intelligence.onpremise.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.factory.EndpointIntelligenceCoreAPI;
import com.me.intelligence.core.telemetry.data.access.impl.InvTelemetryAccessImpl;
import com.me.intelligence.core.utils.DataSpaceUtil;
import com.me.intelligence.core.utils.EICommonPropertiesUtil;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.eafw.telemetry.data.bean.ServerDataBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EndpointIntelligenceOPUtil implements EndpointIntelligenceCoreAPI {
    /**
     * EA_LOGGER records progress, EXCEPTION_LOGGER records failures, and AGENT_DEBUG_LOG receives
     * the entries built by addCustomLog.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    private static final Logger AGENT_DEBUG_LOG = Logger.getLogger("AgentDebugLogger");
    private static final String FS = File.separator;
    /**
     * Both paths are relative: generateNginxEAProxy prefixes them with the server home and the web
     * server's directory name.
     */
    public static final String NGINX_EA_PROXY_CONF_FILE = FS + "conf" + FS + "ei-nginx-proxy.conf";
    public static final String NGINX_EA_PROXY_CONF_TEMPLATE_FILE = FS + "conf" + FS + "ei-nginx-proxy.conf.template";

    /**
     * Fills the proxy template with the web server settings; every exception is logged and
     * swallowed, and nothing is written when the template is absent.
     */
    public void generateNginxEAProxy() {
        try {
            Properties wsProps = WebServerUtil.getWebServerSettings();
            String serverHome = WebServerUtil.getServerHomeCanonicalPath();
            // Windows backslashes become forward slashes before the path is substituted into the
            // nginx conf.
            serverHome = serverHome.replace("\\", "/");
            EA_LOGGER.log(Level.INFO, "Server Home from generateNginxConfFiles {0}", serverHome);

            // Both helpers receive wsProps before it becomes the substitution table for the
            // template.
            WebServerUtil.setBasicAuth(wsProps);
            WebServerUtil.includeGzipCompressionFiles(wsProps);

            // Supplies %server.home% to the template with the normalized path.
            wsProps.setProperty("server.home", serverHome);
            EA_LOGGER.log(Level.INFO, "Server Home from wsProps : {0}", serverHome);
            EA_LOGGER.log(Level.INFO, "Going to update nginx conf files with the following web setting properties : {0}", wsProps);
            String webServer = wsProps.getProperty("webserver.name");

            // FS joins the pieces, so on Windows a home of "C:/ME" and a web server of "nginx"
            // give "C:/ME\nginx\conf\ei-nginx-proxy.conf".
            String nginxConfFileName = serverHome + FS + webServer + NGINX_EA_PROXY_CONF_FILE;
            String nginxConfTemplateFileName = serverHome + FS + webServer + NGINX_EA_PROXY_CONF_TEMPLATE_FILE;

            if (new File(nginxConfTemplateFileName).exists()) {
                // "%" wraps each key, and TRUE selects literal rather than regex replacement.
                findAndReplaceStrings(nginxConfTemplateFileName, nginxConfFileName, wsProps, "%", Boolean.TRUE);
            }
        }
        catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Caught exception in generateNginxConfFiles()", exception);
        }
    }

    /**
     * Reads the whole source into memory, replaces every occurrence of prefix+key+suffix with that
     * key's value, and writes the destination only if at least one key matched; a missing source
     * raises FileNotFoundException, and every failure is logged and rethrown.
     */
    private void findAndReplaceStrings(String sourceFileName, String destFileName, Properties findReplPair, String keyPrefixSuffix, boolean isQuoteReplacement) throws Exception {
        FileReader freader = null;
        FileWriter fwriter = null;
        try {
            EA_LOGGER.log(Level.INFO, "Invoked  findAndReplaceStringInFile with source fileName: {0} dest fileName: {1} input strings: {2}", new Object[]{sourceFileName, destFileName, findReplPair});
            File sourceFile = new File(sourceFileName);
            boolean replace = false;
            if (!sourceFile.exists()) {
                EA_LOGGER.log(Level.WARNING, "Source File does not exist. {0}", sourceFileName);
                throw new FileNotFoundException("File does not exist: " + sourceFileName);
            }
            freader = new FileReader(sourceFileName);
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            // Reads in 500-char chunks until read returns -1.
            while ((read = freader.read(chBuf)) > -1) {
                strBuilder.append(chBuf, 0, read);
            }
            freader.close();
            String finalStr = strBuilder.toString();
            // propertyNames also yields default properties, in no guaranteed order, so whether a
            // value containing another placeholder is itself replaced depends on that order.
            Enumeration prkeys = findReplPair.propertyNames();
            while (prkeys.hasMoreElements()) {
                String findStr = (String)prkeys.nextElement();
                String replaceStr = findReplPair.getProperty(findStr);
                // Example: key "server.home" with "%" becomes "%server.home%".
                findStr = keyPrefixSuffix + findStr + keyPrefixSuffix;
                if (finalStr.contains(findStr)) {
                    if(isQuoteReplacement) {
                        finalStr = finalStr.replace(findStr, replaceStr);
                    } else {
                        // Here findStr is a regex and replaceStr treats "$" and "\" specially,
                        // unlike the literal replace above.
                        finalStr = finalStr.replaceAll(findStr, replaceStr);
                    }
                    replace = true;
                    EA_LOGGER.log(Level.INFO, "Invoked  findAndReplaceStrings findStr: {0} replaceStr: {1}", new Object[]{findStr, replaceStr});
                }
            }
            // With no match, an existing destination file is left untouched.
            if (replace) {
                // false truncates the destination instead of appending.
                fwriter = new FileWriter(destFileName, false);
                fwriter.write(finalStr, 0, finalStr.length());
            }
        }
        catch (Exception ex) {
            EA_LOGGER.log(Level.SEVERE, "Caught exception in findAndReplaceStrings() source fileName: {0} dest fileName: {1} input strings: {2} exception: {3}", new Object[]{sourceFileName, destFileName, findReplPair, ex});
            ex.printStackTrace();
            throw ex;
        }
        finally {
            if (freader != null) {
                freader.close();
            }
            if (fwriter != null) {
                fwriter.close();
            }
        }
    }
    
    /**
     * Parses jsonContent, lifts the six standard fields and any extra keys into one map, adds
     * resource or branch details, and only logs the result.
     */
    public void addCustomLog(String resourceId, String jsonContent, boolean isDS, long branchId) {
    	Map customFieldMap = new HashMap<>();
		JSONObject jsonObject = new JSONObject(jsonContent);
		
		// Remove original fields from JSON
		customFieldMap.put("file", jsonObject.remove("file").toString());
		customFieldMap.put("function", jsonObject.remove("function").toString());
		customFieldMap.put("error_code", jsonObject.remove("error_code").toString());
		customFieldMap.put("remarks", jsonObject.remove("remarks").toString());
		customFieldMap.put("line", jsonObject.remove("line").toString());
		customFieldMap.put("error_type", jsonObject.remove("error_type").toString());
		
		// Add any remaining custom fields
		if(!jsonObject.isEmpty()) {
			Iterator<String> iterator = jsonObject.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				// getString requires each remaining value to be a JSON string.
				String value = jsonObject.getString(key);
				customFieldMap.put(key, value);
			}
		}
		
		// Add resource specific fields
		if(isDS) {
			// A branch entry stores the id as a number and carries no resourceId, status or agent
			// version.
			customFieldMap.put("branchOfficeId", branchId);
		} else {
			Map responseMap = EICommonUtil.getEIManagedStatusAndAgentVersionForResource(resourceId);
	        customFieldMap.put("status", responseMap.get("status").toString());
	        customFieldMap.put("ei_agent_version", responseMap.get("ei_agent_version").toString());
	        customFieldMap.put("resourceId", resourceId);
		}
		
		// Updated needed OS and CustomerId
		Map responseMap = EICommonUtil.getServerOsNameAndVersion(resourceId);
		customFieldMap.put("os", responseMap.get("os").toString());
		customFieldMap.put("osVersion", responseMap.get("osVersion").toString());
		customFieldMap.put("customerId", CustomerInfoUtil.getInstance().getCustomerId());
		
	    // The whole map is written as one INFO line through its toString.
	    AGENT_DEBUG_LOG.log(Level.INFO, "{0}", customFieldMap);
    }


    @Override
    public String fetchProperty(String propName) {
        return EICommonPropertiesUtil.getProperty(propName);
    }

    /**
     * The module's gate: open only while the host's licence side has set showIntelTab.
     */
    @Override
    public boolean isIntelligenceTabEnabledForCustomer() {
        // Comparing from the literal makes an unset parameter read as false.
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter(EIConstants.SHOW_INTEL_TAB));
    }

    @Override
    public boolean isRemoteOfficeBranch(long branchId) {
        try {
            // Matches the branch id only within the current customer, so another customer's branch
            // yields false.
            Criteria branchCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            // True when at least one matching row exists.
            return !SyMUtil.getPersistence().get("BranchOfficeDetails", branchCriteria).isEmpty();
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while checking the branch office " + branchId, e);
            // A lookup failure reads the same as a missing branch.
            return false;
        }
    }

    /**
     * Per resource id with inventory, a map of "expDate" and "shippingDate" (ms), read by the
     * plug-in's own inventory telemetry.
     */
    @Override
    public Map fetchResourceInventoryData(List resList) throws Exception {
        Map responseMap = new HashMap<>();
        InvTelemetryAccessImpl invTelemetryAccess = new InvTelemetryAccessImpl();
        for (Object resourceId : resList) {
            HashMap telemetryMap = new HashMap<>();
            // Long.valueOf needs a numeric id; a non-numeric one throws out of the method.
            // Telemetry 100101 feeds shippingDate and 100102 feeds expDate.
            invTelemetryAccess.getServerTelemetryData(Long.valueOf(resourceId.toString()), List.of(100101, 100102), telemetryMap);
            // Resources without telemetry are left out, so the map can have fewer entries than
            // resList; keys are the ids' string form, e.g. Long 5 becomes "5".
            if (!telemetryMap.isEmpty()) {
                HashMap resourceDetails = new HashMap<>();
                // A date the inventory lacks has no value: 0, the "no data" of EIDeviceExtn.
                resourceDetails.put("shippingDate", Objects.requireNonNullElse(((ServerDataBean) telemetryMap.get(100101)).getDataValue(), 0L));
                resourceDetails.put("expDate", Objects.requireNonNullElse(((ServerDataBean) telemetryMap.get(100102)).getDataValue(), 0L));
                responseMap.put(resourceId.toString(), resourceDetails);
            }
        }
        return responseMap;
    }

    /**
     * Records in the customer's customer-metadata.json that the meta named paramName changed now.
     */
    @Override
    public boolean updateAndGenerateCustomerMetaData(String paramName, Long customerId) {
        try {
            // The file lives in the customer's client data directory.
            String customerMetaPath = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + FS + "customer-metadata.json";
            // A missing file starts from an empty object; existing keys are kept.
            JSONObject customerMeta = ApiFactoryProvider.getFileAccessAPI().isFileExists(customerMetaPath)
                    ? new JSONObject(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(customerMetaPath)) : new JSONObject();
            // Overwrites any earlier stamp for the same name with the current time in ms.
            customerMeta.put(paramName, System.currentTimeMillis());
            // Rewrites the whole file, encoded with the platform default charset.
            ApiFactoryProvider.getFileAccessAPI().writeFile(customerMetaPath, customerMeta.toString().getBytes());
            return true;
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while regenerating customer meta data", e);
            // Failures are logged and reported as false, never thrown.
            return false;
        }
    }

    @Override
    public void updateEADSMasterRepository() throws Exception {
        // Uses a fresh DataSpaceUtil on each call, and its exceptions reach the caller.
        new DataSpaceUtil().populateEADSComponentInfo();
    }
}
