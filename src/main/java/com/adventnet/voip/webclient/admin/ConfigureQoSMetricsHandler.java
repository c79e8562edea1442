/*
 * Lets an administrator view and change the minimum and maximum thresholds of five QoS metrics:
 * jitter, delay, packet loss, R-factor and MOS. updateViewModel puts the map from
 * VoIPUtil.getQoSMetricsVal into the view model. processEvent refuses changes in demo mode and
 * otherwise calls updateQoSMetrics. That method loads the QoSMetrics rows into one DataObject,
 * sets each metric's row from two request parameters, saves them in one update and passes the
 * result to VoIPCommonUtil. Any exception yields a localized failure response.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ConfigureQoSMetricsHandler extends AjaxFormController implements WebConstants 
{
	
  private static Logger LOGGER = Logger.getLogger(ConfigureQoSMetricsHandler.class.getName());

  @Override
public void updateViewModel(ViewContext viewCtx) throws Exception {
	  	HashMap qosMetricsVals = null;
	    qosMetricsVals = VoIPUtil.getQoSMetricsVal();
		viewCtx.setViewModel(qosMetricsVals);
		LOGGER.log(Level.FINER,"The QOS metrics values HashMap from DB ",qosMetricsVals);
  }

  @Override
public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception 
  {
	  // Checked before any parameter is read, so demo mode never reaches the database.
	  if(VoIPUtil.isDemo())
	  {
		  return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE,null );
	  }

	  return updateQoSMetrics(request, response);
  }
  private ActionForward updateQoSMetrics( HttpServletRequest request, HttpServletResponse response) throws Exception
  { 
	// Created outside the try so both the success and the failure response can use it.
	VQResourceBundle bnd = new VQResourceBundle(request);
	try{
		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		// Fetch every QoS metric row whose id is not 0
		Criteria cri = new Criteria(new Column("QoSMetrics","QOSMETRICSID"), "0", 1);
		DataObject qosMetricsDO = new WritableDataObject();
		// Each metric row below is picked out of this one loaded set by its name in column 2, so
		// all changes go back in a single update.
		qosMetricsDO = persistence.get("QoSMetrics", cri);
		String jitterMin = request.getParameter("JITTER_MIN");
		String jitterMax = request.getParameter("JITTER_MAX");
		String delayMin = request.getParameter("DELAY_MIN");
		String delayMax = request.getParameter("DELAY_MAX");
        String lossMin = request.getParameter("PACKETLOSS_MIN");
        String lossMax = request.getParameter("PACKETLOSS_MAX");
		String minMOS = request.getParameter("MOS_MIN");
		String maxMOS = request.getParameter("MOS_MAX");
		String rfactorMin = request.getParameter("RFACTOR_MIN");
		String rfactorMax = request.getParameter("RFACTOR_MAX");
		Column qosColumn = new Column("QoSMetrics",2);
		
		//Update JITTER Values
		Criteria jitterCri = new Criteria(qosColumn,"JITTER", 0);
 		Row jitterRow = qosMetricsDO.getRow("QoSMetrics", jitterCri);
		// Column 3 takes the minimum and column 4 the maximum, and a missing or non-integer
		// parameter throws NumberFormatException here.
		jitterRow.set(3,Integer.valueOf(jitterMin));
		jitterRow.set(4,Integer.valueOf(jitterMax));
		qosMetricsDO.updateRow(jitterRow);

		//Update DELAY Values
		Criteria delayCri = new Criteria(qosColumn,"DELAY", 0);
		Row delayRow = qosMetricsDO.getRow("QoSMetrics", delayCri);
		delayRow.set(3,Integer.valueOf(delayMin));
		delayRow.set(4,Integer.valueOf(delayMax));
		qosMetricsDO.updateRow(delayRow);

		// Update PACKETLOSS Values
        Criteria packetLossCri = new Criteria(qosColumn,"PACKETLOSS", 0);
        Row lossRow = qosMetricsDO.getRow("QoSMetrics",packetLossCri);
        lossRow.set(3,Integer.valueOf(lossMin)); 
        lossRow.set(4,Integer.valueOf(lossMax));
        qosMetricsDO.updateRow(lossRow);

		//Update RFACTOR Values
		Criteria rfactorCri = new Criteria(qosColumn,"RFACTOR", 0);
		Row rfactorRow = qosMetricsDO.getRow("QoSMetrics", rfactorCri);
		rfactorRow.set(3,Integer.valueOf(rfactorMin));
		rfactorRow.set(4,Integer.valueOf(rfactorMax));
		qosMetricsDO.updateRow(rfactorRow);

		//Update MOS Values, stored as ten times the entered value
		Criteria mosCri = new Criteria(qosColumn,"MOS", 0);
		Row mosRow = qosMetricsDO.getRow("QoSMetrics", mosCri);
		// Scaling by ten keeps one decimal place as an integer: "3.6" becomes 36.0 and then 36.
		float minMOSFloat = Float.valueOf(minMOS).floatValue()*10;
		float maxMOSFloat =Float.valueOf(maxMOS).floatValue()*10;
		// intValue truncates, so further digits are dropped: "3.65" gives about 36.5 and is stored
		// as 36.
		int minMOSint =(Float.valueOf(minMOSFloat).intValue());
		int maxMOSint =Float.valueOf(maxMOSFloat).intValue();
		mosRow.set(3,Integer.valueOf(minMOSint));
		mosRow.set(4,Integer.valueOf(maxMOSint));
		qosMetricsDO.updateRow(mosRow);
		
		// Runs only after every row has been parsed and changed, so one bad field leaves all
		// thresholds in the database as they were.
		persistence.update(qosMetricsDO);
		// Called after the database write, so VoIPCommonUtil receives the updated DataObject only
		// once it has been saved.
		VoIPCommonUtil.updateQoSMetrics(qosMetricsDO);
		// Logs the MOS values as entered, not the ten-times values stored.
		String qosMetriceValue = " JITTERMIN : "+jitterMin + ",JITTERMAX :"+jitterMax
                        			+ ",DELAYMIN : "+delayMin + ",DELAYMAX : "+delayMax
                        			+ ",PACKETLOSSMIN : " + lossMin + ",PACKETLOSSMAX : " + lossMax
									+ ",RFACTOR_MIN : "+rfactorMin + ",RFACTOR_MAX : "+rfactorMax
									+ ",MOS_MIN : "+minMOS + ",MOS_MAX : "+maxMOS;
		VoIPCommonUtil.VQMLOG.log(Level.INFO," the QoS Metrices is updated with new Values "+ qosMetriceValue);						
		LOGGER.log(Level.FINER," Updated QoS Metrics DO to be persisted in the DB ",qosMetricsDO);	
		return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.ConfigureQoSMetricsHandler.success"), null);
	
	}catch(Exception ex)
	{
		// Any exception, from parsing, a row lookup or the update, ends here with the failure
		// message.
		ex.printStackTrace();
		VoIPCommonUtil.VQMLOG.log(Level.INFO," the QoS Metrices updation is failed ");
		return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.ConfigureQoSMetricsHandler.unable"), null);
	}
  }
}
