/*
 * Renders table cells holding a numeric IP address as an IP string. The default rendering runs
 * first, then a Number value is converted with VoIPCommonUtil.getIPAddrAsString.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transformer for displaying Client and Server IP as IP String
 */

public class IPTransformer extends DefaultTransformer {
	static final Logger OUT = Logger.getLogger(IPTransformer.class
			.getName());

	public IPTransformer() {
		OUT.log(Level.FINER, "IPTransformer is Called");
	}

	@Override
	public void renderCell(TransformerContext tableContext)
			throws Exception {

		HashMap columnProperties = tableContext.getRenderedAttributes();
		Object data = tableContext.getPropertyValue();
		// The default rendering runs first so the VALUE put afterwards replaces what it set.
		// Values that are not Numbers, including null, are put back unchanged.
		super.renderCell(tableContext);
		if (data instanceof Number) {

			Number val = (Number)data;
			data = VoIPCommonUtil.getIPAddrAsString(val.longValue());
		}
		columnProperties.put("VALUE", data);
	}
}
