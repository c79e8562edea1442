/*
 * Table cell transformer that turns a row's numeric discovery mode into a localized label, the
 * manual text for 1 and the auto text for every other value.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.voip.server.util.VQResourceBundle;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/* 
 * Transformer which renders the mode on which discovery has been done 
 */
public class DiscoveryModeTransformer extends DefaultTransformer {
	
	
	static final Logger OUT = Logger.getLogger(DiscoveryModeTransformer.class.getName());
	
    public DiscoveryModeTransformer() {
    	OUT.log(Level.FINER,"DiscoveryModeTransformer is Called");
    }
    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        VQResourceBundle bnd=new VQResourceBundle(tableContext.getRequest());
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object mode = tableContext.getPropertyValue();
        super.renderCell(tableContext);
        
        /* 1 - manual, anything else - auto
         */
        Integer val = (Integer) mode;
        if (val.intValue() == 1) {
            mode = bnd.getString("voip.webclient.view.DiscoveryModeTransformer.manual");
        }
        else {
            mode = bnd.getString("voip.webclient.view.DiscoveryModeTransformer.auto");
        }
        // The label replaces whatever VALUE super.renderCell stored.
        columnProperties.put("VALUE", mode);
	}
}
