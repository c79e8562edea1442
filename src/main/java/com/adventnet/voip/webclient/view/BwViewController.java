/*
 * Copies polling settings and the last inbound and outbound counter values from a view's previous
 * state into instance fields, then writes those fields back as the view's new state parameters.
 * With no previous state, the field defaults (host "localhost", port 161, range 5, refresh 10,
 * polling "Stop", interface "All") are published instead.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;

import java.util.Map;

public class BwViewController extends DefaultViewController{
	
	/**
	 * These fields hold the most recently restored settings and are what updateViewModel
	 * publishes; as instance fields they keep their values between calls on the same object.
	 */
	String polling ="Stop";
	int refresh = 10;
	int range = 5;
	String ipAddress = "localhost";
	int port = 161;
	String community = "public";
	String ifIndex = "All";
	long ifOutValue= 0;
	long ifInValue= 0;
	boolean renewGraph= false; 

	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		Map currentState = viewCtx.getState();
		Map prevState = viewCtx.getPreviousState();
		System.out.println("UpdateViewModel Called with "+currentState+" PreviousState "+prevState);
		String prevIpAddress=null;
		int prevPort=0;
		String prevCommunity=null;
		String prevIfIndex=null;
		int prevRange=0;
		String prevPolling=null;
		String renew=null; 
		String prevIfOutValue=null; 
		String prevIfInValue=null; 
		// Port, range and refresh go through Integer.parseInt, so once a previous state exists it
		// must carry all three as numeric strings or a NumberFormatException ends the update.
		if(prevState != null)
		{
			prevIpAddress = (String)prevState.get("ipAddress");
			prevPort = Integer.parseInt((String)prevState.get("port"));
			prevCommunity = (String)prevState.get("community");
			prevIfIndex = (String)prevState.get("ifindex");
			prevRange = Integer.parseInt((String)prevState.get("range"));	
			prevPolling=(String)prevState.get("polling");
			renew = (String)prevState.get("renew");
			if(renew != null && renew.equals("true")) {
				renewGraph = true;
				}
			else {
				renewGraph = false;}
			// a different host invalidates the selected interface
			if(!this.ipAddress.equals(prevIpAddress)) {
				this.ifIndex="All";
			}else {
				this.ifIndex=prevIfIndex;
			}
			this.ipAddress = prevIpAddress;
			this.port = prevPort;
			this.community = prevCommunity;
			this.range = prevRange;
			this.polling=(String)prevState.get("polling");
			this.refresh = Integer.parseInt((String)prevState.get("refresh"));
			prevIfOutValue = (String)prevState.get("prevIfOutValue");
			// A missing counter or a renew request resets it to -1; for example prevIfOutValue
			// "12345" with renew "false" restores 12345, while renew "true" yields -1.
			prevIfOutValue = (prevIfOutValue == null || renewGraph) ? "-1" : prevIfOutValue;	
			prevIfInValue = (String)prevState.get("prevIfInValue");
			prevIfInValue = (prevIfInValue == null || renewGraph) ? "-1" : prevIfInValue;
			this.ifOutValue = Long.parseLong(prevIfOutValue);
			this.ifInValue = Long.parseLong(prevIfInValue);	
		}
		// Every setting is written whether or not a previous state existed, with numbers and the
		// renew flag converted to strings.
		viewCtx.setStateParameter("ipAddress",ipAddress);
		viewCtx.setStateParameter("port",String.valueOf(port));
		viewCtx.setStateParameter("community",community);
		viewCtx.setStateParameter("ifindex",ifIndex);
		viewCtx.setStateParameter("renewGraph",String.valueOf(renewGraph));
		viewCtx.setStateParameter("polling",polling);
		viewCtx.setStateParameter("refresh",String.valueOf(refresh));
		viewCtx.setStateParameter("range",String.valueOf(range));
		viewCtx.setStateParameter("prevIfOutValue",""+ this.ifOutValue);
		viewCtx.setStateParameter("prevIfInValue",""+this.ifInValue);		
		System.out.println("UpdateViewModel End with "+currentState);
	}	
	
}
