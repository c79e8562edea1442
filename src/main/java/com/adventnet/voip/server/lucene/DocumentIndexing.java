/*
 * Background worker that turns queued directory paths into search indexes. Producers call the
 * static put to enqueue a path; run loops forever and, while QoSMonitor reports a sniffer
 * configured, takes the next path, builds the call index and then the endpoint index from it
 * through the shared DocumentIndexer, and finally deletes that directory. It sleeps 5 seconds when
 * the queue is empty and 20 seconds when no sniffer is configured.
 */
package com.adventnet.voip.server.lucene;

import com.adventnet.voip.server.qos.QoSMonitor;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentIndexing implements Runnable {

  private Logger logger = Logger.getLogger(DocumentIndexing.class.getName()); // class name
  private DocumentIndexer documentIndexer = null;
  /**
   * Shared by every instance; put, getQueue and isEmpty all lock the DocumentIndexing.class
   * object, since a static synchronized method locks that same object.
   */
  public static Queue fileDirQueue = new LinkedList();

/* DocumentIndexing constructor, it simply creates an instance for DocumentIndexer
 */
  public DocumentIndexing() {
    documentIndexer = DocumentIndexer.getInstance();
    logger.log(Level.INFO, "DocumentIndexing instantiated. ");
  }
 
  public void run(){
    logger.log(Level.INFO, "DocumentIndexing ---> run() called ... ");
    try{
      while(true){
        if(QoSMonitor.isSnifferConfigured()){
	  
	  if(!isEmpty()){
	      String dirName = getQueue();
	      documentIndexer.createActiveIndex(dirName);
	      documentIndexer.createEndpointActiveIndex(dirName);
	      File dir = new File(dirName);
	      // Deletion comes after both index builds because each reads its input files from this
	      // directory.
	      deleteFile(dir);
	  }else{
	   Thread.currentThread().sleep(5000);  
	  }
	}else{
	  Thread.currentThread().sleep(20000);  
	}
      }
    }catch(Exception e){
      logger.log(Level.INFO, " Exception while trying to Index Documents"+e.getMessage());
      e.printStackTrace();
    }
  }

  protected void finalize() throws Throwable {
      fileDirQueue.clear();
      fileDirQueue=null;
      super.finalize();
   }
   
   public String getQueue() throws InterruptedException {
    synchronized (DocumentIndexing.class) {
    String objReturn=null;
        if (!fileDirQueue.isEmpty()) {
      // Returns null when another thread emptied the queue after the isEmpty check.
      objReturn = fileDirQueue.poll().toString();
    }
    return objReturn;
    }
  }
   
  
  public static synchronized void put (String fileDir){
    fileDirQueue.add(fileDir);
  }

  public boolean isEmpty () {
    synchronized (DocumentIndexing.class) {
      return fileDirQueue.isEmpty();
    }
  }
  
  private void deleteFile(File folder){
    if(folder.exists()){
      File[] files = folder.listFiles();
      for(int nFileCur = 0; nFileCur < files.length; nFileCur++){
        File oFileCur = files[nFileCur];
        if(oFileCur.isDirectory()){
          // Contents are deleted depth-first because File.delete fails on a non-empty directory.
          deleteFile(oFileCur);
        }
        oFileCur.delete();
      }
      folder.delete();
    }
  }
  
} // end of DocumentIndexing.java
