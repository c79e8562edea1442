/*
 * Table cell transformer that formats numeric cell values with at most one fraction digit through
 * one shared DecimalFormat, then stores the text as the cell's rendered VALUE.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.text.DecimalFormat;
import java.util.HashMap;

public class DecimalTransformer extends DefaultTransformer {
    /**
     * Formats numbers with at most one fraction digit
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat();

    public DecimalTransformer() {
        // DecimalFormat is not thread-safe and this instance is static, so every use is guarded by
        // its own monitor; each new transformer reapplies the same setting.
        synchronized (decimalFormat) {
            decimalFormat.setMaximumFractionDigits(1);
        }
        }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {

        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object data = tableContext.getPropertyValue();

        super.renderCell(tableContext);
        
        if (data instanceof Number) {
            Number val = (Number) data;
            synchronized (decimalFormat) {
                // The number is narrowed to float before formatting, e.g. 3.14 becomes "3.1" and
                // 12.98 becomes "13".
                data = decimalFormat.format(val.floatValue());
            }
        }

        columnProperties.put("VALUE", data);
    }
}
