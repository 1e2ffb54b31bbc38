/*
 * Telemetry source that answers inventory requests for one computer from its InvComputerExtn row.
 * It reads the shipping and warranty expiry columns for the given resource id. For each requested
 * id it handles, it puts a ServerDataBean in responseMap: 100101 gets the shipping date and 100102
 * the warranty expiry date. Other requested ids are ignored, and a computer with no row adds
 * nothing.
 */
package com.me.intelligence.core.telemetry.data.access.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.eafw.telemetry.data.access.ServerTelemetryAccess;
import com.me.eafw.telemetry.data.bean.ServerDataBean;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvTelemetryAccessImpl implements ServerTelemetryAccess {
    private static final Logger LOGGER = Logger.getLogger("EAFWLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAFWExceptionLogger");

    @Override
    public void getServerTelemetryData(Long resourceId, List<Integer> telemetryId, HashMap responseMap) {
        try {
            String INV_COMPUTER_EXTN_TABLE = "InvComputerExtn";
            String INV_COMPUTER_ID_COLUMN = "COMPUTER_ID";
            String INV_COMPUTER_WARRANTY_DATE = "WARRANTY_EXPIRY_DATE";
            String INV_COMPUTER_SHIPPING_DATE = "SHIPPING_DATE";

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(INV_COMPUTER_EXTN_TABLE));

            selectQuery.addSelectColumn(Column.getColumn(INV_COMPUTER_EXTN_TABLE, INV_COMPUTER_ID_COLUMN));
            selectQuery.addSelectColumn(Column.getColumn(INV_COMPUTER_EXTN_TABLE, INV_COMPUTER_WARRANTY_DATE));
            selectQuery.addSelectColumn(Column.getColumn(INV_COMPUTER_EXTN_TABLE, INV_COMPUTER_SHIPPING_DATE));

            // COMPUTER_ID is filtered on resourceId, so the resource id is used directly as the
            // computer id.
            Criteria criteria = new Criteria(Column.getColumn(INV_COMPUTER_EXTN_TABLE, INV_COMPUTER_ID_COLUMN), resourceId, 0);
            selectQuery.setCriteria(criteria);
            
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                // Only the first row is read when several come back.
                Row row = dataObject.getFirstRow(INV_COMPUTER_EXTN_TABLE);
                
                if (telemetryId.contains(100101)) {
                    ServerDataBean serverDataBean = new ServerDataBean();

                    // A null column becomes 0L. With 0 the bean is still put in the map, but with
                    // no status code or value, so callers get an entry either way.
                    Long shippingDate = (Long) (row.get(INV_COMPUTER_SHIPPING_DATE) != null ? row.get(INV_COMPUTER_SHIPPING_DATE) : 0L);
                    if (shippingDate != 0) {
                        serverDataBean.setStatusCode(1001);
                        serverDataBean.setDataValue(shippingDate);
                    }
                    responseMap.put(100101, serverDataBean);
                }

                if (telemetryId.contains(100102)) {
                    ServerDataBean serverDataBean = new ServerDataBean();
                    
                    // Same handling as the shipping date: a null or 0 expiry date yields an empty
                    // bean under 100102.
                    Long expDate = (Long) (row.get(INV_COMPUTER_WARRANTY_DATE) != null ? row.get(INV_COMPUTER_WARRANTY_DATE) : 0L);
                    if (expDate != 0) {
                        serverDataBean.setStatusCode(1001);
                        serverDataBean.setDataValue(expDate);
                    }
                    responseMap.put(100102, serverDataBean);
                }
            }
        }
        catch (Exception e) {
            // Exceptions are logged, not rethrown, so entries already put before the failure stay
            // in responseMap.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching inventory details ", e); 
        }
    }
}
