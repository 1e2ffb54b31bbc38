/*
 * Declares what a deployment-specific implementation must supply for endpoint intelligence:
 * inventory lookup, properties, custom logging, branch and customer checks, and master-repository
 * updates. Default bodies cover cases where a no-op or fixed answer is enough. The default file
 * helpers delegate to the framework's file access API and log failures instead of throwing. The
 * template sync time is kept as an EI parameter, so getSyncModificationTime reads back what
 * updateSyncModificationTime last stored.
 */
package com.me.intelligence.core.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.intelligence.core.utils.EICommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface EndpointIntelligenceCoreAPI {
	/**
	 * Used by the default methods below. Failures are logged here at SEVERE and swallowed rather
	 * than passed to callers.
	 */
	static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	public abstract Map fetchResourceInventoryData(List resList) throws Exception;
	public abstract String fetchProperty(String propName);
	public abstract void addCustomLog(String eventKey, String resourceName, boolean isSuccess, long resourceID);
	public abstract boolean isRemoteOfficeBranch(long resourceID);
	public abstract boolean isIntelligenceTabEnabledForCustomer();
    public abstract boolean updateAndGenerateCustomerMetaData(String paramNameStr, Long paramValueStr);
	/**
	 * Implementations that send bulk agent requests must override this, because the default always
	 * throws UnsupportedOperationException.
	 */
	public default void sendAgentBulkNSRequest(ArrayList<Long> ResourceList, int requestCommand, String agentRequestBuffer) throws Exception {
		throw new UnsupportedOperationException("Not supported yet");
	}
	public default String getDSCDNUrl() {
		return "";
	}
	public abstract void updateEADSMasterRepository() throws Exception;
    public default void eaTempLicenseValidation() {
        return;
    }
    public default void updateCustomerMeta() throws Exception {
    }
	public default boolean isValidAccount() throws Exception {
		return true;
	}
	public default void writeMappingFile(String scoreMappingFilePath, JSONObject scoreMappingJson, String alertMappingJFilePath, JSONObject alertMappingJSON) {
		try {
			// The alert mapping is written before the score mapping. If the first write throws,
			// the score file is skipped and the caller gets no exception.
			ApiFactoryProvider.getFileAccessAPI().writeFile(alertMappingJFilePath, alertMappingJSON.toString().getBytes());
			ApiFactoryProvider.getFileAccessAPI().writeFile(scoreMappingFilePath, scoreMappingJson.toString().getBytes());
		}
		catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while writing file : ", e);
		}
	}
	public default boolean checkIfFileExists(String filePath) {
		return ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath);
	}
	public default String readFromMappingFile(String filePath) {
		String fileContent = null;
		try {
			// A failed read leaves fileContent null, so callers must handle null as well as the
			// file content.
			fileContent = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(filePath);
		}
		catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while reading from file : ", e);
		}
		return fileContent;
	}
	public default void addOrUpdateMasterRepository() throws Exception {
	}
	
	public default Long getRemoteActionID(String ID) throws Exception{
		return null;
	}
	
	public default String getExtensionDestinationPathUrl(String workflow_extension_path){
		return workflow_extension_path;
	}
	public default int getExtensionNewTimeSlot() {
		return 10;
	}
	/**
	 * Reads the same parameter key that updateSyncModificationTime writes.
	 */
	public default String getSyncModificationTime() {
		return EICommonUtil.getEIParamValue("ei_templates_last_modified_time");
	}
	public default void updateSyncModificationTime(String val) {
		EICommonUtil.updateEIParameter("ei_templates_last_modified_time", val);
	}
	public default String getExtensionPathUrl(){
	        try{
		        // Builds a relative path with the platform separator, for example images/ei/ on
		        // Unix-like systems.
		        return "images" + File.separator +"ei"+ File.separator;
	        }
	        catch(Exception ex){
		        EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while get the file path");
	        }
	        return null;
	}
}
