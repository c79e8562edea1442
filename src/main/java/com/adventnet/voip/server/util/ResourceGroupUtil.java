/*
 * Saves, reads back and deletes participant groups that are defined by up to three match rules.
 * addSelectQuery uses getCriteria and getQueryConst to turn the rule maps from a form into one
 * Criteria. It saves that Criteria as a SelectQuery inside a transaction, links it to a
 * CustomViewConfiguration row, and adds a ResourceGroup row on create. getResourceGroupInfo goes
 * the other way: it flattens the stored Criteria with processCriteria and maps columns and
 * comparator codes back to form labels through getVariableName and getOperatorStr. getResGroupStr
 * renders a stored criteria as a WHERE clause, and getSelectQuery wraps such a clause in a count
 * of distinct participant URLs.
 */
package com.adventnet.voip.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

public class ResourceGroupUtil
{
	public static boolean isParticipantAdded = false;
    private static Logger out = Logger.getLogger(ResourceGroupUtil.class.getName());


    /**
     * Expects resGroupHash to hold "groupName", "requestType", "match" and rule map "one", with
     * optional "two" and "three". Each rule is passed with its index 0, 1 or 2 so getCriteria can
     * read the matching "constTwo" request parameter. Any failure inside the transaction rolls it
     * back and is rethrown as a DataAccessException carrying only a fixed message.
     */
    public static void addSelectQuery(HttpServletRequest request, HashMap resGroupHash, DataObject groupDO,  Row customViewRow) throws Exception
    {  
	    // Captured before the row is overwritten below, so an update can still delete the query
	    // the group used to point at.
	    Object queryID = customViewRow.get(3);
	    Persistence persistence = VoIPCommonUtil.PERSISTENCE;
	    
	    String groupName   = (String)resGroupHash.get("groupName");
	    String requestType = (String)resGroupHash.get("requestType");
	    String matchCondition = (String)resGroupHash.get("match");
	    
	    int ruleNo = 0;
	    
	    Criteria ruleCriteria = null;
	    
	    HashMap ruleOneHash = (HashMap)resGroupHash.get("one");
	    
	    ruleCriteria = getCriteria(request, ruleOneHash, ruleCriteria, matchCondition, ruleNo);
	    if(resGroupHash.containsKey("two"))
	    {
	    	HashMap ruleTwoHash = (HashMap)resGroupHash.get("two");
	    	ruleCriteria = getCriteria(request, ruleTwoHash, ruleCriteria, matchCondition, ruleNo + 1);
	    }
	    
	    TransactionManager transactionManager = DataAccess.getTransactionManager();
	    try
	    {
	    	transactionManager.begin();
	    	if(resGroupHash.containsKey("three"))
	    	{
	    		HashMap ruleThreeHash = (HashMap)resGroupHash.get("three");
	    		ruleCriteria = getCriteria(request, ruleThreeHash, ruleCriteria, matchCondition, ruleNo + 2);
	    	}
	    	
	    	// Writes the combined criteria into groupDO as a SelectQuery; its QUERYID is then
	    	// copied into the custom view row so the view refers to this query.
	    	QueryUtil.fillSQDOWithCriteria(groupDO,ruleCriteria);
	    	Object seletQueryID = groupDO.getRow("SelectQuery").get("QUERYID");
	    	customViewRow.set("QUERYID",seletQueryID);
	    	
	    	// A requestType other than "Create" or "Update" commits without persisting anything.
	    	if(requestType.equals("Create"))
	    	{
	    		// CREATEDTIME is stored as epoch milliseconds.
	    		Long createdTime = (new Date()).getTime();
	    		
	    		groupDO.addRow(customViewRow);
	    		Row resGroupRow  = new Row("ResourceGroup");
	    		resGroupRow.set("GROUPNAME",groupName);
	    		resGroupRow.set("CREATEDTIME",createdTime);
	    	    groupDO.addRow(resGroupRow);
	    		persistence.update(groupDO);
	    	}
	    	else if(requestType.equals("Update"))
	    	{
	    		groupDO.updateRow(customViewRow);
	    		persistence.update(groupDO);
	    		// The old query is deleted only after the view row has been updated to the new
	    		// QUERYID, inside the same transaction.
	    		deleteSelectQuery((Long)queryID);
	    	}
	    	transactionManager.commit();
	    }
	    catch(Exception exp)
	    {
	    	out.log(Level.SEVERE, "Exception occured while calling addSelectQuery() method");
	    	transactionManager.rollback();
	    	exp.printStackTrace();
	    	throw new DataAccessException("Transaction is rolled back");
	    }
    }
    
    /**
     * Deletes the SelectQuery row whose column 1 equals the given id. It returns true whenever it
     * completes; failures surface as exceptions.
     */
    public static boolean deleteSelectQuery(Long selectQueryID) throws Exception
    {
    	Persistence persistence = VoIPCommonUtil.PERSISTENCE;
        
        Criteria criteria = new Criteria(new Column("SelectQuery",1),selectQueryID,0);
        DataObject queryDO = persistence.get("SelectQuery",criteria);
        
        queryDO.deleteRow(queryDO.getRow("SelectQuery"));
        persistence.update(queryDO);
        
        return true;
    }
    
    /**
     * Finds the custom view by group name and takes the query id it refers to. It then marks both
     * that SelectQuery row and the ResourceGroup row with the same name for deletion.
     */
    public static boolean deleteResourceGroup(String groupName) throws Exception
    {
        Persistence persistence = VoIPCommonUtil.PERSISTENCE;
        
        Criteria custViewCri = new Criteria(new Column("CustomViewConfiguration",2),groupName,0);
        DataObject custViewDO = persistence.get("CustomViewConfiguration",custViewCri);
        
        Long selectQueryID = (Long)(custViewDO.getRow("CustomViewConfiguration").get(3));
        
        Criteria criteriaSelQuery = new Criteria(new Column("SelectQuery",1),selectQueryID,0);
        DataObject queryDO = persistence.get("SelectQuery",criteriaSelQuery);
        
        queryDO.deleteRow(queryDO.getRow("SelectQuery"));
        
        Criteria resGroupCri = new Criteria(new Column("ResourceGroup",2),groupName,0);
        DataObject resGroupDO = persistence.get("ResourceGroup",resGroupCri);
        resGroupDO.deleteRow(resGroupDO.getRow("ResourceGroup"));
        
        // Merging the query deletion into resGroupDO lets one update call apply both removals.
        resGroupDO.merge(queryDO);
        persistence.update(resGroupDO);
        
        return true;
    }
    
    /**
     * Produces the SQL WHERE clause text for a group's stored criteria using the database
     * adapter's SQL generator, in the form getSelectQuery expects as criteriaString.
     */
    public static String getResGroupStr(String groupName)throws Exception 
    {
    	ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
    	Criteria customViewCri = new Criteria(new Column("CustomViewConfiguration", "CVNAME"), groupName, 0);
    	DataObject customViewDO = readOnlyPersistence.get("CustomViewConfiguration", customViewCri);
    	Long queryID = (Long)customViewDO.getRow("CustomViewConfiguration").get("QUERYID");

    	SelectQuery selQuery = QueryUtil.getSelectQuery(queryID);

    	Criteria finalCriteria = selQuery.getCriteria();
    	String criteriaString = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(finalCriteria); 

    	out.log(Level.FINE, " The criteria String for the GroupName - "+groupName+" and the criteria is "+criteriaString);
    	return criteriaString;
    }

    /**
     * Builds the Criteria for one rule and folds it into ruleCriteria. The first rule becomes the
     * criteria; later ones are joined with AND when matchCondition is "all" and with OR when it is
     * "any", and any other condition leaves ruleCriteria unchanged. For example, URL contains "a"
     * followed by ParticipantIdentifier starts with "b" under "any" gives the URL criteria OR the
     * PARTIDENTIFIER criteria.
     */
    public static Criteria getCriteria(HttpServletRequest request, HashMap ruleHash, Criteria ruleCriteria, String matchCondition, int ruleNo)
    {
    	Criteria matchCri    = null;
    	
    	Column colURL = new Column("Participant", "URL");
    	Column colIPADDRESS = new Column("Participant", "IPADDRESS");
    	Column colPARTIDENTIFIER      = new Column("Participant", "PARTIDENTIFIER");
    	
    	if(ruleHash.get("variable").equals(URL))
    	{
    		matchCri  = new Criteria(colURL,ruleHash.get("constant"),getQueryConst((String)ruleHash.get("operator")));
    	}
    	else if(ruleHash.get("variable").equals(IPADDRESS))
    	{
    		// An IPAddress rule produces a criteria only for the "between" operator; for other
    		// operators matchCri stays null going into the combining step.
    		if(ruleHash.get("operator").equals("between"))
    		{
    			String constOne  = (String)ruleHash.get("constant");
		        // The upper bound comes from the request parameter named by the rule index rather
		        // than from ruleHash, e.g. "constTwo1" for the second rule. Both addresses are
		        // converted to longs so the range compares numerically.
		        String constTwo     = request.getParameter("constTwo"+ruleNo);

		        Long constOneLg = VoIPCommonUtil.getIPAddrAsLong(constOne);
		        Long constTwoLg = VoIPCommonUtil.getIPAddrAsLong(constTwo);

		        matchCri  = new Criteria(colIPADDRESS, new Long[]{constOneLg, constTwoLg}, 14);
    		}
    	}
    	else if(ruleHash.get("variable").equals(PARTIDENTIFIER))
    	{
    		matchCri  = new Criteria(colPARTIDENTIFIER,ruleHash.get("constant"),getQueryConst((String)ruleHash.get("operator")));
    	}
    	
    	if(ruleCriteria == null)
    	{
    		ruleCriteria = matchCri;
    	}
    	else if(matchCondition.equals("all"))
    	{
    		ruleCriteria = ruleCriteria.and(matchCri);
    	}
    	else if(matchCondition.equals("any"))
    	{
    		ruleCriteria = ruleCriteria.or(matchCri);
    	}
    	
    	return ruleCriteria;
    }
    
    /**
     * Maps form operator labels to comparator codes: contains gives 12, starts with gives 10, ends
     * with gives 11 and between gives 14. Any other label returns 0. getOperatorStr performs the
     * reverse mapping.
     */
    public static int getQueryConst(String operator)
    {
    	int operatorIS = 0;
    	if(operator.equals(CONTAINS))
    	{
    		operatorIS = 12;
    	}
    	else if(operator.equals(STARTS_WITH))
    	{
    		operatorIS = 10;
    	}
    	else if(operator.equals(ENDS_WITH))
    	{
    		operatorIS = 11;
    	}
    	else if(operator.equals(BETWEEN))
    	{
    		operatorIS = 14;
    	}
    	return operatorIS;
    }


    /**
     * Rebuilds the form map for a stored group. It holds "groupName" and the "all"/"any" radio
     * states ("checked" or empty). For each leaf i it adds "varCom"+i, "oprCom"+i, "const"+i and
     * "constTwo"+i.
     */
    public static java.util.HashMap getResourceGroupInfo(String groupName)throws Exception
    {
	ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;

	HashMap resGroupHash = new HashMap();

	resGroupHash.put("groupName",groupName);

	Criteria custViewCri = new Criteria(new Column("CustomViewConfiguration", 2), groupName, 0);
	DataObject custViewDO = readOnlyPersistence.get("CustomViewConfiguration", custViewCri);
	Long queryID = (Long)custViewDO.getRow("CustomViewConfiguration").get(3);


	SelectQuery selectQuery = QueryUtil.getSelectQuery(queryID);

	Criteria criteria = selectQuery.getCriteria();

	//Just store all the Criteria in an arrayList so that we can get the size of it later
	List criteriaList = new ArrayList();
	processCriteria(criteria,criteriaList);

	// Only the top-level operator decides the match type, because nested criteria have already
	// been flattened into criteriaList.
	String operator = criteria.getOperator();

	int criteriaSize = criteriaList.size();
	// A single rule has no joining operator, so it defaults to "all".
	if(criteriaSize == 1)
	{
	    resGroupHash.put("all","checked");
	    resGroupHash.put("any","");
	}
	else if(operator.equals(" AND "))
	{
	    resGroupHash.put("all","checked");
	    resGroupHash.put("any","");
	}
	else if(operator.equals(" OR "))
	{
	    resGroupHash.put("any","checked");
	    resGroupHash.put("all","");
	}

	for(int i=0;i<criteriaSize;i++)
	{
	    Criteria cri = (Criteria)criteriaList.get(i);
        String columnName   = cri.getColumn().getColumnName();
	    String varibleName = getVariableName(columnName);

	    resGroupHash.put("varCom"+i,varibleName);
	    String comparatorStr = getOperatorStr(cri.getComparator());
	    resGroupHash.put("oprCom"+i,comparatorStr);

        // A between range on IPAddress holds two numeric addresses, which are turned back into
        // address strings for const and constTwo. Every other rule leaves constTwo empty.
        if(varibleName.equals(IPADDRESS) && comparatorStr.equals("between"))
        {
            long[] vals    = (long[])cri.getValue();
            final String constVal1  = VoIPCommonUtil.getIPAddrAsString(vals[0]); 
            final String constVal2  = VoIPCommonUtil.getIPAddrAsString(vals[1]); 
            resGroupHash.put("const"+i, constVal1);
            resGroupHash.put("constTwo"+i, constVal2);
        }
        else
        {
            resGroupHash.put("const"+i,cri.getValue());
            resGroupHash.put("constTwo"+i,"");
        }
	}

	return resGroupHash;

    }

     /**
      * Turns column names back into the variable labels used by the form and getCriteria. Any
      * other name, such as URL, is returned unchanged because it already equals its label.
      */
     public static String getVariableName(String columnName)
    {
	if(columnName.equals("PARTIDENTIFIER"))
	    columnName = "ParticipantIdentifier";
	else if(columnName.equals("IPADDRESS"))
	    columnName = "IPAddress";

	return columnName;

    }

    /**
     * Inverse of getQueryConst; a code other than 10, 11, 12 or 14 returns null.
     */
    public static String getOperatorStr(int operatorVal)
    {
	String operatorStr = null;
	if(operatorVal == 12)
	    operatorStr = "contains";
	else if(operatorVal == 10)
	    operatorStr = "starts with";
	else if(operatorVal == 11)
	    operatorStr = "ends with";
	else if(operatorVal == 14)
	    operatorStr = "between";

	return operatorStr;
    }

    /**
     * Collects leaf criteria (those with neither a left nor a right part) in left-to-right order,
     * so (A AND B) OR C yields A, B, C. A null criteria adds nothing.
     */
    public static void processCriteria(Criteria criteria, List criteriaList)
    {
	if(criteria == null)
	    return;
	if(criteria.getLeftCriteria() == null && criteria.getRightCriteria() == null)
	{
	    criteriaList.add(criteria);
	    return;
	}
	processCriteria(criteria.getLeftCriteria(), criteriaList);
	processCriteria(criteria.getRightCriteria(), criteriaList);

    }

    /**
     * Builds SQL that counts distinct Participant URLs satisfying criteriaString, which is
     * appended after "where" unchanged.
     */
    public static String getSelectQuery(String criteriaString)
    {
	String selectQuery = null;
	// When the licensed IP phone count is limited, only count licensed participants
	String licenseCheck = "";
	Wield wield = Wield.getInstance();
	Properties prop = wield.getModuleProperties("VoIP");
	String allowedIPPhones = (prop!=null)? prop.getProperty("ipphonecount") : " unlimited ";
	// The license limit is read from the "ipphonecount" property of the VoIP module properties.
	// When that value is set and not "unlimited" in any letter case, participants are joined with
	// Sieve on URL.
	if(allowedIPPhones != null && !"unlimited".equalsIgnoreCase(allowedIPPhones))
	{
		licenseCheck = " inner join Sieve s on Participant.URL = s.URL ";
	}
	selectQuery = "Select count(distinct(Participant.URL)) from Participant "+licenseCheck+" where "+criteriaString;

	out.log(Level.FINER, "SelectQuery for the Resource Group "+selectQuery);


	return selectQuery;
    }

    /**
     * Scans ResourceGroup rows from the cached persistence. It returns true as soon as a row's
     * column 2 equals groupName exactly (case-sensitive), and false after the last row.
     */
    public static boolean checkResGrpNameDuplication(String groupName) throws Exception{
    	ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
    	Criteria resGroupCri = new Criteria(new Column("ResourceGroup", 1), "-1",  1);
    	DataObject  resGroupDO = readOnlyPersistence.get("ResourceGroup", resGroupCri);
    	Iterator resGroupRowItr = resGroupDO.getRows("ResourceGroup");

    	while(resGroupRowItr.hasNext()){

    		Row resGroupRow = (Row)resGroupRowItr.next();
    		String groupNameFromDB = (String)resGroupRow.get(2);

    		if(groupNameFromDB.equals(groupName))
    			return true;
    	}
    	return false;
    }

    /**
     * Loads every ResourceGroup row from the cached persistence with a null criteria and returns
     * each row's column 2 value in iteration order.
     */
    public static List getAllResourceGroups() throws DataAccessException{
    	DataObject dObj = VoIPCommonUtil.CACHEDPERSISTENCE.get("ResourceGroup", (Criteria)null);
    	Iterator rowItr = dObj.getRows("ResourceGroup");
    	List resGroupList = new ArrayList();
    	while(rowItr.hasNext()){
    		Row resGroupRow = (Row)rowItr.next();
    		resGroupList.add(resGroupRow.get(2));
    	}
    	return resGroupList;
    }

    /**
     * The same label strings serve both directions. getCriteria and getQueryConst match form input
     * against them, while getVariableName and getOperatorStr produce them when a group is read
     * back.
     */
    public static final String URL = "URL";
    public static final String IPADDRESS = "IPAddress";
    public static final String PARTIDENTIFIER = "ParticipantIdentifier";
    public static final String CONTAINS = "contains";
    public static final String STARTS_WITH = "starts with";
    public static final String ENDS_WITH = "ends with";
    public static final String BETWEEN = "between";
}
