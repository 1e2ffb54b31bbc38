/*
 * Manages a trial license for Endpoint Intelligence, kept as an encrypted expiry timestamp in
 * eiTrial.conf, with server parameters linking the steps. Enabling sets showIntelTab and, when no
 * conf file exists, the applyEATempLicense flag; applyTemporaryLicense then consumes that flag by
 * writing the file. While EI_OP_TEMP_LICENSE_STATUS is true, eaTemporaryLicenseValidation compares
 * the decrypted expiry with the current time. On expiry it removes resources and managed
 * computers, runs incident generation once, disables the module and clears the license parameters
 * and file.
 */
package com.me.intelligence.onpremise.license;

import com.me.devicemanagement.framework.addons.crypto.AddOnCryptoAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.addon.EndpointIntelligenceCoreAddonHandler;
import com.me.intelligence.core.scheduler.EIIncidentGeneratorScheduler;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointIntelligenceOPLicenseHandler {

    /**
     * Resolved once at class load from the server.home system property, so a later change to that
     * property is not seen.
     */
    private static String confFile = System.getProperty("server.home") + File.separator + "conf"+ File.separator+"EndpointIntelligence" +File.separator + "eiTrial.conf";
    public static final String APPLY_EA_TEMP_LICENSE = "applyEATempLicense";
    public static final String EI_OP_TEMP_LICENSE_STATUS = "EI_OP_TEMP_LICENSE_STATUS";
    public static final String EI_OP_TEMP_LICENSE_EXPIRY_DAYS = "EI_OP_TEMP_LICENSE_EXPIRY_DAYS";
	
    /**
     * Property name under which the encrypted expiry time, in epoch milliseconds, is stored.
     */
    private static String licenseKey = "EndpointIntelligence_TrialExpiryDate";

    public static final String SHOW_INTEL_TAB = "showIntelTab";

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");


    public static void generateTempLicenseConfFile() {
        try {
            final Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            String expiryDays = SyMUtil.getSyMParameter(EI_OP_TEMP_LICENSE_EXPIRY_DAYS);
            // Defaults to 30 days. A null or non-positive parameter keeps the default, while a
            // non-numeric one throws and is caught below, so no file is written.
            int licenseExpiryDays = 30;
            if (expiryDays!=null && Integer.parseInt(expiryDays) > 0){
                licenseExpiryDays = Integer.parseInt(expiryDays);
            }
            EA_LOGGER.log(Level.INFO,"EA Temp License expiry days : {0}",licenseExpiryDays);
            // Example: with the parameter set to 14, a run at noon on the 1st stores the encrypted
            // millisecond time of noon on the 15th.
            c.add(Calendar.DAY_OF_MONTH, licenseExpiryDays);
            String value = AddOnCryptoAPI.getInstance().encrypt(String.valueOf(c.getTimeInMillis()));
            Properties props = EndpointIntelligenceOPLicenseHandler.loadProperties(confFile);

            // The file is written only when it lacks the key, so this method never moves an
            // existing expiry.
            if (props.getProperty(licenseKey)==null){
                props.setProperty(licenseKey, value);
                // Properties.toString gives {key=value, key2=value2}. Replacing the separators
                // with newlines and dropping the outer braces leaves one key=value line per entry,
                // which loadProperties reads back.
                String fileContent = props.toString().replaceAll(", ", "\n");
                ApiFactoryProvider.getFileAccessAPI().writeFile(confFile, fileContent.substring(1, fileContent.length() - 1).getBytes());
                EA_LOGGER.log(Level.INFO,"EA Temp License conf file generated");
            }
        } catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Cannot generate EI Trial File : ", exception);
        }
    }

    public static void deleteTempLicenseConfFile() {
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(confFile)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(confFile);
                EA_LOGGER.log(Level.INFO,"Temp License conf file deleted");
            }
        } catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in deleteTempLicenseConfFile ");
        }
    }

    /**
     * Returns an empty Properties when the file is absent or unreadable, logging the failure
     * instead of throwing, so callers see a missing key in both cases.
     */
    private static Properties loadProperties(String confFile) {
        Properties properties = new Properties();
        InputStream fis = null;
        OutputStream fos = null;
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(confFile)) {
                fis = ApiFactoryProvider.getFileAccessAPI().readFile(confFile);
                properties.load(fis);
                fis.close();
            }
        } catch (Exception ex) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Caught exception: ", ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                EXCEPTION_LOGGER.log(Level.SEVERE, "Caught exception while closing the file reader: ", ex);
            }
        }
        return properties;
    }

    public static void applyTemporaryLicense() throws Exception{
        String status = SyMUtil.getSyMParameter(APPLY_EA_TEMP_LICENSE);
        if (Boolean.parseBoolean(status)) {
            EndpointIntelligenceOPLicenseHandler.generateTempLicenseConfFile();
        }
        // The flag is deleted whether or not it was true, so each setting of it leads to at most
        // one file-generation attempt.
        SyMUtil.deleteSyMParameter(APPLY_EA_TEMP_LICENSE);
    }

    public static void eaTemporaryLicenseValidation() {
        String status = SyMUtil.getSyMParameter(EI_OP_TEMP_LICENSE_STATUS);
        EA_LOGGER.log(Level.INFO,"EA Temp License enable param value : {0}",status);
        // Nothing runs unless the status parameter reads true, ignoring case. A missing conf file
        // or key counts as expired through isLicenseExpired.
        if (status != null && Boolean.parseBoolean(status)) {
            if (EndpointIntelligenceOPLicenseHandler.isLicenseExpired()){
                ResourceUtil.removeAllEnabledResources();
                ResourceUtil.removeAllManagedComputers();
                Properties properties = new Properties();
                properties.put("runIncidentGenerationSchedulerOnce", Boolean.TRUE.toString());
                new EIIncidentGeneratorScheduler().executeTask(properties);
                EICommonUtil.updateDisableReason("--license expired--");
                // After the intelligence status is set to 0, disableTempLicense sets the status
                // parameter to false, so later validation runs skip this block.
                EndpointIntelligenceCoreAddonHandler.updateIntelligenceStatus(0);
                EndpointIntelligenceOPLicenseHandler.disableTempLicense();
                EA_LOGGER.log(Level.INFO,"Temporary License Expired and module disabled");
            }
        }
    }

    /**
     * Whole days from start to end. Integer division truncates toward zero, so 36 hours gives 1
     * and minus 12 hours gives 0 rather than -1.
     */
    public static long getDateDiff (long startTimeInMS, long endTimeInMS ) {
        final long diffInMillis = endTimeInMS - startTimeInMS;
        return diffInMillis / (1000 * 60 * 60 * 24); ///days
    }

    /**
     * The status parameter is set to false first. The expiry-days, showIntelTab and
     * applyEATempLicense parameters are removed only when an expiry-days value exists, while the
     * conf file is deleted in every case.
     */
    public static void disableTempLicense() {
        SyMUtil.updateSyMParameter(EI_OP_TEMP_LICENSE_STATUS, String.valueOf(Boolean.FALSE));
        String expiryDays = SyMUtil.getSyMParameter(EI_OP_TEMP_LICENSE_EXPIRY_DAYS);
        EA_LOGGER.log(Level.INFO,"Temp License expiry days value : {0}",expiryDays);
        if(expiryDays != null){
            SyMUtil.deleteSyMParameter(EI_OP_TEMP_LICENSE_EXPIRY_DAYS);
            SyMUtil.deleteSyMParameter(SHOW_INTEL_TAB);
            SyMUtil.deleteSyMParameter(APPLY_EA_TEMP_LICENSE);
            EA_LOGGER.log(Level.INFO,"Temp License expiry days value deleted");
        }
        EndpointIntelligenceOPLicenseHandler.deleteTempLicenseConfFile();
        EA_LOGGER.log(Level.INFO,"Temp License Disabled");
    }

    /**
     * Always sets showIntelTab. When a conf file already exists only a log line is written, so the
     * stored expiry stays as it was.
     */
    public static void enableOrExtendTempLicense() {
        SyMUtil.updateSyMParameter(EndpointIntelligenceOPLicenseHandler.SHOW_INTEL_TAB, String.valueOf(Boolean.TRUE));
        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(confFile)){
            EA_LOGGER.log(Level.INFO,"Temp License File already exists");
        }else{
            SyMUtil.updateSyMParameter(EndpointIntelligenceOPLicenseHandler.APPLY_EA_TEMP_LICENSE, String.valueOf(Boolean.TRUE));
        }

        EA_LOGGER.log(Level.INFO,"Temp License Enabled or Extended");
    }

    /**
     * Returns true when the file or its key is missing. Otherwise it decrypts the stored expiry
     * and measures the days left through getDateDiff.
     */
    public static boolean isLicenseExpired() {
        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(confFile)) {
            Properties properties = loadProperties(confFile);
            String trialValidity = properties.getProperty(licenseKey);
            if (trialValidity!=null){
                String expiryDate = AddOnCryptoAPI.getInstance().decrypt(trialValidity);
                final Date today = Calendar.getInstance().getTime();
                // A decrypted value that is not a number makes parseLong throw, and the exception
                // propagates out of eaTemporaryLicenseValidation.
                final long dateDiff = getDateDiff(today.getTime(), Long.parseLong(expiryDate));
                EA_LOGGER.log(Level.INFO," DB AddOn Trial expiry period : {0}",dateDiff);
                // Expiry 30 hours ago gives -1 and true; expiry 20 hours ago gives 0 and false, so
                // expiry takes effect only once a full day has passed.
                return dateDiff < 0;
            }else{
                EA_LOGGER.log(Level.INFO,"Temp License key value is null");
            }
        }else{
            EA_LOGGER.log(Level.INFO,"Temp License conf file does not exists");
        }
        return true;
    }
}
