/*
 * Stand-in for the host's message handler contract: what a plug-in registers (registration key
 * message.handler.<message name>) to change a message before the host shows it. A null result
 * hides the message.
 */
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public interface MsgHandler {

    Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDs,
            MultivaluedMap<String, String> userDefinedAttributes) throws Exception;
}
