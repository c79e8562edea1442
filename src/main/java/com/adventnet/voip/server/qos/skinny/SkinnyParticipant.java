/*
 * Mutable holder for one party's state while a Skinny call is tracked, with public fields that
 * other code writes and reads directly. Unset values are marked by their defaults: UNKNOWN for
 * names and numbers, -1 for the IPs and codec index, and 0 for ports.
 */
package com.adventnet.voip.server.qos.skinny;

import java.util.ArrayList;

public class SkinnyParticipant
{
	public ArrayList msgList = new ArrayList();
	public boolean isInitiator = false;
	public boolean processCallee = false;
	public String partialCallID = null;
	public String skinnyCallID = null;
	public String callerName = "UNKNOWN";
	public String calleeName = "UNKNOWN";
	public String callerNo = "UNKNOWN";
	public String calleeNo = "UNKNOWN";
	public long callerIP = -1L;
	public long calleeIP = -1L;
	public int callerRtcpPort = 0;
	public int calleeRtcpPort = 0;
	public int calleeSccpPort = 0;
	public long codecIdx = -1L;

	@Override
	public String toString()
	{
		// Joins selected fields as name : value pairs separated by " ## ", with IPs printed as raw
		// long numbers; msgList, partialCallID and calleeName are not included.
		StringBuilder toRet = new StringBuilder();
		toRet.append("isInitiator : ");
		toRet.append(this.isInitiator);

		toRet.append(" ## processCallee : ");
		toRet.append(this.processCallee);

		toRet.append(" ## skinnyCallID : ");
		toRet.append(this.skinnyCallID);

		toRet.append(" ## callerName : ");
		toRet.append(this.callerName);

		toRet.append(" ## callerNo : ");
		toRet.append(this.callerNo);

		toRet.append(" ## calleeNo : ");
		toRet.append(this.calleeNo);

		toRet.append(" ## callerIP : ");
		toRet.append(this.callerIP);

		toRet.append(" ## calleeIP : ");
		toRet.append(this.calleeIP);

		toRet.append(" ## callerRtcpPort : ");
		toRet.append(this.callerRtcpPort);

		toRet.append(" ## calleeRtcpPort : ");
		toRet.append(this.calleeRtcpPort);

		toRet.append(" ## calleeSccpPort : ");
		toRet.append(this.calleeSccpPort);

		toRet.append(" ## codecIdx : ");
		toRet.append(this.codecIdx);

		return toRet.toString();
	}
}
