/*
 * Table cell transformer that replaces a numeric cell value with its integer part as a string,
 * after the default transformer has rendered the cell; non-numeric values are written back
 * unchanged.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

//Transformer to convert decimal value to int

public class DecimalToIntTransformer extends DefaultTransformer {

	static final Logger OUT = Logger.getLogger(SQLViewController.class.getName());

    
    public DecimalToIntTransformer() {
    	OUT.log(Level.FINER,"Decimal_Int_Transformer is Called");
    }

    /*
     * Transformer to convert 12.98 to 12
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {

        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object data = tableContext.getPropertyValue();

        // The raw value is read before super.renderCell, so the VALUE put below overrides whatever
        // the default rendering stored.
        super.renderCell(tableContext);
        
        if (data instanceof Number) {
        	
            Number val = (Number) data;
            // intValue truncates toward zero, e.g. 12.98 gives "12" and -12.98 gives "-12".
            data = String.valueOf(val.intValue());
           
        }

        columnProperties.put("VALUE", data);
    }
}
