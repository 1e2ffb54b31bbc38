/*
 * Keeps the SQL-based retrieval of DMSqlViewRetrieverAction unchanged: each override returns the
 * superclass result as is.
 */
package com.me.intelligence.core.webclient.view.retriever;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;

import java.util.Properties;

public class AppExperienceViewController extends DMSqlViewRetrieverAction{
	
	 	/**
	 	 * The SQL string, variable values and redaction settings all come from the superclass;
	 	 * these three hooks are where this view would change them.
	 	 */
	 	@Override
	    public String getSQLString(ViewContext viewCtx) throws Exception {
	        return super.getSQLString(viewCtx);
	    }

	    @Override
	    public String getVariableValue(ViewContext viewCtx, String variableName) {
	        return super.getVariableValue(viewCtx, variableName);
	    }
	    
	    @Override
	    public Properties getCustomRedactConfiguration(ViewContext vc) throws Exception {
	        return super.getCustomRedactConfiguration(vc);
	    }

}
