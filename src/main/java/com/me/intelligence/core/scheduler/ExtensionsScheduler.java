/*
 * Syncs extension templates. It downloads a meta file archive into the client data directory, then
 * reads a JSON file under that directory, fetches and checksum-verifies the image archive that the
 * JSON names, extracts it, and hands the JSON to ExtensionsSyncHandler.initSync. Nothing after the
 * first step runs unless downloadMetaFile returns true. Only in that case is the OUT_FILE_PATH
 * directory deleted in the finally block, whether the later steps succeed or fail.
 */
package com.me.intelligence.core.scheduler;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.intelligence.core.constants.ExtensionsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ExtensionsScheduler implements SchedulerExecutionInterface {

	private static final Logger LOGGER = Logger.getLogger(ExtensionsScheduler.class.getName());
	private static String sourceClass = ExtensionsScheduler.class.getName();
	private static String sourceMethod = "executeTask";

	@Override
	public void executeTask(Properties props) {
		String outFilePathZip = null;
		String outFilePathJson = null;
		boolean downloadStatus = false;
		boolean downloadStatusImage = false;
		try {
			LOGGER.log(Level.INFO,"***************** Templates Sync Starts *************");
			LOGGER.log(Level.INFO,"{0} :{1} :: ********** TemplatesSyncScheduler Task **************",new Object[] { sourceClass, sourceMethod });
			outFilePathZip = DCMetaDataUtil.getInstance().getClientDataDir() + ExtensionsConstants.OUT_FILE_ZIP;
			outFilePathJson = DCMetaDataUtil.getInstance().getClientDataDir() + ExtensionsConstants.OUT_FILE_NAME_JSON;
		    downloadStatus = ExtensionsSyncHandler.getInstance().downloadMetaFile(outFilePathZip);
			if (downloadStatus) {
				try {
					// A false result still lets initSync run. An exception from the image step,
					// such as a checksum mismatch, skips initSync.
					downloadStatusImage = downloadExtensionImage(outFilePathJson);
					ExtensionsSyncHandler.getInstance().initSync(outFilePathJson);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception on start the scheduler");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception on start the scheduler");
		} finally {
			// Gated on the meta download, so a failed or throwing download leaves the directory in
			// place.
			if (downloadStatus) {
				try {
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(DCMetaDataUtil.getInstance().getClientDataDir() + ExtensionsConstants.OUT_FILE_PATH);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception on start the scheduler");
				}
			}
		}
	}

	/**
	 * Returns true only when the JSON has IMAGE_PATH, the download status is 0, the SHA-256
	 * checksum matches and extraction returns. It returns false when the tag is absent, the status
	 * is non-zero, or an IOException occurs. It throws on a checksum mismatch or malformed JSON.
	 */
	private Boolean downloadExtensionImage(String path) throws Exception {
		File templatesFile = new File(path);
		String destnFile = null;
		String dstnDir = null;
		try (FileInputStream fileInputStream = new FileInputStream(templatesFile)) {
			final String jsonTxt = IOUtils.toString(fileInputStream, "UTF-8");
			final JSONObject jsonObject = new JSONObject(jsonTxt);
			if (jsonObject.has(ExtensionsSchedulerConstants.IMAGE_PATH)) {
				JSONObject imageData = jsonObject.getJSONObject(ExtensionsSchedulerConstants.IMAGE_PATH);
				String filePath = imageData.getString(ExtensionsSchedulerConstants.FILE_PATH);
				String checkSum = imageData.getString(ExtensionsSchedulerConstants.CHECKSUM);
				dstnDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "ea-template";
				destnFile = dstnDir + File.separator +filePath;
				DownloadManager downloadManager = DownloadManager.getInstance();
				// The same filePath value serves as the suffix of this URL and as the local file
				// name above.
				String downloadFileUrl = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl()+"/"+filePath;
				DownloadStatus downloadStatus = downloadManager.downloadFile(downloadFileUrl, destnFile,new SSLValidationType[0]);
				int errorCode = downloadStatus.getStatus();
				// status 0 means the download succeeded
				if(errorCode == 0) {
					if (!(checkSum != null && ChecksumProvider.getInstance().ValidateSHA256CheckSum(destnFile,checkSum,Boolean.TRUE))) {
						throw new Exception("CheckSum Value Invalid or not matching");
					}
					// Extracted outside the ea-template directory, so the output survives the
					// deletion in the finally block.
					String outputFilePath = DCMetaDataUtil.getInstance().getClientDataParentDir() +File.separator+"images"+File.separator+"ei"+File.separator;
					ExtensionsSyncHandler.getInstance().extractExtensionZip(destnFile,outputFilePath);
					return true;	
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception on download image");
		} finally {
			// dstnDir is set only once IMAGE_PATH is found. From that point the temporary download
			// directory is removed on every path, including success and a thrown checksum error.
			if (dstnDir != null) {
				ApiFactoryProvider.getFileAccessAPI().deleteDirectory(dstnDir);
			}
		}
	    return false;
	}	
}
