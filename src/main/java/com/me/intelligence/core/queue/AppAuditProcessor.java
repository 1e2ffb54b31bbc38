/*
 * Turns a batch of application crash records into AppEvent and EIIncident rows and then recomputes
 * the resource's rule score. The payload is CSV text, wrapped in a one-element JSON array when
 * isNewFlow is set, with a header line followed by one record per line. For each record the method
 * resolves or creates ids in the product, executable, executable-version and application lookup
 * tables, then queues one incident row and one event row. Lookup rows are written to the database
 * as soon as they are missing, while incidents and events are buffered and added together after
 * the loop.
 */
package com.me.intelligence.core.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.utils.ScoreUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class AppAuditProcessor {
	private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	/**
	 * resourceId is a primitive long, so a caller passing a null Long throws on unboxing before
	 * this method body runs.
	 */
	public static void populateAppEventTable(String queueContent, long resourceId, Long ruleTemplateId, String ruleId,
			boolean isNewFlow) {
		try {
			if (isNewFlow) {
				JSONArray jsonArray = new JSONArray(queueContent);
				// In the new flow the caller passes an array whose first element is the CSV text.
				queueContent = jsonArray.getString(0);
			}

			String dataSpaceVersionStr = SyMUtil.getSyMParameterFromDB("EIDataspaceVersion");
			Long dataSpaceVersion = Long.parseLong(dataSpaceVersionStr != null ? dataSpaceVersionStr : "240101");

			DataObject incidentDO = SyMUtil.getPersistence().constructDataObject();
			DataObject appEventDO = SyMUtil.getPersistence().constructDataObject();
			// Records are split on newline and then on comma, so a field that itself contains a
			// comma shifts every later column; a line with fewer than nine fields or a non-numeric
			// time throws, which ends the whole batch in the outer catch before the buffered
			// incidents and events are written.
			String[] csvData = queueContent.split("\n");
			for (int i = 0; i < csvData.length; i++) {
				if (i == 0) {
					// Skip header
					AGENT_DATA_LOGGER.log(Level.INFO, "App Audit Event Data Added Successfully To DB For Resource {0}: ",
							new Object[] { resourceId });
					continue;
				}
				String[] data = csvData[i].split(",");

				String fileName = null;
				// Keeps only the last backslash-separated segment as the file name, e.g.
				// C:\Apps\tool.exe gives tool.exe, while the full path is still stored in
				// APPLICATION_FILE_PATH.
				if (data[0].contains("\\")) {
					String[] fileNameArr = data[0].split("\\\\");
					fileName = fileNameArr[fileNameArr.length - 1];
				} else {
					fileName = data[0];
				}
				String fileVersion = data[1];
				String applicationName = data[2];
				String applicationPublisher = data[3];
				String applicationVersion = data[4];
				String fileProductName = data[5];
				String fileProductVersion = data[6];
				String errorCode = data[7];
				long incidentTime = Long.parseLong(data[8]);

				long fileProductId = 0, applicationExeId = 0, appExeVersionId = 0, applicationId = 0,
						applicationVersionId = 0;

				// Crashes attributed to a .dll module are dropped entirely: no lookup, incident or
				// event row is created for them.
				if (fileName.endsWith(".dll")) {
					continue;
				}

				// Empty and n/a values are both stored as --, so records lacking a value share one
				// lookup row.
				if (fileName.isEmpty() || fileName.equals("n/a")) {
					fileName = "--";
				}
				if (fileVersion.isEmpty() || fileVersion.equals("n/a")) {
					fileVersion = "--";
				}
				if (applicationName.isEmpty() || applicationName.equals("n/a")) {
					applicationName = "--";
				}
				if (applicationPublisher.isEmpty() || applicationPublisher.equals("n/a")) {
					applicationPublisher = "--";
				}
				if (applicationVersion.isEmpty() || applicationVersion.equals("n/a")) {
					applicationVersion = "--";
				}
				if (fileProductName.isEmpty() || fileProductName.equals("n/a")) {
					fileProductName = "--";
				}
				if (fileProductVersion.isEmpty() || fileProductVersion.equals("n/a")) {
					fileProductVersion = "--";
				}

				DataObject dataObject = null;

					// Check if given file_product is present in eiAppProduct table
					SelectQuery eiAppProductQuery = new SelectQueryImpl(Table.getTable("EIAppProduct"));
					eiAppProductQuery.addSelectColumn(Column.getColumn("EIAppProduct", "FILE_PRODUCT_ID"));
					Criteria productNameCriteria = new Criteria(Column.getColumn("EIAppProduct", "FILE_PRODUCT_NAME"),
							fileProductName, QueryConstants.EQUAL, Boolean.FALSE);
					eiAppProductQuery.setCriteria(productNameCriteria);
					
					// Each lookup below follows the same get-or-insert order: select by natural
					// key, and if nothing matches, insert and read the generated id back from the
					// DataObject returned by add. Because inserts happen immediately, a later
					// record in the same batch with the same key finds the row instead of
					// inserting it again.
					DataObject eiAppProductDO = SyMUtil.getPersistence().get(eiAppProductQuery);
					
					if(!eiAppProductDO.isEmpty() ) {
						Row row = eiAppProductDO.getFirstRow("EIAppProduct");
						fileProductId = (long) row.getLong("FILE_PRODUCT_ID");
					}else {
						DataObject addedRow = SyMUtil.getPersistence().constructDataObject();
						Row row = new Row("EIAppProduct");
						row.set("FILE_PRODUCT_NAME", fileProductName);
						addedRow.addRow(row);
						dataObject = SyMUtil.getPersistence().add(addedRow);
						row = dataObject.getFirstRow("EIAppProduct");
						
						// Fetch file product id from response
						fileProductId = (long) row.getLong("FILE_PRODUCT_ID");
					}
					
					// Check if given file is present in eiApplicationExe table
					SelectQuery eiApplicationExeQuery = new SelectQueryImpl(Table.getTable("EIApplicationExe"));
					eiApplicationExeQuery.addSelectColumn(Column.getColumn("EIApplicationExe", "APPLICATION_EXE_ID"));
					// An executable is identified by file name together with product id, so the
					// same file name under two products gives two rows.
					Criteria fileNameCriteria = new Criteria(Column.getColumn("EIApplicationExe", "FILE_NAME"),
							fileName, QueryConstants.EQUAL);
					Criteria fileProductIdCriteria = new Criteria(Column.getColumn("EIApplicationExe", "FILE_PRODUCT_ID"),
							fileProductId, QueryConstants.EQUAL);
					eiApplicationExeQuery.setCriteria(fileNameCriteria.and(fileProductIdCriteria));

					dataObject = SyMUtil.getPersistence().get(eiApplicationExeQuery);

					if (dataObject.isEmpty()) {
						Row row = new Row("EIApplicationExe");
						row.set("FILE_NAME", fileName);
						row.set("FILE_PRODUCT_ID", fileProductId);
						
						// Insert a new record and fetch applicaton exe id
						DataObject rowToBeAdded = SyMUtil.getPersistence().constructDataObject();
						rowToBeAdded.addRow(row);
						applicationExeId = (long) SyMUtil.getPersistence().add(rowToBeAdded)
								.getFirstRow("EIApplicationExe").getLong("APPLICATION_EXE_ID");
					} else {
						// Fetch application exe id from response
						applicationExeId = (long) dataObject.getFirstRow("EIApplicationExe")
								.getLong("APPLICATION_EXE_ID");
					}
					
					//Check if application exe version id is present in app exe to version mapping table

					SelectQuery eiAppExeToVersionMapping = new SelectQueryImpl(
							Table.getTable("EIApplicationExeToVersionMapping"));
					eiAppExeToVersionMapping.addSelectColumn(Column.getColumn("EIApplicationExeToVersionMapping", "*"));
					// Versions are tracked per executable: the key is executable id plus file
					// version.
					Criteria applicationExeCriteria = new Criteria(
							Column.getColumn("EIApplicationExeToVersionMapping", "APPLICATION_EXE_ID"), applicationExeId,
							QueryConstants.EQUAL);
					Criteria applicationVersionCriteria = new Criteria(
							Column.getColumn("EIApplicationExeToVersionMapping", "FILE_VERSION"), fileVersion,
							QueryConstants.EQUAL);
					eiAppExeToVersionMapping.setCriteria(applicationExeCriteria.and(applicationVersionCriteria));

					dataObject = SyMUtil.getPersistence().get(eiAppExeToVersionMapping);
					if (dataObject.isEmpty()) {
						Row row = new Row("EIApplicationExeToVersionMapping");
						row.set("APPLICATION_EXE_ID", applicationExeId);
						row.set("FILE_VERSION", fileVersion);
						// Insert new record and fetch version id
						DataObject rowToBeAdded = SyMUtil.getPersistence().constructDataObject();
						rowToBeAdded.addRow(row);
						appExeVersionId = (long) SyMUtil.getPersistence().add(rowToBeAdded)
								.getFirstRow("EIApplicationExeToVersionMapping").getLong("APPLICATION_EXE_VERSION_ID");
					} else {
						// Fetch application exe version id from response
						appExeVersionId = (long) dataObject.getFirstRow("EIApplicationExeToVersionMapping")
								.getLong("APPLICATION_EXE_VERSION_ID");
					}
					
					// Check if given application is present in eiApplication table
					SelectQuery eiApplicationSelectQuery = new SelectQueryImpl(Table.getTable("EIApplication"));
					eiApplicationSelectQuery.addSelectColumn(Column.getColumn("EIApplication", "APPLICATION_ID"));
					// Applications are matched by name alone; the publisher is written only when
					// the row is first created, so a later record with a different publisher keeps
					// the stored one.
					Criteria appNameCriteria = new Criteria(Column.getColumn("EIApplication", "APPLICATION_NAME"),
							applicationName, QueryConstants.EQUAL);
					eiApplicationSelectQuery.setCriteria(appNameCriteria);

					dataObject = SyMUtil.getPersistence().get(eiApplicationSelectQuery);
					if (dataObject.isEmpty()) {
						Row row = new Row("EIApplication");
						row.set("APPLICATION_NAME", applicationName);
						row.set("APPLICATION_PUBLISHER", applicationPublisher);
						
						// Insert a new record and fetch applicaton id
						DataObject rowToBeAdded = SyMUtil.getPersistence().constructDataObject();
						rowToBeAdded.addRow(row);
						applicationId = (long) SyMUtil.getPersistence().add(rowToBeAdded)
								.getFirstRow("EIApplication").getLong("APPLICATION_ID");
						
					} else {
						// Fetch applicaton id from response
						applicationId = (long) dataObject.getFirstRow("EIApplication").getLong("APPLICATION_ID");
					}
					// One incident per accepted record, at level 0 and timed with the crash time.
					Row incidentRow = new Row("EIIncident");
					incidentRow.set("RULE_ID", ruleId);
					incidentRow.set("INCIDENT_TIME", incidentTime);
					incidentRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
					incidentRow.set("RESOURCE_ID", resourceId);
					incidentRow.set("INCIDENT_LEVEL", 0);
					incidentDO.addRow(incidentRow);
				
				Row row = new Row("AppEvent");
				row.set("APPLICATION_EXE_ID", applicationExeId);
				row.set("APPLICATION_EXE_VERSION_ID", appExeVersionId);
				row.set("APPLICATION_FILE_PATH", data[0]);
				row.set("ERROR_CODE", errorCode);
				row.set("RULE_TEMPLATE_ID", ruleTemplateId);
				row.set("RESOURCE_ID", resourceId);
				row.set("COLLECTED_TIME", incidentTime);
				appEventDO.addRow(row);

				AGENT_DATA_LOGGER.log(Level.INFO, "App Audit Event Data Added Successfully To DB For Resource {0}: ",
						new Object[] { resourceId });
			}
			
			// Events are added before incidents; both buffers grow together, so they are either
			// both empty (header only, or every record a .dll) or both filled.
			if(!incidentDO.isEmpty() && !appEventDO.isEmpty()) {
				SyMUtil.getPersistence().add(appEventDO);
				SyMUtil.getPersistence().add(incidentDO);
			}

			AGENT_DATA_LOGGER.log(Level.INFO, "App Crash Score Calculation Started");
			// The score is recalculated even when no rows were written; ruleId must be numeric
			// here or the call throws into the catch below.
			ScoreUtil.calculateResourceRuleScoreForEvents(Long.parseLong(ruleId), ruleTemplateId, resourceId);
			AGENT_DATA_LOGGER.log(Level.INFO, "App Crash Score Calculation Ended");
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while processing App Event Data ", e);
		}
	}
}
