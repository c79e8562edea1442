package com.adventnet.voip.server.lucene;

import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * This class implements an .sql file parser for the EndPointsList table
 */
public class EndpointsSQLParser {

    /**
     * Parse state is static. Each parsed file replaces endpointsListProp, and each row gets a
     * fresh values map.
     */
    static HashMap values = null; // holds key-value pairs in the .sql file line
    /**
     * Column order of a row. Index 2 holds the IP address as a number. parseLine stores every
     * value except the last, so lastseentime is never put in the map.
     */
    private static String []endpointsList = {"phoneid","url","ipaddress","name","lastseentime"};
    private static String endpointsListRow = "EndpointsList";
    static Properties endpointsListProp = null;
    private static Logger out = Logger.getLogger(EndpointsSQLParser.class.getName()); // class name


    /**
     * Creates a new instance of EndpointsSQLParser
     */
    public EndpointsSQLParser(String sqlFile) {
	sqlFile = sqlFile.replace('/', File.separatorChar);
        InputSource input = null;
	BufferedReader br = null;
	try {
		input = new InputSource(new FileReader(sqlFile));
	        if (input.getCharacterStream() != null)
            	    br = new BufferedReader(input.getCharacterStream());
        	else if (input.getByteStream() != null)
            	    br = new BufferedReader(new InputStreamReader(input.getByteStream()));
        	else {
            	out.log (Level.INFO,"Invalid InputSource ::: "+ sqlFile);
            }
	}catch(Exception e) {
		 out.log(Level.SEVERE,"Exception in Reading ::: "+sqlFile);
		 e.printStackTrace();
	}
	// Files whose path lacks "EndpointsList" are not parsed, and the earlier endpointsListProp is
	// left unchanged.
	if(sqlFile.indexOf(endpointsListRow) > -1){
			endpointsListProp = new Properties();
            		parseStream(br,endpointsList,endpointsListRow);
	} 
	if(br != null){
		try {
			br.close();
		}catch(IOException e) {
			out.log(Level.FINE,"Exception in Closing ::: "+sqlFile);
		}
	}
    }
    /**
     * parses each line in the .sql file
     */
    public void parseStream (BufferedReader br, String keys [], String name){
        String curLine = null;
        try {
            while ((curLine = br.readLine()) != null) {
                values = new HashMap();
                curLine = curLine.trim();
                if (curLine.length() > 0) {
                   parseLine(curLine);    
                } // end of if (curLine.length() > 0)
            } // end of while loop
        } // end of try
        catch (Exception e){
            e.printStackTrace() ;
        } // end of catch block
    } //end of parseStream

    /**
     * parses each word in a row in the .sql file
     */
    public void parseLine (String curLine) throws IOException {
	String remainderOfLine = null;
	String keyVal = null;
        // A line can take three forms: "(v1,v2,...)" with more rows after ")," parsed recursively,
        // an UPDATE EndpointsList statement, or bare comma-separated values. Any other line leaves
        // initToken null, so split throws. parseStream catches that and stops reading the file.
        String initToken = null;  // token storing the "('4','3','0')" portion
        String partToken = null;
	curLine = curLine.trim() ;
        if (curLine.indexOf("(") != -1){
                initToken = curLine.substring(curLine.indexOf("(") + 1, curLine.indexOf(")")).trim();
                remainderOfLine = curLine.substring(curLine.indexOf(")") + 1).trim();
        }else if(curLine.startsWith("UPDATE EndpointsList")) {
                initToken = getUpdateValues(curLine);
        }
	else if(curLine.indexOf(",") != -1){
		initToken = curLine ;
	}
        String[] initArray = initToken.split(","); 
        for(int i = 0; i < initArray.length - 1; i++) {
                initArray[i] = initArray[i].trim();	
		if(initArray[i].startsWith("'") && initArray[i].endsWith("'"))
	                initArray[i] = initArray[i].substring(1, initArray[i].length() - 1);
		// The numeric address is turned into text by VoIPCommonUtil. A non-numeric value throws
		// NumberFormatException.
		if(i == 2 ){
			Long ip = new Long(initArray[i].toString());
			initArray[i] = VoIPCommonUtil.getIPAddrAsString(ip);	
		}	
                values.put(endpointsList[i],initArray[i]);
        }
	out.log(Level.FINE, "values ::: " + values);
	// Rows are keyed by phoneid, so a later row with the same phoneid replaces the earlier one.
	endpointsListProp.put(initArray[0],values);
	out.log(Level.FINE, "endpointsListProp ::: " + endpointsListProp);
        if( (remainderOfLine != null) && (remainderOfLine.startsWith(",")) ) {
                values = new HashMap();
                parseLine(remainderOfLine);
        }//next call in the case it is not the last row in the line
    } // end of parseLine(String) method 

    /**
     * gets values from update commands to add to the properties object
     */
    public static String getUpdateValues(String line){
	String finalVal = "";
	String[] valArray = line.split(",");
	for(int i = 0; i < 4; i++){
		String temp = valArray[i];
		String value = "";
		if(temp.indexOf("'") != -1){
			value = temp.substring(temp.indexOf("'"));
		}else{
			value = temp.substring(temp.indexOf("=")+1); 
		       if(value.trim().indexOf("WHERE")!=-1){
				value = value.substring(0,value.indexOf("WHERE"));
			}	
			value = "'"+value.trim()+"'";
		}
		if(i!=3){
		 	finalVal = finalVal+value.trim()+",";	
		}else{
			finalVal = finalVal+value.trim();
		}
	}
	return finalVal;
    }

    /**
     * parses each .sql file in the server
     */
    public static Properties parseEachFiles(String path){
	File dir = new File (path);
	String fName = null;
	Properties prop = new Properties();
 	if(dir.isDirectory()){
 	   String[] filesToParse = dir.list() ;
 	   for(int j = 0 ; j < filesToParse.length ; j++ ) {
		if(filesToParse[j].indexOf(endpointsListRow) > -1){
 		  	String fileName = path + File.separator + filesToParse[j] ;
 			File sqlFile = new File (fileName) ;
 			if(sqlFile.exists()) {
				fName = filesToParse[j].substring(0,filesToParse[j].indexOf("."));
 			  	new EndpointsSQLParser(fileName) ;
				prop = endpointsListProp;
 			   }//end of existence check of the sql File exists or not	
		}
	  }
	}
	return prop;    
    }

    /**
     * returns the properties object the .sql file
     */
    public static Properties getFiles(String path){
	Properties sqlToFile = parseEachFiles(path);
	if(sqlToFile != null){
		out.log(Level.FINE,"File {0} properties is {1}",new Object[]{path, sqlToFile});
		return sqlToFile;
	} 
	return null;
    }    
}
