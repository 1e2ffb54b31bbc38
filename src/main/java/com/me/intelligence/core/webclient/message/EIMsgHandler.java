/*
 * Supplies message content for the message framework through the MsgHandler interface; message
 * properties pass through unchanged. For the EI_SOM_NOT_DEFINED_WRITE message,
 * modifyMessageContent reads the first customer's BranchOfficeDetails rows. It converts them first
 * into Hashtables and then into plain maps holding name, ID and customer, and attaches them as a
 * download-agent component with a link placeholder. When there are no branch offices, it returns
 * null instead of a message map. Every other message keeps its title and content and is given a
 * non-null attribute map.
 */
package com.me.intelligence.core.webclient.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class EIMsgHandler implements MsgHandler {
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    public static final String SOM_NOT_DEFINED_MSG_COMPONENT
            = "som-settings/message-components/agent-download-message";
    
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request)
            throws Exception {
        return msgProperties;
    }
    
    public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDs, MultivaluedMap<String, String> userDefinedAttributes)
            throws Exception {
        // MSG_NAME must be non-null, because equalsIgnoreCase is called on it below.
        Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        String messageName = (String) msgContentRow.get("MSG_NAME");
        String messageTitle = (String) messageMap.get("title");
        String messageContent = (String) messageMap.get("content");
        Map messageAttributes = (Map) messageMap.get("messageAttributes");
        if (messageAttributes == null) {
            messageAttributes = new HashMap();
        }
    
        Long customerID = null;
        // Only the first customer ID is used. It is also written into the thread-local customer
        // context, with the summary-page flag cleared. When the list is null or empty, customerID
        // stays null and that null is what the branch-office query filters on.
        if (customerIDs != null && !customerIDs.isEmpty()) {
            customerID = customerIDs.get(0);
            CustomerInfoThreadLocal.setSummaryPage(String.valueOf(Boolean.FALSE));
            CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerID));
        }
        
        if (messageName.equalsIgnoreCase("EI_SOM_NOT_DEFINED_WRITE")) {
            DataObject branchOffDO = getBranchOfficeDO(customerID);
            List branchNameList = constructUserHashFromBranchDO(branchOffDO);
            List<Map> remoteOfficePayload = getRODetailsAsMap(branchNameList);
            // Returning null rather than the map signals that no message should be built when the
            // customer has no branch offices.
            if (remoteOfficePayload.isEmpty()) {
                return null;
            }
            Map componentPayload = new HashMap();
            componentPayload.put("remoteOfficeData", remoteOfficePayload);
            // The placeholder index is the attribute count before the component is added. For
            // example, with two existing attributes this appends " [ #{LINK_2} ]".
            messageContent = messageContent+" [ #{LINK_" + messageAttributes.size() + "} ]";

            messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(
                    messageAttributes, I18N.getMsg("dc.common.DOWNLOAD_AGENT", new Object[0]),
                    SOM_NOT_DEFINED_MSG_COMPONENT, componentPayload);
        }
        // The title is written back unchanged. For other messages, content is unchanged too, and
        // attributes become an empty HashMap when the provider supplied none.
        messageMap.put("title", messageTitle);
        messageMap.put("content", messageContent);
        messageMap.put("messageAttributes", messageAttributes);
        return messageMap;
    }
    private static DataObject getBranchOfficeDO(final Long customerId)
            throws DataAccessException {
                Column customerIdColumn = Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID");
                Criteria customerIdCri = new Criteria(customerIdColumn, customerId, QueryConstants.EQUAL);
                return getBranchOfficeDO(customerIdCri);
            }
    
    private static DataObject getBranchOfficeDO(final Criteria criteria)
            throws DataAccessException {
                // sourceMethod is only a label prefixed to the log lines below.
                final String sourceMethod = "WANUtil::getBranchOfficeDO";
                EA_LOGGER.log(Level.FINE, "{0} -> Started to get DO of criteria {1}", new Object[] { sourceMethod, criteria });
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                // Selects every column of BranchOfficeDetails, filtered by the caller's criteria.
                selectQuery.addSelectColumn(new Column(null, "*"));
                selectQuery.setCriteria(criteria);
                final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                EA_LOGGER.log(Level.FINEST, "{0} -> Branch Office DO SIZE :  {1}", new Object[] { sourceMethod, dataObject.size("BranchOfficeDetails") });
                return dataObject;
            }
    
    private static List constructUserHashFromBranchDO(final DataObject branOffDo)
            throws DataAccessException {
    
                final List roList = new ArrayList();
                final Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
                while (iterator.hasNext()) {
                    final Row row = (Row) iterator.next();
                    // Hashtable rejects null keys and values, so a row with any of these five
                    // columns null throws NullPointerException here.
                    final Hashtable customGpHash = new Hashtable();
                    customGpHash.put("REMOTE_OFF_ID", row.get("BRANCH_OFFICE_ID"));
                    customGpHash.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                    customGpHash.put("REMOTE_OFF_NAME", row.get("BRANCH_OFFICE_NAME"));
                    customGpHash.put("agentLoc", row.get("AGENT_ARC_LOC"));
                    customGpHash.put("hasDS", row.get("HAS_MASTERAGENT"));
                    roList.add(customGpHash);
                }
                return roList;
            }
    
    private static List<Map> getRODetailsAsMap(final List remoteOfficeDetails) {
                final List<Map> branchOfficeRecords = new ArrayList<Map>();
            
                for (final Object branchOffice : remoteOfficeDetails) {
                    // Each element must be a Hashtable as built by constructUserHashFromBranchDO.
                    // Only the name, office ID and customer ID are copied over, so agentLoc and
                    // hasDS never reach the message payload.
                    final Hashtable branchOfficeRecord = (Hashtable)branchOffice;
                    final Map branchOfficeData = new HashMap();
                    branchOfficeData.put("remoteOfficeName", branchOfficeRecord.get("REMOTE_OFF_NAME"));
                    branchOfficeData.put("remoteOfficeID", branchOfficeRecord.get("REMOTE_OFF_ID"));
                    branchOfficeData.put("customerID", branchOfficeRecord.get("CUSTOMER_ID"));
                    branchOfficeRecords.add(branchOfficeData);
                }
                return branchOfficeRecords;
            }
    
}
