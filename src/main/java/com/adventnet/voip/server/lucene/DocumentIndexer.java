package com.adventnet.voip.server.lucene;

import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Builds Lucene indexes under server.home/vqindex: one per call directory tag in Calls/<tag>, and
 * one shared Endpoints index. The static writer is replaced by each open and closed by closeIndex.
 */
public class DocumentIndexer {

    private static Logger out = Logger.getLogger(DocumentIndexer.class.getName());
    private static IndexWriter writer;
    private static Properties p = new Properties();
    private static DocumentIndexer documentIndexer = null;
    private static Analyzer analyzer = new StandardAnalyzer(); //Analyzer configuration object


// DocumentIndexer constructor, it only logs the instantiation.
    private DocumentIndexer() {
      out.log(Level.INFO, " DocumentIndexer instantiated ");
    }

// Getting instance of this DocumentIndexer
    public static DocumentIndexer getInstance(){
      if(documentIndexer == null){
        documentIndexer = new DocumentIndexer(); 
      }
      return documentIndexer;
    }

    public static ArrayList toBeIndexed(){
      ArrayList toIndex = new ArrayList () ;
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
      return toIndex ;
    }

    public static ArrayList endpointsToBeIndexed(){
      ArrayList toIndex = new ArrayList () ;
      toIndex.add("phoneid");
      toIndex.add("url");
      toIndex.add("ipaddress");
      toIndex.add("name");
      return toIndex ;
    }

    /**
     * Reads the first name that dir.list() returns and takes the six characters after its first
     * underscore. For example, "x_123456_y" gives "123456". The directory must hold such a file. A
     * path that is not a directory gives null.
     */
    public String getDirDate(String path){
	String dirName = null;
	File dir = new File(path);
	if(dir.isDirectory()){
	  String[] filesToParse = dir.list() ;
	  String fileName = filesToParse[0];
	  dirName = fileName.substring(fileName.indexOf("_")+1, fileName.indexOf("_")+7);
	}
	return dirName;
    }

// Creation of the call index from the files in the given directory.
    public void createActiveIndex(String fileName) throws Exception {
        try {
        String dirName = getDirDate(fileName);
        // Only an all-digit tag leads to a call index. A null tag makes Pattern.matches throw, and
        // the catch below takes it.
        boolean isInteger = Pattern.matches("^\\d*$",dirName);
        if(isInteger) {
            Properties callProp = CallDetailsCSVReader.getFiles(fileName);
            if(callProp != null) {
              /*
                A new index will be created
                Document is created
                Field must be created and added to the document
                Writer is used to write the documents into the index(Lucene index)
                Output is stored in the index
                Close the writer
              */
              Directory dir = checkAndCreateIndexFile("Calls",dirName);
              try {
              out.log(Level.FINE,"File Path is "+ dir);
              // A leftover write.lock would stop the IndexWriter from opening, so it is cleared
              // first.
              if(dir.fileExists("write.lock"))
              {
		dir.clearLock("write.lock");
              }
              // create=false appends to the index that checkAndCreateIndexFile has already made
              // sure exists.
              writer = new IndexWriter(dir, analyzer,false); 
              try {
              Set keys = callProp.keySet();
              Iterator itr = keys.iterator();
              while (itr.hasNext()) {
                String propKey = (String) itr.next();
                // Calls are added rather than updated, so indexing the same rows twice stores
                // duplicates.
                Document callDoc = createCallsDocument (toBeIndexed(), (HashMap)callProp.get(propKey));//It keeps the toBeIndexedMap and get the corresponding callProp
                writer.addDocument(callDoc);
              } // end of itr.hasNext() while lopp
              closeIndex();
              } catch (Exception ex) {
                writer.close();
                throw ex;
              }
              } finally {
                dir.close();
              }
            } //end of if callProp != null
          } //end of if isInteger
        } catch (Exception e) {e.printStackTrace();}
    } //end of createActiveIndex method

    /*
      Creation of the index for the endpoints
    */
    public void createEndpointActiveIndex(String fileName) throws Exception  {
      try {
        Properties endpointProp = EndpointsSQLParser.getFiles(fileName);
        if(endpointProp != null){
          Directory dir = checkAndCreateIndexFile("Endpoints",null);
          try {
          out.log(Level.FINE,"File Path is "+ dir);
	  if(dir.fileExists("write.lock"))
	  {
	    dir.clearLock("write.lock");
	  }
          writer = new IndexWriter(dir, analyzer, false); 
          try {
          Set keys = endpointProp.keySet();
          Iterator itr = keys.iterator();
          while (itr.hasNext()) {
            String propKey = (String) itr.next();
            Document callDoc = createCallsDocument (endpointsToBeIndexed(), (HashMap)endpointProp.get(propKey));//It keeps the endpointsToBeIndexed list and get the corresponding endpointProp
           // The earlier document of this endpoint is deleted first, so re-indexing overwrites it
           // instead of duplicating it. phoneid is tokenized, so it is found as the phrase of its
           // analyzed terms.
           writer.deleteDocuments(new QueryParser("phoneid", analyzer).parse("\"" + QueryParser.escape(callDoc.get("phoneid")) + "\""));
           writer.addDocument(callDoc);
          }
         closeIndex();
          } catch (Exception ex) {
            writer.close();
            throw ex;
          }
          } finally {
            dir.close();
          }
	    }
      }catch (Exception e) {e.printStackTrace();}
    } //End of createEndpointActiveIndex method

    private void closeIndex () throws Exception{
      writer.optimize();
      writer.close();
    }

    /**
     * Returns the index directory, first creating it and an empty index if needed. Only "Calls"
     * uses dirName; any other module gets vqindex/<module>.
     */
    private Directory checkAndCreateIndexFile (String module, String dirName) throws Exception {
      String index_file = System.getProperty("server.home")+File.separator+"vqindex";
      File file = null;
      if("Calls".equals(module)){
       file = new File(index_file+File.separator+module+File.separator+dirName);
      }
      else{
       file = new File(index_file+File.separator+module);
      }
      if(!file.exists()){ //If the dir is not present, it will be created.
        file.mkdirs(); // making the file/directory exists
      }
      // Creates the index if not already exist
      Directory dir = FSDirectory.getDirectory(file, false);
      boolean indexExists = IndexReader.indexExists(file);
      
      // A new index gets one stored, unindexed placeholder document. This lets later writers open
      // it with create=false.
      if(!indexExists){
        dir.close();
	     dir = FSDirectory.getDirectory(file, false);
        writer = new IndexWriter(dir, analyzer, true); 
        Document doc = new Document();
        Field field = new Field("fs.indexstore", "a", Field.Store.YES, Field.Index.NO);
        doc.add(field);
        writer.addDocument(doc);
        closeIndex();
      } // end of if(!indexExists)
      return dir;
    } //end of checkAndCreateIndexFile

    /*
     * This method returns the document object of the values presented
     * as the property of the HashMap->docHash .
     */
    private Document createCallsDocument (ArrayList toCheck, HashMap docHash) throws Exception {
      // Field names are the lowercased map keys. Listed keys whose value has no ':' are tokenized.
      // Every other value is stored as one untokenized term with each ':' replaced, so "10:20"
      // becomes "10mevqm20". Readers of stored values see the replaced text. A null map value
      // throws here.
      Document doc = new Document() ;
      Set hKey = docHash.keySet() ;
      Iterator itrCall = hKey.iterator();

      while ( itrCall.hasNext() ) {
        String callKey = (String) itrCall.next() ;
        String value = docHash.get(callKey).toString() ;
        if ( ( toCheck.contains(callKey.toLowerCase()) ) && value.indexOf(":")==-1 ) { //if the item is toBeIndexed and contains no ':'
          doc.add(new Field( callKey.toLowerCase(), value, Field.Store.YES, Field.Index.TOKENIZED ));
        }else {
            if(value.indexOf(":")!=-1){
              value=value.replace(":",VoIPCommonUtil.INDEX_COLON);
            }
            doc.add(new Field( callKey.toLowerCase(), value, Field.Store.YES, Field.Index.UN_TOKENIZED));
        } 
      }//end of itrCall.hasNext() while loop
      return doc;
    } // end of createCallsDocument method

} // end of DocumentIndexer.java
