/*
 * Process-wide singleton that keeps SIP registration data in an indexed in-memory VoIPIndexDO and
 * queues writes for a VQDataStore named RegTables. Registered contacts are held in a key-based
 * buffer and reconciled with stored rows on sync. Registrar rows go through an InsertOrUpdateDO,
 * and Registrations rows also feed a StatMaintainer. All of these writers share one data store,
 * and sync empties each buffer into it before calling store once at the end. The static state is
 * built by the first getInstance call, which must happen before constructRegistrar is used.
 */
package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistrationCache {

    private static final Logger LOGGER = Logger.getLogger(RegistrationCache.class.getName());

    private static RegistrationCache regCache = null;

    private static VoIPIndexDO cache = null;
    private static Hashtable<String,VqmRow> regContactsHash = null;

    private static StatMaintainer statMaintainer = null;
    private static InsertOrUpdateDO iou = null;
    private static int maxRowsInCache = 1000;
    private VQDataStore vqDataStore = null;
    private RegistrationCache() throws Exception{
        // The static cache acts as the initialized flag, so setup runs once per class even if
        // another instance is constructed.
        if(cache != null) {
            return;
        }

        LOGGER.log(Level.SEVERE,"Initializing RegistrationCache...");
        cache = new VoIPIndexDO();
        regContactsHash = new Hashtable<String,VqmRow>();

        int[] registrationsCacheKeys = new int[] {2};
        cache.addIndex("Registrations", registrationsCacheKeys);
        int[] sipMethodKeys = new int[] {2};
        cache.addIndex("SIPMethods", sipMethodKeys);
        int[] sipEventKeys = new int[] {2};
        cache.addIndex("SIPEvents", sipEventKeys);
        int[] registeredIPPhonesKeys = new int[] {4};
        cache.addIndex("RegisteredIPPhones", registeredIPPhonesKeys);

        VoIPCommonUtil.loadTable("SIPMethods", cache);
        VoIPCommonUtil.loadTable("SIPEvents", cache);

        vqDataStore = new VQDataStore("RegTables");
        
        statMaintainer = new StatMaintainer(vqDataStore);

        // Registrar rows are merged through InsertOrUpdateDO with REGISTRARID excluded, and are
        // flushed once more than maxRowsInCache of them are buffered.
        iou = new InsertOrUpdateDO(vqDataStore,maxRowsInCache);
        iou.addTableDetails("Registrar", null, null, null, null, new String[] {"REGISTRARID"});
  

    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static RegistrationCache getInstance() throws Exception{
        if (regCache == null) {
            regCache = new RegistrationCache();
        }
        return regCache;
    }

    public void addRow(VqmRow rowToAdd) throws DataAccessException{
        VoIPCommonUtil.fillGeneratedValues(rowToAdd);
        // The clone, not the caller's object, is cached and then queued; passing false avoids
        // cloning it a second time.
        rowToAdd = (VqmRow)rowToAdd.clone();
        cache.addRow(rowToAdd);
        String tableName = rowToAdd.getTableName();
        addRowToDB(rowToAdd, false);
    }

    public void addRowToDB(VqmRow rowToAdd) throws DataAccessException {
        VoIPCommonUtil.fillGeneratedValues(rowToAdd);
        addRowToDB(rowToAdd,true);
    }

    private void addRowToDB(VqmRow rowToAdd, boolean cloneRow) throws DataAccessException {
        if(cloneRow) rowToAdd = (VqmRow)rowToAdd.clone();
        String tableName = rowToAdd.getTableName();
        // Contacts are keyed as column 2 + "/" + column 3, so 7 and "sip:a" give "7/sip:a". A
        // later row with the same key replaces the buffered one, and once more than maxRowsInCache
        // keys are buffered a full sync runs.
        if (tableName.equals("RegisteredContacts")) {

            String key = rowToAdd.get(2)+"/"+rowToAdd.get(3);
            regContactsHash.put(key, rowToAdd);
            if (regContactsHash.size()>maxRowsInCache) {
                sync();
            }
            return;
        }
        if (tableName.equals("Registrations")){
            vqDataStore.addRow(rowToAdd);
            statMaintainer.updateRegsitrationStat(rowToAdd);
            return;
        }
        vqDataStore.addRow(rowToAdd);
    }

    public void updateRow(VqmRow rowToUpdate) throws DataAccessException{
        rowToUpdate = (VqmRow)rowToUpdate.clone();
        // Changes only the in-memory cache; nothing is queued for the store here.
        cache.updateRow(rowToUpdate);
    }

    public static VqmRow constructRegistrar(String url,String domainName, long ipAddress, int port) throws DataAccessException{
        VqmRow registrarRow = new VqmRow("Registrar");
        // The id is the url's hashCode, so the same url always yields the same id and repeated
        // calls address the same Registrar row. iou is set only by the constructor, so getInstance
        // must have run first.
        registrarRow.set(1, Integer.valueOf(url.hashCode()));
        registrarRow.set(2, url);
        registrarRow.set(3, domainName);
        registrarRow.set(4, Long.valueOf(ipAddress));
        registrarRow.set(5, Integer.valueOf(port));
        iou.addOrUpdateRow(registrarRow);
        return registrarRow;
    }

    public void addOrUpdateRegIPPhoneRowInDB(String tableName, VqmRow rowToAddUpdate) throws DataAccessException {
        rowToAddUpdate = (VqmRow)rowToAddUpdate.clone();
        VqmRow rowFromCache = cache.getRow(rowToAddUpdate);
        // New rows are both cached and queued for insert, while rows already known are only
        // updated in the cache.
        if (rowFromCache == null) {
            cache.addRow(rowToAddUpdate);
            vqDataStore.addRow(rowToAddUpdate);
        } else {
            cache.updateRow(rowToAddUpdate);
        }
    }

    public void deleteRow(VqmRow rowToDelete) throws DataAccessException {
        String tableName = rowToDelete.getTableName();
        VqmRow rowFromCache = cache.getRow(rowToDelete);
        // Rows not in the cache are ignored. A row is updated in the cache, in the store and, for
        // Registrations, in the statistics before it is removed from the cache, so its final state
        // is recorded first.
        if (rowFromCache == null) {
            return;
        }
        rowToDelete = (VqmRow)rowToDelete.clone();
        updateRow(rowToDelete);
        vqDataStore.updateRow(rowToDelete);
        if (tableName.equals("Registrations")){
            statMaintainer.updateRegsitrationStat(rowToDelete);
        }
        cache.deleteRow(rowToDelete);
    }

    public VqmRow getRow(String idxTable, String idxCol, String retTable, Object idxValue) throws DataAccessException {
        VqmRow rowToRet = cache.getRow(idxTable, idxCol, retTable, idxValue);
        if (rowToRet != null) {
            // Callers get a clone rather than the cached row; null means nothing matched.
            rowToRet = (VqmRow)rowToRet.clone();
        }
        return rowToRet;
    }

    public Iterator getRows(String tableName) throws DataAccessException {
        // Unlike getRow, this hands out the cache's own iterator, with no cloning.
        return cache.getRows(tableName);
    }


    private void dumpRegisteredContacts() throws DataAccessException {

        if(regContactsHash.size() == 0) return;

        // Distinct phone ids from column 2 of the buffered rows select the stored contact rows to
        // compare against; that column must hold Long values.
        ArrayList<Long> phoneIDList = new ArrayList<Long>();
        Enumeration en = regContactsHash.keys();
        while(en.hasMoreElements()) {
            VqmRow regContactRow = regContactsHash.get(en.nextElement());
            Long phoneID = (Long)regContactRow.get(2);
            if(!phoneIDList.contains(phoneID)) phoneIDList.add(phoneID);
        }

        long[] phoneIDArray = new long[phoneIDList.size()];
        for(int i=0;i<phoneIDArray.length;i++) {
            phoneIDArray[i] = phoneIDList.get(i);
        }

        SelectQuery selQuery = new SelectQueryImpl(new Table("RegisteredContacts"));
        Column selCol = new Column("RegisteredContacts","*");
        selQuery.addSelectColumn(selCol);
        Criteria crit = new Criteria(new Column("RegisteredContacts",2),phoneIDArray,8);
        selQuery.setCriteria(crit);

        WritableDataObject dObj = (WritableDataObject)VoIPCommonUtil.PERSISTENCE.get(selQuery);
        Iterator<Row> itr = dObj.getRows("RegisteredContacts");

        while(itr != null && itr.hasNext()) {
            VqmRow oldVqmRow = VoIPCommonUtil.getVqmRowFromRow(itr.next());
            String hashKey = oldVqmRow.get(2)+"/"+oldVqmRow.get(3);
            VqmRow newRow = regContactsHash.get(hashKey);
            // A stored row with no buffered counterpart is dropped from the fetched result only.
            // When the buffered row's column 5 is 0, the stored row's column 5 is set to 0; any
            // other value replaces the stored row while keeping its id from column 1. Matched keys
            // then leave the buffer.
            if(newRow == null) {
                itr.remove();
            } else {
                if(((Integer)newRow.get(5)).intValue() == 0) {
                    oldVqmRow.set(5,Integer.valueOf(0));
                    vqDataStore.updateRow(oldVqmRow);
                } else {
                    newRow.set(1,oldVqmRow.get(1)); // reuse the id of the stored row
                    vqDataStore.updateRow(newRow);
                }
                regContactsHash.remove(hashKey);
            }
        }
        // The keys left had no stored row, and they are inserted only when column 5 is non-zero,
        // so a new contact arriving with 0 is never written.
        Enumeration<VqmRow> en1 = regContactsHash.elements();
        while(en1.hasMoreElements()) {
            VqmRow rowToAdd = en1.nextElement();
            if(((Integer)rowToAdd.get(5)).intValue() != 0) {
                vqDataStore.addRow(rowToAdd);
            }
        }
        
        regContactsHash.clear();

    }


    public synchronized void sync() throws DataAccessException {
        try{
            // Order matters: every buffer is emptied into vqDataStore first and store() runs last,
            // so one call writes all queued changes. Any failure is wrapped in a
            // DataAccessException.
            LOGGER.log(Level.FINEST," Sync'ing the VoIP Cache to DB");
            CommonCache.sync();
            dumpRegisteredContacts();
            VoIPCommonUtil.updateCacheInfoToDBStore(new String[] {"Registrar","Registrations"},cache,vqDataStore);
            statMaintainer.sync();
            iou.syncDO();
            vqDataStore.store();
        }catch(Exception exp){
            throw new DataAccessException(exp);
        }
    }
    public void shutdown() throws DataAccessException {

        // Every cached row is queued, as an insert when cache.getRow cannot find it and as an
        // update otherwise, and sync then writes everything.
        List tablesInCache = cache.getTableNames();

        {
            for (int i = 0;i < tablesInCache.size() ; i++){
                String tableName = (String)tablesInCache.get(i);
                Iterator rowsItr = cache.getRows(tableName);
                if (rowsItr != null) {
                    while (rowsItr.hasNext()) {
                        VqmRow row = (VqmRow)rowsItr.next();
                        if(cache.getRow(row) == null){
                            vqDataStore.addRow(row);
                        }else{
                            vqDataStore.updateRow(row);
                        }
                    }
                }
            }
        }
        sync();
    }
}
