/*
 * Stand-in for the host's message framework. Messages are rows of the host table HostMessage
 * (title and content are message-bundle keys); a message group is hidden or shown per customer
 * in HostMessageStatus (no row: hidden). getMessage gives the message through the MsgHandler the
 * plug-in registered for it (registration key message.handler.<message name>), if any.
 */
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.onpremise.start.HostRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class MessageProvider {
    private static final Logger LOGGER = Logger.getLogger(MessageProvider.class.getName());
    private static final MessageProvider INSTANCE = new MessageProvider();

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    /** The message for the first customer: {title, content, messageAttributes}; null when unknown, hidden, or hidden by its handler. */
    public Map getMessage(String msgName, Long userId, ArrayList<Long> customerIds, MultivaluedMap<String, String> attributes)
            throws Exception {
        Row row = DataAccess.get("HostMessage", new Criteria(Column.getColumn("HostMessage", "MSG_NAME"), msgName, QueryConstants.EQUAL))
                .getRow("HostMessage");
        Long customerId = customerIds == null || customerIds.isEmpty() ? null : customerIds.get(0);
        if (row == null || isHidden((String) row.get("MSG_GROUP_NAME"), customerId)) {
            return null;
        }
        MsgHandler handler = (MsgHandler) HostRegistry.instance("message.handler." + msgName);
        return handler == null ? getI18NMessageMap(row) : handler.modifyMessageContent(row, userId, customerIds, attributes);
    }

    /** title and content of the message row, from the message bundle; no attributes. */
    public Map getI18NMessageMap(Row msgContentRow) {
        Map map = new HashMap();
        map.put("title", I18N.getMsg((String) msgContentRow.get("MSG_TITLE")));
        map.put("content", I18N.getMsg((String) msgContentRow.get("MSG_CONTENT")));
        map.put("messageAttributes", null);
        return map;
    }

    /** Adds a link opening componentPath with payload, as attribute LINK_<attributes before>, the #{LINK_n} of the content. */
    public Map getMessageComponentAttributeMap(Map attributes, String linkText, String componentPath, Map payload) {
        Map link = new HashMap();
        link.put("type", "component");
        link.put("text", linkText);
        link.put("component", componentPath);
        link.put("payload", payload);
        attributes.put("LINK_" + attributes.size(), link);
        return attributes;
    }

    public void hideMessage(String msgGroupName, Long customerId) {
        setHidden(msgGroupName, customerId, true);
    }

    public void unhideMessage(String msgGroupName, Long customerId) {
        setHidden(msgGroupName, customerId, false);
    }

    private static boolean isHidden(String msgGroupName, Long customerId) {
        Object hidden = HostJdbc.value("SELECT IS_HIDDEN FROM HostMessageStatus WHERE MSG_GROUP_NAME = ? AND CUSTOMER_ID IS NOT DISTINCT FROM ?",
                msgGroupName, customerId);
        return hidden == null || (Boolean) hidden;
    }

    private static void setHidden(String msgGroupName, Long customerId, boolean hidden) {
        try {
            HostJdbc.update("DELETE FROM HostMessageStatus WHERE MSG_GROUP_NAME = ? AND CUSTOMER_ID IS NOT DISTINCT FROM ?", msgGroupName, customerId);
            HostJdbc.update("INSERT INTO HostMessageStatus (MSG_GROUP_NAME, CUSTOMER_ID, IS_HIDDEN) VALUES (?, ?, ?)", msgGroupName, customerId, hidden);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot set message " + msgGroupName + " hidden=" + hidden + " for customer " + customerId, e);
        }
    }
}
