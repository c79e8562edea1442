package com.adventnet.voip.webclient.util;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.WorkEngineUtil;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Class used for sending email alerts or PDF attachments and for managing this related Data.
 */
public class EmailUtil {

    private Logger logger = Logger.getLogger(EmailUtil.class.getName());
    public static final String FS = System.getProperty("file.separator");
    public static final String repFolder = System.getProperty("reportFolder");
    public static final String REPORT_DIR = "webapps"+FS+"ROOT"+FS+repFolder;
    
    private static EmailUtil emailReportUtil = null;

    public static EmailUtil getInstance() throws Exception{
        if(emailReportUtil == null){
            emailReportUtil = new EmailUtil();
        } 
        return emailReportUtil;
    }
    
        /**
         * Message is sent through the WorkEngine WorkFlow EMailTask.
         *
         * @param  fromAddress [String] fromAddress of email.Must be a valid Address
         * @param  toAddress [ArrayList] toAddress of email. Must be valid Addresses
         * @param  ccAddress (same as toAddress) [ArrayList]
         * @param  subject Subject for the email
         * @param  message  Message contents
         * @param  attachmentPath Full File path of the attachment(can set as null in case no attachment has to be sent) [String]
         */
        public void sendEmail(String fromAddress, ArrayList toAddress, ArrayList ccAddress,
                    String subject, String message, String attachmentPath) throws Exception {

        Persistence persistence = VoIPCommonUtil.PERSISTENCE;
        //Sending e-mail through work flow
        WorkFlowMessage wfMessage = new WorkFlowMessage();
        WorkEngine we = WorkEngineUtil.getWorkEngine();
        DataObject emailInfo = persistence.constructDataObject();

        Row emailRow = new Row("Email_Task_Input");
        emailRow.set("FROM_ADDRESS",fromAddress);
        emailRow.set("SUBJECT",subject);
        emailRow.set("MESSAGE",message);
        emailInfo.addRow(emailRow);
        ArrayList existingEmails = new ArrayList();// All email-ids already present in the DB
        DataObject dobj = persistence.get("ACEmailAddress",(Criteria)null);
        Iterator itr = dobj.getRows("ACEmailAddress");
        while(itr.hasNext()){
        existingEmails.add(((Row)itr.next()).get("TOADDRESS"));
        }
        DataObject newEmailsDO = persistence.constructDataObject();
        // new emails, which are not already present in the DB

        int len = toAddress != null ? toAddress.size() : 0;
        for(int i=0;i<len;i++) {
            String currAddr = (String)toAddress.get(i);

            Row toAddrRow = new Row("To_Address");
            toAddrRow.set("INPUT_ID",emailRow.get("INPUT_ID"));
            toAddrRow.set("TO_ADDRESS",currAddr);
            emailInfo.addRow(toAddrRow);
            if(!existingEmails.contains(currAddr)) {
            Row newEmailRow = new Row("ACEmailAddress");
            newEmailRow.set("TOADDRESS",currAddr);
            newEmailsDO.addRow(newEmailRow);
            existingEmails.add(currAddr);
            }
        }
        if(ccAddress != null) {
        len = ccAddress.size();
        for(int i=0;i<len;i++) {
        String currAddr = (String)ccAddress.get(i);
            Row ccAddrRow = new Row("CC_Address");
            ccAddrRow.set("INPUT_ID",emailRow.get("INPUT_ID"));
            ccAddrRow.set("CC_ADDRESS",currAddr);
            emailInfo.addRow(ccAddrRow);
            if(!existingEmails.contains(currAddr)) {
            Row newEmailRow = new Row("ACEmailAddress");
            newEmailRow.set("TOADDRESS",currAddr);
            newEmailsDO.addRow(newEmailRow);
            existingEmails.add(currAddr);
        }
        }
        }
        try {
        persistence.add(newEmailsDO);
        }
        catch(Exception ex) {
            logger.log(Level.FINER,"Exception occuerd while adding emailid into ACEmailAddress "+ex);
        }
        if(attachmentPath != null) {
        Row attachRow = new Row("Attachment_Input");
        attachRow.set("INPUT_ID",emailRow.get("INPUT_ID"));
        attachRow.set("FILE_PATH",attachmentPath);
        emailInfo.addRow(attachRow);
        }
        wfMessage.addUserView(emailInfo);

        logger.log(Level.FINEST,"Initializing Email WF");
        we.initWorkFlowMessage("EMailTask",wfMessage);
        logger.log(Level.FINEST,"Executing Email WF",wfMessage);
        we.executeWorkFlow(wfMessage);
        
    }

    /**
     * This method can be used to generate a PDF file from a view and send it as an attachment for an email 
     * (provided the file size is not more than 1MB; otherwise a link to the file is appended to the message)
     * The exception will be thrown upstream only if the email failed and deleteFile argument is true
     * @param viewContext The view context holding the client request
     * @param fromAddress email-Id for the FromUser
     * @param toAddress The To Email-Ids
     * @param ccAddress The CC Email-Ids
     * @param subject Subject of the email
     * @param message Body of the email
     * @param viewName The viewName that has to be used to generate PDF file
     * @param title The PDF Title
     * @param deleteFile true if the created PDF file needs to be deleted from the server filesystem
     * @return a String path of the PDF file relative to the server directory
     * @throws Exception if file creation or email failed
     */
    public String sendEmailWithPdfAttachment(ViewContext viewContext, String fromAddress, ArrayList toAddress, ArrayList ccAddress,
                String subject, String message, String viewName, String title, boolean deleteFile) throws Exception{
        HttpServletRequest request = viewContext.getRequest();
        SimpleDateFormat df = new SimpleDateFormat( "MMM_d_H_mm_ss" );
        String server_home = System.getProperty("server.dir");
        String fname = title+"_"+df.format(new Date())+".pdf";
        File pdfFileHome = new File( server_home +FS + REPORT_DIR );
        if(!pdfFileHome.exists())
            pdfFileHome.mkdirs();
        String pdfFileName =  pdfFileHome.getAbsolutePath() + FS + fname;
            
        String relativeFilePathName = REPORT_DIR +"/"+fname;
        
        File f = new File(pdfFileName);
        String filePath = f.toString();
        
        FileOutputStream fos=null;
        try {
            fos = new FileOutputStream(f);

            String ctxName=request.getContextPath();
            WebClientUtil.setServletContext(ctxName,request.getSession().getServletContext());
            PDFUtil.generatePDF( viewName, request, fos);
        } finally {
            if(fos != null) {
                fos.close();
            }        
        }
        logger.log(Level.FINEST, "PDF generated successfully at location : " +filePath);
        
        File attachFile = new File(filePath);
        long length = attachFile.length();
        int sizeInKb = (int)(length/1024L); 
        if((toAddress != null && toAddress.size()>0) || (ccAddress != null && ccAddress.size()>0)){
            try {
                if(sizeInKb > 1024){
                    deleteFile=false;// The mail only links to the file, so it has to be kept
                    String serverName = InetAddress.getLocalHost().getHostName();
                    String link = "http://"+serverName+":"+System.getProperty("http.port")+"/"+repFolder+"/"+fname;
                    String msgWithLink = message + link;
                    sendEmail(fromAddress,toAddress, ccAddress, subject, msgWithLink, null);
                }
                else{
                    sendEmail(fromAddress,toAddress, ccAddress, subject, message, filePath);
                }
            }
            catch(Exception e) {
                if(deleteFile){
                    throw e;
                }
                logger.log(Level.INFO,"Exception while sending email after successful generation of report",e);
            }
        }
        
        if(deleteFile) {
            f.delete();
        }
        return relativeFilePathName;
        
    }
    
}
