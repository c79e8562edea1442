/*
 * Searches and deletes entries in Lucene indexes kept under the "vqindex" directory of the server
 * home: a Calls tree with one subdirectory per day, and a single Endpoints index. search picks the
 * day directories covered by a time range and opens one searcher, or a MultiSearcher over several.
 * It rewrites the query through replaceColon, which uses toBeSearch to decide which colons mark a
 * field name, then turns each hit into a row of typed values with duplicate rows dropped.
 * deleteDocIds runs one query per id and deletes every matching document through an IndexReader. A
 * leftover write.lock is cleared before any index is opened.
 */
package com.adventnet.voip.server.lucene;

import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonQueryUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class IndexSearch {

	/**
	 * Shared by both query parsers; search lowercases the whole query before parsing.
	 */
	private static Analyzer analyzer = new StandardAnalyzer();
	private static Logger out = Logger.getLogger(IndexSearch.class.getName());
	private static int maxClauseCount = 4096; 
	/**
	 * The order here is the column order of each Calls result row, and every name is read from the
	 * hit document and converted by the type rules in search.
	 */
	private static String[] callFields = new String[] {"callid","initiator","participant","initiatorurl","participanturl","initiatoripaddress","participantipaddress","callinittime","duration","statuscode","callstatus","protocol","callidentifier","delay","jitter","packetloss","mos","rfactor"};
	/**
	 * Columns of an Endpoints row; none match the numeric names in search, so all stay strings.
	 */
	private static String[] endpointsList = new String[] {"phoneid","url","ipaddress","name"};
	public static VQResourceBundle bnd = null;

	static{
		
		try {
			// If construction fails, bnd stays null while search still reads the not-available
			// text from it.
			bnd = new VQResourceBundle();
		} catch (Exception e) {
			out.log(Level.INFO,"Unable to initialize the VQResourceBundle",e);
		}
	}
	
	
	/**
	 * Combines the per-day searchers so that one query returns hits from all of them in a single
	 * Hits list.
	 */
	protected static MultiSearcher getMultiSearcherInstance(Searcher[] searchers) throws Exception {
		return new MultiSearcher(searchers);
	}

	/**
	 * A new list is built on each call. It holds the lowercase call and endpoint field names
	 * together, so replaceColon accepts any of them as a field prefix whichever module is
	 * searched.
	 */
	public static ArrayList toBeSearch(){

		ArrayList toIndex = new ArrayList();
		toIndex.add("callid");
		toIndex.add("initiator");
		toIndex.add("participant");
		toIndex.add("initiatorurl");
		toIndex.add("participanturl");
		toIndex.add("initiatoripaddress");
		toIndex.add("participantipaddress");
		toIndex.add("callstatus");
		toIndex.add("statuscode");
		toIndex.add("protocol");
		toIndex.add("callidentifier");
		toIndex.add("phoneid");
		toIndex.add("url");
		toIndex.add("ipaddress");
		toIndex.add("name");
		return toIndex;
	}

	/**
	 * Returns a table keyed by the module name with the list of rows. It returns null when the
	 * Endpoints directory is missing or empty, or when no searcher was opened, and an empty table
	 * when an exception is caught.
	 */
	public static Hashtable search(String queryString,String module,long startTime,long endTime) throws Exception {

		Searcher searcher = null;
		Searcher mSearcher = null; 
		String[] fields = null;
		ArrayList parentIDs = null;
		Hashtable hash = new Hashtable();
		int size = 0;

		String parent_file = System.getProperty("server.home")+File.separator+"vqindex";
		try {
			String queryDept = "";
					
			if("Calls".equalsIgnoreCase(module)) {

				String startDir = DateBasedTablesUtil.getAppendTableName(startTime);
				String endDir = DateBasedTablesUtil.getAppendTableName(endTime);
				boolean isSingleDayDuration = VoIPCommonQueryUtil.isSingleDayDuration(startTime,endTime);

				// The first character of each table suffix is dropped to get the day directory
				// name; in the range branch these names must parse as integers.
				startDir = startDir.substring(1,startDir.length());
				endDir = endDir.substring(1,endDir.length());

				if(isSingleDayDuration) {

					parent_file += File.separator+"Calls"+File.separator+startDir;
					File chkFile = new File(parent_file);
					if(chkFile.isDirectory() && chkFile.list().length > 0) {
						Directory dir = FSDirectory.getDirectory(parent_file, false);
						if(dir.fileExists("write.lock")){
							dir.clearLock("write.lock");
						}
						searcher = new IndexSearcher(dir);
					}

				}else{

					String pFile = parent_file + File.separator + "Calls";

					// Candidate days run numerically from start to end; names 5 and 7 give diff 2
					// and slots for 5, 6 and 7.
					Integer sDir = new Integer(startDir);
					Integer eDir = new Integer(endDir);
					int diff = eDir.intValue() - sDir.intValue();

					String[] dirs = new String[diff + 1];
					int temp = sDir.intValue();

					for (int k = 0; k <= diff; k++)
					{
						if (eDir.intValue() >= temp)
						{
							Integer tmp = new Integer(temp);
							String fName = pFile + File.separator +tmp.toString();
							File file = new File(fName);
							// Days with no directory leave a null slot, which the opening loop
							// skips.
							if (file.exists() && file.isDirectory())
							{
								dirs[k] = fName;
							}

						}
						temp++;
					}

					int count = dirs.length;

					if (count > 0)
					{

						Searcher[] searchers = new Searcher[count];
						// Counts only the searchers actually created, so they stay packed at the
						// front of the array.
						int opened = 0;

						try {
						for(int j = 0; j < count ; j++) {
							String dayDirName = dirs[j];
							out.log(Level.FINE,"File::::::"+dayDirName);
							if (dayDirName == null) {
								continue;
							}
							File chkFile = new File(dayDirName);
							if(chkFile.isDirectory() && chkFile.list().length > 0){
								Directory dir = FSDirectory.getDirectory(dayDirName, false);
								if(dir.fileExists("write.lock")){
									dir.clearLock("write.lock");

								}
								searchers[opened++] = new IndexSearcher(dir);
							}
						}
						} catch (Exception e) {
							// Closes whatever was already opened before rethrowing; the outer
							// catch then returns an empty table.
							for (int c = 0; c < opened; c++) {
								searchers[c].close();
							}
							throw e;
						}
						if (opened > 0)
						{
							// The exact-size copy keeps null entries out of the MultiSearcher;
							// with none opened, mSearcher stays null and search returns null.
							Searcher[] openSearchers = new Searcher[opened];
							System.arraycopy(searchers, 0, openSearchers, 0, opened);
							mSearcher = getMultiSearcherInstance(openSearchers);
						}
					}
				}
				fields = callFields;

			}else if("Endpoints".equalsIgnoreCase(module)) {

				parent_file += File.separator+"Endpoints";
				File chkFile = new File(parent_file);
				if(chkFile.isDirectory() && chkFile.list().length > 0) {
					Directory dir = FSDirectory.getDirectory(parent_file, false);
					if(dir.fileExists("write.lock")){
						dir.clearLock("write.lock");
						
					}
					searcher = new IndexSearcher(dir);
					
				}else{
					return null;
				}

				fields = endpointsList;
			}

			// fields decides which fields a term without a field prefix is searched in.
			MultiFieldQueryParser mParser = new MultiFieldQueryParser(fields, analyzer);

			if(queryString.indexOf("mevqm") != -1){
				// Every occurrence of this marker in the incoming text becomes a literal "+"
				// before colon handling.
				queryString = queryString.replace("mevqm","+");
			}

			queryString = replaceColon(queryString);
			Query query = mParser.parse(queryString.toLowerCase());

			out.log(Level.FINE,"Index search Query is ::::::"+query);
			Hits hits  = null;
			Document doc  = null;
			
			if(mSearcher == null && searcher == null){
				return null;
			}else if (mSearcher != null) {
				hits = mSearcher.search(query); 
			}else if (searcher != null){
				hits = searcher.search(query); 
			}
			
			if(searcher != null || mSearcher != null)
			size = hits.length();
			
			parentIDs = new ArrayList(size);
			// The luceneSearch system property caps the rows built; 500 hits with a cap of 100
			// give 100 rows. A missing or non-numeric value throws, and the catch returns an empty
			// table.
			int luceneSearch = Integer.parseInt(System.getProperty("luceneSearch"));
			for(int j=0;j < size && j < luceneSearch;j++)
			{
				doc = hits.doc(j);
				List cList = new ArrayList(fields.length);

				for(int l=0;l<fields.length;l++){

					if(doc.get(fields[l]) == null){
						// A field absent from the document gets the localized not-available text
						// in its column.
						cList.add(bnd.getString("voip.server.util.CallHandler.notavailable_msg"));
					} else if(fields[l].equalsIgnoreCase("CallInitTime") || fields[l].equalsIgnoreCase("CALLID")) {
						Long initTime = new Long(doc.get(fields[l]));
						cList.add(initTime);

					} else if(fields[l].equalsIgnoreCase("Duration") || fields[l].equalsIgnoreCase("StatusCode")) {
						Integer intVal = new Integer(doc.get(fields[l]));
						cList.add(intVal);

					}else if(fields[l].equalsIgnoreCase("Delay") || fields[l].equalsIgnoreCase("Jitter") || fields[l].equalsIgnoreCase("PacketLoss") || fields[l].equalsIgnoreCase("MOS") || fields[l].equalsIgnoreCase("RFactor")) {
						Float fVal = new Float(doc.get(fields[l]));

						if(fields[l].equalsIgnoreCase("MOS")) {
							cList.add(Double.valueOf(fVal.doubleValue()));
						}else {
							cList.add(Integer.valueOf(fVal.intValue()));
						}

					}else{
						String val = doc.get(fields[l]);

						// Masked colons in string values are turned back into ":" for the caller.
						if(val.indexOf(VoIPCommonUtil.INDEX_COLON) != -1){
							val = val.replace(VoIPCommonUtil.INDEX_COLON,":");
						}
						cList.add(val);
					}

				}
				
				// Since j equals the current size, this appends.
				parentIDs.add(j,cList);

			}
			/**
			 * Drop duplicate result rows, keeping the first occurrence.
			 */
			
			Set set = new HashSet();
			// Rows compare by List equality over every column value, so only rows equal in all
			// columns collapse.
			List newList = new ArrayList();
			for (Iterator iter = parentIDs.iterator(); iter.hasNext();) {
				Object element = iter.next();
				if (set.add(element)){					 
					newList.add(element);
				}
			}
			parentIDs.clear();
			parentIDs.addAll(newList);

			out.log(Level.FINE,"parentIDs after deleting duplicates::::::"+parentIDs);
			if("Calls".equalsIgnoreCase(module)){
				hash.put("Calls",parentIDs);
			}else if("Endpoints".equalsIgnoreCase(module)){
				hash.put("Endpoints",parentIDs);
			}

		} catch(FileNotFoundException e){
			out.log(Level.INFO,"No index files exists to search "+e.getMessage());
			e.printStackTrace();
			// Errors are swallowed here, and the caller receives an empty table rather than null.
			return hash;
			
		} catch (Exception e) {
			out.log(Level.INFO,"Exception while index files search "+e.getMessage());
			e.printStackTrace();
			return hash;
			
		} finally {
			// Both searchers are closed on every path, including after a caught exception.
			if(mSearcher != null){
			 mSearcher.close();
			}
			if(searcher != null){
				searcher.close();
			}
		}
		return hash;
	}

	// Colons that do not separate a known field name from its value are masked as "mevqm"
	public static String replaceColon(String query) throws Exception {
		// With parentheses present, the text is split at each ")" and each "(" becomes a space, so
		// grouping is dropped and the chunks are rejoined with leading spaces. For example,
		// "(url:a:b)" yields the chunk "url:a:b". It has three colon-separated pieces, so its
		// later colons are masked and only the first stays as the field separator.
		ArrayList searchFields = toBeSearch();
		String value = "";

		if(query.indexOf(":") != -1){
			if(query.indexOf("(") != -1 && query.indexOf(")") != -1 ){
				String tmpVal = query.replace(")","mevqm");
				String[] temp = tmpVal.split("mevqm");
				
				for(int i =0; i < temp.length; i++ ){
					String val = temp[i].replace("("," ").trim();
					
					if(val.indexOf(":") != -1 ){
						String[] tmp = val.split(":");
						
						if(tmp.length > 2){
							val = val.replace(":",VoIPCommonUtil.INDEX_COLON);
							val = val.replaceFirst(VoIPCommonUtil.INDEX_COLON,":");
						}else{
							String tVal = tmp[0];
							// A leading + or - operator is stripped before the field-name lookup;
							// an unknown prefix gets its colon masked, so the text is searched as
							// a plain term.
							if(tVal.startsWith("+") || tVal.startsWith("-")  ){
								tVal = tVal.substring(1).trim();
							}
							if(!searchFields.contains(tVal.toLowerCase())) {
								val = val.replace(":",VoIPCommonUtil.INDEX_COLON);
							}
						}
					}

					value = value+" "+val;
				}
			}else{
				String val = query;
			String[] tmp = val.split(":");
			if(tmp.length > 2){
				val = val.replace(":",VoIPCommonUtil.INDEX_COLON);
				val = val.replaceFirst(VoIPCommonUtil.INDEX_COLON,":");
			}else if(!searchFields.contains(tmp[0].replaceFirst("^[+-]", "").trim().toLowerCase())) {
				val = val.replace(":",VoIPCommonUtil.INDEX_COLON);
			}

			value = val;
			}

		}else{
			value = query;
		}
		return value;
	}

	/**
	 * For Calls this works on the vqindex root itself, not a day directory; for Endpoints it uses
	 * the Endpoints subdirectory. Each id is parsed as a query on the id field, and every hit is
	 * deleted.
	 */
	public static void deleteDocIds(String[] docIds,String module)  throws Exception{
		Searcher searcher = null;
		IndexReader reader = null;
		int size = 0;
		String searchColumn = null;

		String parent_file = System.getProperty("server.home")+File.separator+"vqindex";
		try {

			if("Calls".equalsIgnoreCase(module)) {
				searchColumn = "callid";
			}else if("Endpoints".equalsIgnoreCase(module)) {
				parent_file += File.separator+"Endpoints";
				searchColumn = "phoneid";
			}

			File chkFile = new File(parent_file);
			// A missing or empty directory makes the call do nothing.
			if(chkFile.isDirectory() && chkFile.list().length > 0) {
				Directory dir = FSDirectory.getDirectory(parent_file, false);
				if(dir.fileExists("write.lock")){
					dir.clearLock("write.lock");
				}
				searcher = new IndexSearcher(dir);
				// The searcher and reader are opened on the same directory, so hit ids match the
				// reader's document numbers.
				reader = IndexReader.open(dir);

				QueryParser parser = new QueryParser(searchColumn, analyzer);

				size = docIds.length;
				for(int i=0;i<size;i++){
					String id = docIds[i].toString();
					Query query = parser.parse(id);
					out.log(Level.INFO,"Index delete query is ::::::"+query);
					
					Hits hits = searcher.search(query);
					if(hits.length() > 0) {
						Iterator hitIterator = hits.iterator();

						while(hitIterator.hasNext()) {
							Hit hit = (Hit)hitIterator.next();
							int docId = hit.getId();
							out.log(Level.INFO,"docId is::::"+docId);
							// Deletions made through the reader are written when it is closed in
							// the finally block.
							reader.deleteDocument(docId);
						}
					}
				}
			}

		} catch(FileNotFoundException e) {
			// Failures are logged and not rethrown; only an exception raised while closing in
			// finally reaches the caller.
			out.log(Level.INFO,"No index files exists to delete ids "+e.getMessage());
			e.printStackTrace();
			
		} catch(Exception e) {
			out.log(Level.INFO,"Exception while deleting the index ids "+e.getMessage());
			e.printStackTrace();
			
		} finally {
			if(reader != null) {
				reader.close();
			}
			if(searcher != null) {
				searcher.close();
			}
		}

	}
}
