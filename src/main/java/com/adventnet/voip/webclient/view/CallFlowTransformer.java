/*
 * Rewrites the status-code, description and call-identifier cells of call flow tables during
 * rendering. renderCell lets the parent render first. It then picks the protocol from the
 * associated protocol name column or, when that is null, from the numeric protocol index, and
 * replaces the VALUE attribute to match. Skinny codes are formatted by getSkinnyStatusCode, H.323
 * codes outside a fixed set become "-", and call identifiers are trimmed to 20 characters for the
 * trimmed message displayer.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.voip.server.qos.util.SniffUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * <code>CallFlowTransformer</code> transforms the display of the protocol code,
 * description and call identifier columns of call flow table views.
 *
 */

public class CallFlowTransformer extends DefaultTransformer {
    
    static final Logger  OUT = Logger.getLogger(CallFlowTransformer.class.getName());
    
    /**
     * Creates a new instance of <code>CallFlowTransformer</code>.
     */
    public CallFlowTransformer() {
        OUT.log( Level.FINE, "CallFlowTransformer is Called");
    }
    
    /**
     * Gets the code corresponding to Cisco Skinny Protocol and sets the 
     * field <code>VALUE</code> accordingly, so as to display it on the table column.
     *
     * @param tableContext the <code>TransformerContext</code> for this table view.
     * @throws Exception a <code>Exception</code>.
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // The parent fills the rendered attributes first, so every change below only overrides or
        // removes its VALUE.
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object data = tableContext.getPropertyValue();
        String fieldName = tableContext.getPropertyName();
        String protocol = (String) tableContext.getAssociatedPropertyValue("ProtocolMap_PROTOCOLNAME");
        int protocolIndex = 0;
        // The index defaults to 0 when the proindex column has no value.
        if(tableContext.getAssociatedPropertyValue("proindex") != null)
            protocolIndex = (Integer)tableContext.getAssociatedPropertyValue("proindex");
        // The name-based branch matches underscore column names, while the index-based branches
        // below match dotted or lowercase names such as "ProtocolCode.CODE" and "statuscode".
        if(protocol != null){
            if(protocol.equals("SKINNY") && fieldName.equals("ProtocolCode_CODE")){
               data = getSkinnyStatusCode((Integer)data);
                OUT.log( Level.FINE, "CallFlowTransformer - SkinnyCode: {0}", data);
            }else if(protocol.equals("SKINNY") && fieldName.equals("ProtocolCode_DESCRIPTION")){
                String addnInfo = (String)tableContext.getAssociatedPropertyValue("CallFlowInfo_ADDITIONALINFO");
                if(addnInfo!=null){
                    String desc = (String)data;
                    desc = desc + " "+addnInfo;
                    data = desc;
                    OUT.log( Level.FINE, "CallFlowTransformer - ProtocolCode_DESCRIPTION: {0}", desc);
                }
            }else if(protocol.equals("H.323") && fieldName.equals("ProtocolCode_CODE")){
                int code = (Integer)data;
                // Codes in this fixed set stay numeric; any other H.323 code is shown as "-".
                if(code != 1000 && code != 999 && code != 8000 && code != 8001
                    && code != 8002 && code != 8003 && code != 8100 && code != 8004){
                    data = "-";
                    OUT.log( Level.FINE, "CallFlowTransformer - H323Code: {0}", data);
                }
                
            }
        }else if(protocolIndex == SniffUtil.SKINNY_PROTOCOL_INDEX && (fieldName.equals("ProtocolCode.CODE") || fieldName.equals("statuscode"))) {
            data = getSkinnyStatusCode((Integer)data);            
             OUT.log( Level.FINE, "CallFlowTransformer - SkinnyCode: {0}", data);
         }
        else if(protocolIndex == SniffUtil.H323_PROTOCOL_INDEX && (fieldName.equals("ProtocolCode.CODE") || fieldName.equals("statuscode"))) {
            int code = (Integer)data;
            if(code != 1000 && code != 999 && code != 8000 && code != 8001         
                && code != 8002 && code != 8003 && code != 8100 && code != 8004){
                data = "-";
                 OUT.log( Level.FINE, "CallFlowTransformer - H323Code: {0}", data);
            }         
         }
        else if(fieldName.equals("CallDetails.CALLIDENTIFIER") || fieldName.equals("callidentifier")) {
            if(protocolIndex == SniffUtil.SKINNY_PROTOCOL_INDEX) {
                data ="-";
            } 
            else {
                // VALUE is removed and data nulled so the final put cannot restore it; the full
                // text goes in ACTUAL_VALUE and the first 20 characters in TRIMMED_VALUE for the
                // trimmed displayer.
                columnProperties.remove("VALUE");
                columnProperties.put("ACTUAL_VALUE",String.valueOf(data));
                columnProperties.put("MESSAGE_DISPLAYER","defaultTrimmedMessageDisplayer");
                columnProperties.put("TRIMMED_VALUE",getTrimmedValue((String)data));
                data = null;
            }            
        }
        // Outside the call identifier case, a null data leaves whatever the parent stored under
        // VALUE untouched.
        if(data != null)
        columnProperties.put("VALUE",data);
    }
    
   /**
    * Longer strings are cut to their first 20 characters; null and shorter strings come back as
    * given.
    */
   private String getTrimmedValue(String val) {
        if(val != null && val.length()>20)
            return val.substring(0,20);
        return val;
    } 
    /**
     * Gets the Status Code of Cisco Skinny Protocol.
     *
     * @param code the Status Code for a Skinny Message.
     * @return the hex presentation of <code>code</code>
     */
    public static String getSkinnyStatusCode(int code) {
        // The same fixed codes that the H.323 branches keep are returned as plain decimal text.
        if(code == 1000 || code == 999 || code == 8000 || code == 8001
                || code == 8002 || code == 8003 || code == 8100 || code == 8004){
            return code+"";
        }
        // The low 16 bits give the message ID and the shifted high bits the state, so 0x00020081
        // gives "0x81 0x2", while 0x55550081 has state 0x5555 and gives just "0x81". The shift is
        // signed, so -1 gives "0xffff 0xffffffff".
        int msgID = code & 0xFFFF;
        int state = code >> 16;
        String skinnyCode = "0x"+Integer.toHexString(msgID);
        if(state != 0x5555){
            skinnyCode += " 0x"+Integer.toHexString(state);
        }
        return skinnyCode;
    }
}
