/*
 * Keeps one process-wide, in-memory copy of the IPPhone, Codec and ProtocolCode tables and hands
 * out rows from it. On a lookup miss it builds a new row, adds it to the cache and also queues it
 * in a shared VQDataStore. A static block registers the lookup indexes, loads the three tables and
 * creates the UNKNOWN phone and codec rows, whose IDs it exposes as public fields. Participant
 * rows skip the cache and go into an InsertOrUpdateDO buffer instead. Nothing reaches the database
 * until sync flushes both buffers.
 */
package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.qos.util.SniffUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonCache {

    	private static final Logger LOGGER=Logger.getLogger(CommonCache.class.getName());
    
	/**
	 * Indexed store shared by the static methods, which are all synchronized on the class.
	 */
	private static VoIPIndexDO cache = null;
	private static VQDataStore vqDataStore = null;
	/**
	 * Buffers Participant rows, registered with PARTICIPANTID as the key column; sync flushes it
	 * before the data store.
	 */
	private static InsertOrUpdateDO insertOrUpdate = null;

	/**
	 * Stays null if the static block fails with a DataAccessException, and unKnownCodecID does the
	 * same.
	 */
	public static Long unKnownPhoneID = null;
	public static Long unKnownCodecID = null;

	/**
	 * Maps a code to the row stored under protocol index 0, so later misses for that code skip the
	 * second query. It is keyed by code alone, so every protocol without an exact row gets this
	 * same stored row.
	 */
	private static HashMap<Integer, VqmRow> customCodeRows = null;

	static {
		if (cache == null) {
                    try {
                        LOGGER.log(Level.SEVERE, "Initializing CommonCache...");
                        vqDataStore = new VQDataStore("CommonData");
                        cache = new VoIPIndexDO();
                        insertOrUpdate = new InsertOrUpdateDO(vqDataStore, 1000);
                        insertOrUpdate.addTableDetails("Participant", null, null, null, null, new String[] { "PARTICIPANTID" });

                        // Index column positions must match the key columns later passed to
                        // getRow: 4 for make in constructPhoneRow, and 2 and 5 for code and
                        // protocol index in constructProtocolCodeRow.
                        int[] phoneMakeIDIdx = { 4 };
                        cache.addIndex("IPPhone", phoneMakeIDIdx);

                        int[] payloadID = { 3 };
                        cache.addIndex("Codec", payloadID);

                        int[] protoCodeKeys = { 2, 5 };
                        cache.addIndex("ProtocolCode", protoCodeKeys);

                        VoIPCommonUtil.loadTable("IPPhone", cache);
                        VoIPCommonUtil.loadTable("Codec", cache);
                        VoIPCommonUtil.loadTable("ProtocolCode", cache);

                        // The UNKNOWN phone and codec rows are built after the tables load, so an
                        // existing UNKNOWN row is reused rather than duplicated. The ID is read
                        // from column 1.
                        VqmRow unknownPhoneRow = constructPhoneRow("UNKNOWN");
                        unKnownPhoneID = (Long) unknownPhoneRow.get(1);

                        Properties codecProps = new Properties();
                        codecProps.put("PAYLOADTYPE", new Integer("-99"));
                        codecProps.put("NAME", "UNKNOWN");
                        codecProps.put("SPECIFICATION", "UNKNOWN");
                        VqmRow codecRow = constructCodecRow(codecProps);
                        unKnownCodecID = (Long) codecRow.get(1);
                    } catch (DataAccessException dae) {
                        LOGGER.log(Level.SEVERE, "Exception when instantiating CommonCache", dae);
                    }
		}

		// Created outside the try, so the map exists even when loading fails.
		customCodeRows = new HashMap<Integer, VqmRow>();
	}

	/**
	 * Tries four sources in order: the exact (code, protocol) pair, the per-code map, the pair
	 * (code, 0), and finally a newly built row. Only that last step adds to the cache and to the
	 * data store.
	 */
	public static synchronized VqmRow constructProtocolCodeRow(Integer code, Integer protocolIndex, String description) throws DataAccessException {
		int[] keyColIndex = { 2, 5 };
		ArrayList keysToFetch = new ArrayList();
		keysToFetch.add(code);
		keysToFetch.add(protocolIndex);

		VqmRow protoRow = cache.getRow("ProtocolCode", keyColIndex, "ProtocolCode", keysToFetch);

		if (protoRow != null)
			return (VqmRow)protoRow.clone();
               

		if (customCodeRows.containsKey(code))
			return customCodeRows.get(code);
		// If there is no entry for this protocol, fall back to the generic
		// entry for the code under protocol index 0, else create as custom

		keysToFetch.clear();
		keysToFetch.add(code);
		keysToFetch.add(new Integer(0));

		protoRow = cache.getRow("ProtocolCode", keyColIndex, "ProtocolCode", keysToFetch);

		if (protoRow != null) {
			customCodeRows.put(code, protoRow);
			return protoRow;
		}

		// For Skinny codes, only the low 16 bits choose the template row. For example, code
		// 0x00120034 looks up 0x55550034 and appends " 0x12" from the high bits to the template's
		// description. Without a template, the description is "Skinny 0x12".
		if (protocolIndex.intValue() == SniffUtil.SKINNY_PROTOCOL_INDEX) {
			int tempCode = 0x55550000 | (code.intValue() & 0xffff);

			keysToFetch.clear();
			keysToFetch.add(new Integer(tempCode));
			keysToFetch.add(protocolIndex);

			protoRow = cache.getRow("ProtocolCode", keyColIndex, "ProtocolCode", keysToFetch);
			if (protoRow != null) {
				description = (String) protoRow.get(4);
				description = description + " 0x" + Integer.toHexString(code.intValue() >> 16);
			} else
				description = "Skinny 0x" + Integer.toHexString(code.intValue() >> 16);
		} else {
			if (description == null)
				description = SniffUtil.getProtocolName(protocolIndex);
		}

		// Status stays -1 except for SIP. For example, 180 falls in group 1 and gets 100, 404
		// falls in group 4 and gets 300, and 200 (group 2) keeps -1.
		Integer status = new Integer(-1);
		if (protocolIndex.intValue() == SniffUtil.SIP_PROTOCOL_INDEX) {
			int sipRespGroup = code.intValue() / 100;
			if (sipRespGroup == 1)
				status = new Integer(100);
			else if (sipRespGroup >= 3 && sipRespGroup <= 6)
				status = new Integer(300);
		}

		protoRow = new VqmRow("ProtocolCode");
		protoRow.set(2, code);
		protoRow.set(5, protocolIndex);
		protoRow.set(3, status);
		protoRow.set(4, description);
		VoIPCommonUtil.fillGeneratedValues(protoRow);

		// Adding the row to the cache makes the first lookup hit on later calls, and adding it to
		// the data store lets sync write it. The caller gets a clone, not the cached instance.
		cache.addRow(protoRow);
		vqDataStore.addRow(protoRow);

		return (VqmRow)protoRow.clone();

	}

	/**
	 * The ID is the String hashCode of "url:name:ip:port" widened to Long, so the same four values
	 * always give the same ID. The row goes to the insert-or-update buffer, not the cache, and
	 * this same instance is returned.
	 */
	public static synchronized VqmRow constructParticipantRow(String partIdentifier, String url, String name, long ipAddress, int port, long lastSeenTime)
			throws DataAccessException {

		VqmRow partRow = new VqmRow("Participant");
		partRow.set(1, new Long((url + ":" + name + ":" + ipAddress + ":" + port).hashCode()));
		partRow.set(2, partIdentifier);
		partRow.set(3, url);
		partRow.set(4, new Long(ipAddress));
		partRow.set(5, new Integer(port));
		partRow.set(6, name);
		partRow.set(7, new Long(lastSeenTime));
		partRow.set(8, VoIPCommonUtil.getPhoneID(url));
		insertOrUpdate.addOrUpdateRow(partRow);

		return partRow;
	}

	public static synchronized VqmRow constructCodecRow(Properties codecProps) throws DataAccessException {

		VqmRow codecRow = null;
		// The properties are cloned so that removing PAYLOADTYPE leaves the caller's object
		// unchanged.
		codecProps = (Properties) codecProps.clone();

		Integer payload = (Integer) codecProps.remove("PAYLOADTYPE");

		Iterator<VqmRow> codecRows = cache.getRows("Codec", "PAYLOADTYPE", "Codec", payload);

		if (codecRows != null) {
			while (codecRows.hasNext()) {
				VqmRow row = codecRows.next();

				// A cached row matches only if every remaining property equals the row's value for
				// that key, and the first match wins. With no other properties, the first row for
				// the payload is taken.
				boolean isMatchFound = true;
				Enumeration keyEnum = codecProps.keys();
				while (keyEnum.hasMoreElements()) {
					String key = (String) keyEnum.nextElement();
					if (row.get(key) == null || !row.get(key).equals(codecProps.get(key))) {
						isMatchFound = false;
						break;
					}
				}
				if (isMatchFound) {
					codecRow = row;
					break;
				}
			}
		}

		if (codecRow == null) {
			String specification = (String) codecProps.get("SPECIFICATION");

			// With no cached match, DefaultCodec is queried by SPECIFICATION. For RTP with a
			// payload of at most 19, or for CISCO or H323, the payload must also match, along with
			// bits per sample and sampling rate when both are present and above zero. In every
			// other case the match is on NAME, or on "UNKNOWN" when NAME is absent.
			Criteria defCrit = new Criteria(new Column("DefaultCodec", "SPECIFICATION"), specification, 0);

			if (specification.equals("RTP") && payload.intValue() <= 19 || specification.equals("CISCO") || specification.equals("H323")) {
				Column payloadCol = new Column("DefaultCodec", 3);
				defCrit = defCrit.and(payloadCol, payload, 0);

				if (codecProps.containsKey("BITSPERSAMPLE") && codecProps.containsKey("SAMPLINGRATE")) {
					int bitsPerSample = ((Integer) codecProps.get("BITSPERSAMPLE")).intValue();
					int samplingRate = ((Integer) codecProps.get("SAMPLINGRATE")).intValue();
					if (bitsPerSample > 0 && samplingRate > 0) {
						payloadCol = new Column("DefaultCodec", 4);
						defCrit = defCrit.and(payloadCol, codecProps.get("BITSPERSAMPLE"), 0);
						payloadCol = new Column("DefaultCodec", 5);
						defCrit = defCrit.and(payloadCol, codecProps.get("SAMPLINGRATE"), 0);
					}
				}
			} else {
				// UNKNOWN
				Column payloadCol = new Column("DefaultCodec", 2);
				if (codecProps.containsKey("NAME"))
					defCrit = defCrit.and(payloadCol, codecProps.get("NAME"), 0);
				else
					defCrit = defCrit.and(payloadCol, "UNKNOWN", 0);
			}

			Table defCodecTable = new Table("DefaultCodec");
			SelectQuery defCodecSelQuery = new SelectQueryImpl(defCodecTable);
			defCodecSelQuery.setCriteria(defCrit);
			defCodecSelQuery.addSelectColumn(new Column("DefaultCodec", "*"));

			Row defCodecRow = VoIPCommonUtil.PERSISTENCE.get(defCodecSelQuery).getRow("DefaultCodec");

			if (defCodecRow != null) {
				// Columns 2 and 4 to 13 are copied from the template, with the payload in column
				// 3. The caller's properties are then applied and override any copied values.
				codecRow = new VqmRow("Codec");
				codecRow.set(2, defCodecRow.get(2));
				codecRow.set(3, payload);
				codecRow.set(4, defCodecRow.get(4));
				codecRow.set(5, defCodecRow.get(5));
				codecRow.set(6, defCodecRow.get(6));
				codecRow.set(7, defCodecRow.get(7));
				codecRow.set(8, defCodecRow.get(8));
				codecRow.set(9, defCodecRow.get(9));
				codecRow.set(10, defCodecRow.get(10));
				codecRow.set(13, defCodecRow.get(13));
				codecRow.set(11, defCodecRow.get(11));
				codecRow.set(12, defCodecRow.get(12));

				Enumeration keyEnum = codecProps.keys();
				while (keyEnum.hasMoreElements()) {
					String key = (String) keyEnum.nextElement();
					codecRow.set(key, codecProps.get(key));
				}

				VoIPCommonUtil.fillGeneratedValues(codecRow);
				cache.addRow(codecRow);
				vqDataStore.addRow(codecRow);

				return (VqmRow)codecRow.clone();
			}

			// With no template, the row holds only the payload and the given properties. Column 2
			// is set to "UNKNOWN" if it is still empty.
			codecRow = new VqmRow("Codec");
			codecRow.set(3, payload);

			Enumeration keyEnum = codecProps.keys();
                        
			while (keyEnum.hasMoreElements()) {
				String key = (String) keyEnum.nextElement();
				codecRow.set(key, codecProps.get(key));
			}

			if (codecRow.get(2) == null)
				codecRow.set(2, "UNKNOWN");

			VoIPCommonUtil.fillGeneratedValues(codecRow);
			cache.addRow(codecRow);
			vqDataStore.addRow(codecRow);

			return (VqmRow)codecRow.clone();
		}

		return (VqmRow)codecRow.clone();
	}

	/**
	 * Looks up the codec by column 1, the same column the static block reads for unKnownCodecID.
	 */
	public static synchronized VqmRow getCodecRow(Long codecID) throws DataAccessException {
		return cache.getRow("Codec", 1, "Codec", codecID);
	}

	/**
	 * A null or empty make becomes "UNKNOWN", so it shares the static block's row. A miss stores
	 * the make in columns 4 and 7.
	 */
	public static synchronized VqmRow constructPhoneRow(String phoneMake) throws DataAccessException {
		if (phoneMake == null || phoneMake.equals(""))
			phoneMake = "UNKNOWN";

		VqmRow ipPhoneRow = cache.getRow("IPPhone", 4, "IPPhone", phoneMake);

		if (ipPhoneRow == null) {
			ipPhoneRow = new VqmRow("IPPhone");
			ipPhoneRow.set(4, phoneMake);
			ipPhoneRow.set(7, phoneMake);
			VoIPCommonUtil.fillGeneratedValues(ipPhoneRow);
			cache.addRow(ipPhoneRow);
			vqDataStore.addRow(ipPhoneRow);
		}

		return (VqmRow)ipPhoneRow.clone();
	}

	/**
	 * Generated values are filled in on the caller's row, and then a clone goes into the cache
	 * only. The row is never queued in the data store.
	 */
	public void addRow(VqmRow rowToAdd) throws DataAccessException {
		VoIPCommonUtil.fillGeneratedValues(rowToAdd);
		rowToAdd = (VqmRow)rowToAdd.clone();
		cache.addRow(rowToAdd);
	}

	/**
	 * Flushes the Participant buffer first, then stores the queued rows. Any exception is logged
	 * and rethrown wrapped in a DataAccessException.
	 */
	public static synchronized void sync() throws DataAccessException {
            try{
                LOGGER.log(Level.FINEST, " Sync'ing the Common Cache to DB");
                insertOrUpdate.syncDO();
                vqDataStore.store();
            }catch(Exception exp){
                LOGGER.log(Level.SEVERE, "Unable to sync the Common cache data with DB.",exp);
                throw new DataAccessException(exp);
            }
	}

	public void shutdown() throws DataAccessException {
		sync();
	}
}
