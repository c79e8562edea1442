package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// This class covers octets values on your table.

public class OctetsTransformer extends DefaultTransformer
{
    static final Logger OUT = Logger.getLogger(OctetsTransformer.class.getName());

    public OctetsTransformer(){
        OUT.log(Level.FINER, "OctetsTransformer is Called");
    }

    /**
     * Shows numeric cells as a size in the best byte unit, e.g. value and unit joined by a space.
     * Non-numeric cells get an empty value.
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception{
        //This is the hashmap which is used to get the displayable values of the column.
        //The displayable value will be the converted values in appropriate bytes unit like KB, Mb or GB.
        HashMap columnProperties = tableContext.getRenderedAttributes();
        //Here 'data' is the property value
        Object data = tableContext.getPropertyValue();
        String octet = "";
        // Runs before VALUE is set, so the value set below replaces whatever the default rendering
        // put there.
        super.renderCell(tableContext);
        if(data instanceof Number)
        {
            Number val = (Number)data;
            // Element 0 is the converted number and element 1 its unit.
            String Octets[] = VoIPUtil.convertToBestUnit(val+"","Bytes",1);

            octet = Octets[0] + " "+Octets[1];

        }
                
        columnProperties.put("VALUE",octet);
    }
}
