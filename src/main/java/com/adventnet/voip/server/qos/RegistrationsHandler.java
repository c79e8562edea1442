/*
 * Reads captured SIP registration traffic from spool files and records registrations, registered
 * phones, their contacts and each packet of the exchange through a shared RegistrationCache. The
 * run loop gets a file index from a native lock call, processes that file and then deletes it.
 * processRegistrationsFile walks the length-prefixed packets in 4096-byte windows and sends
 * REGISTER requests and responses to their handlers. Requests open a registration keyed by
 * Call-ID, and responses update or close it. Every packet is also added as a flow row, and both
 * caches are synced once per file.
 */
package com.adventnet.voip.server.qos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.voip.server.qos.sip.SIPHeader;
import com.adventnet.voip.server.qos.sip.SIPRequest;
import com.adventnet.voip.server.qos.sip.SIPResponse;
import com.adventnet.voip.server.qos.util.SniffUtil;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.CommonCache;
import com.adventnet.voip.server.util.RegistrationCache;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistrationsHandler implements Runnable {

    /**
     * Logger for this class's detailed and warning output; summary lines every 100 files go to
     * VoIPCommonUtil.VQMLOG instead.
     */
    private static Logger out = Logger.getLogger(RegistrationsHandler.class.getName());

    /**
     * Counts files processed by every handler instance, because it is static; run logs a summary
     * when it is a multiple of 100, starting with the first file at 0.
     */
    private static int processedRFileNumber = 0;

    /**
     * Size of the direct read window; any packet whose header plus payload is larger than this
     * cannot be decoded and stops processing of its file.
     */
    private static final int MAX_READ_BUFFER_SIZE = 4096;

    /**
     * Capture time in seconds, taken from the sniff header of the last packet with an unknown
     * type.
     */
    private static long pktCaptureTime = 0;

    /**
     * Loop flag for run; run sets it to true on entry and stop clears it.
     */
    private static boolean runRegThread = true;

    /**
     * True while run is looping; stop reads it to decide whether to clear the loop flag.
     */
    public static boolean isRegistrationsThreadAlive = false;

    /**
     * Shared by all static helpers; it stays null until a constructor succeeds in initialising it,
     * and every cache call below depends on it.
     */
    public static RegistrationCache regCache = null;

    /**
     * Native call that returns the index of the next registration file to read, appended to
     * "regfile" in the data directory; null means no file is ready yet.
     */
    private native String lockRegFileToRead();

    /**
     * Errors from cache setup are logged and not rethrown, so a handler can be built while
     * regCache is still null.
     */
    public RegistrationsHandler() throws Exception {
        try {
            initRegistrationCache();
        } catch (Exception e) {
            out.log(Level.WARNING,
                    "Exception while initializing Registrations cache. This may create problem in Registrations processing.", e);
        }
    }

    /**
     * Synchronized so that concurrent constructors get the cache instance only once.
     */
    private static synchronized void initRegistrationCache() throws Exception {
        if(regCache==null){
            regCache = RegistrationCache.getInstance();
        }
    }

    private static void addRegisteredContact(VqmRow regContact) throws DataAccessException {
        regCache.addRowToDB(regContact);
    }

    /**
     * The row key is the URI's String hashCode widened to long, so the same URI always maps to the
     * same phone row and addOrUpdate replaces it and does not duplicate it.
     */
    private static VqmRow constructRegisteredIPPhone(String ipPhoneURI, String name, long ipAddr, int port, long phoneID)
            throws DataAccessException {
        VqmRow regIPPhoneRow = new VqmRow("RegisteredIPPhones");
        regIPPhoneRow.set(1, Long.valueOf(ipPhoneURI.hashCode()));
        regIPPhoneRow.set(2, ipPhoneURI);
        regIPPhoneRow.set(3, name);
        regIPPhoneRow.set(4, Long.valueOf(ipAddr));
        regIPPhoneRow.set(5, Integer.valueOf(port));
        regIPPhoneRow.set(6, Long.valueOf(phoneID));
        regCache.addOrUpdateRegIPPhoneRowInDB("RegisteredIPPhones", regIPPhoneRow);
        return regIPPhoneRow;
    }

    /**
     * Adds the row only if no registration with the same Call-ID (column 2) is cached, so a
     * repeated request cannot create a second row.
     */
    private static void processRegistrationInit(VqmRow registrationsRow) throws DataAccessException {
        if(regCache.getRow("Registrations","REGIDENTIFIER","Registrations",registrationsRow.get(2)) == null) {
            regCache.addRow(registrationsRow);
        }
    }

    private static VqmRow getRegistrationRow(String regIdentifier) throws DataAccessException {
        return regCache.getRow("Registrations","REGIDENTIFIER","Registrations",regIdentifier);
    }

    /**
     * Updates the cached registration only while one with this Call-ID exists; a row that was
     * never added or was already ended is ignored.
     */
    private static void processRegistrationUpdate(VqmRow registrationsRow) throws DataAccessException {
        String regIdentifier = (String) registrationsRow.get(2);
        VqmRow regRowInCache = regCache.getRow("Registrations","REGIDENTIFIER","Registrations",regIdentifier);
        if(regRowInCache!=null){
            regCache.updateRow(registrationsRow);
        }
    }

    /**
     * Removes the cached registration for this Call-ID if present; after that, a later request
     * with the same Call-ID starts a new registration.
     */
    private static void processRegistrationEnd(VqmRow registrationsRow) throws DataAccessException {
        String regIdentifier = (String) registrationsRow.get(2);
        VqmRow regRowInCache = regCache.getRow("Registrations","REGIDENTIFIER","Registrations",regIdentifier);
        if(regRowInCache!=null){
            regCache.deleteRow(registrationsRow);
        }
    }

    /**
     * -1 means the known events or methods have not been loaded from the database yet; after
     * loading, each holds the number of known rows, which is also the bit index the next new entry
     * gets.
     */
    private static int eventsCount = -1, methodsCount = -1;

    /**
     * Methods are matched in upper case. A method not yet known gets the next free bit as its mask
     * value: with 3 methods in the database, methodsCount is 3, the new method gets 2^3 = 8 and
     * the count becomes 4.
     */
    private static VqmRow getMethodRow(String method) throws DataAccessException {
        method = method.toUpperCase();
        VqmRow methodRow = regCache.getRow("SIPMethods","SIPMETHOD","SIPMethods",method);
        if(methodRow==null) {
            methodRow = new VqmRow("SIPMethods");
            methodRow.set(2, method);
            if (methodsCount == -1) {
                getSIPMethods();
            }
            methodRow.set(3, Integer.valueOf((int) Math.pow(2, methodsCount++)));
            regCache.addRow(methodRow);
        }
        return methodRow;
    }

    /**
     * Same scheme as getMethodRow for SIP events: an unseen event name, in upper case, gets the
     * next power of two as its mask bit and is added to the cache.
     */
    private static VqmRow getEventRow(String event) throws DataAccessException {
        event = event.toUpperCase();
        VqmRow eventRow = regCache.getRow("SIPEvents","SIPEVENT","SIPEvents",event);
        if(eventRow==null) {
            eventRow = new VqmRow("SIPEvents");
            eventRow.set(2, event);
            if (eventsCount == -1) {
                getSIPEvents();
            }
            eventRow.set(3, Integer.valueOf((int) Math.pow(2, eventsCount++)));
            regCache.addRow(eventRow);
        }
        return eventRow;
    }

    private static void addRowToDBViaRegCache(VqmRow rowToAdd) throws DataAccessException {
        regCache.addRowToDB(rowToAdd);
    }

    /**
     * Loads the SIPEvents name column once, pulls each name into the cache through getRow and
     * counts the rows to seed eventsCount (0 for an empty table). Later calls skip the query and
     * only return the cached rows.
     */
    public static synchronized Iterator getSIPEvents() throws DataAccessException {
        if (eventsCount == -1) {
            SelectQuery selQuery = new SelectQueryImpl(new Table("SIPEvents"));
            Column selCol = new Column("SIPEvents", "*");
            selQuery.addSelectColumn(selCol);
            DataObject dObj = VoIPCommonUtil.PERSISTENCE.get(selQuery);
            Iterator eventsItr = dObj.get("SIPEvents", 2);
            if (eventsItr.hasNext()) {
                eventsCount = 0;
                while (eventsItr.hasNext()) {
                    regCache.getRow("SIPEvents","SIPEVENT","SIPEvents",eventsItr.next());
                    eventsCount++;
                }
            } else {
                eventsCount = 0;
            }
        }
        return regCache.getRows("SIPEvents");
    }

    /**
     * Counterpart of getSIPEvents for SIPMethods: a one-time database read that seeds methodsCount
     * and fills the cache, then a return of the cached rows.
     */
    public static synchronized Iterator getSIPMethods() throws DataAccessException {
        if (methodsCount == -1) {
            SelectQuery selQuery = new SelectQueryImpl(new Table("SIPMethods"));
            Column selCol = new Column("SIPMethods", "*");
            selQuery.addSelectColumn(selCol);
            DataObject dObj = VoIPCommonUtil.PERSISTENCE.get(selQuery);
            Iterator methodsItr = dObj.get("SIPMethods", 2);
            if (methodsItr.hasNext()) {
                methodsCount = 0;
                while (methodsItr.hasNext()) {
                    regCache.getRow("SIPMethods","SIPMETHOD","SIPMethods",methodsItr.next());
                    methodsCount++;
                }
            } else {
                methodsCount = 0;
            }
        }
        return regCache.getRows("SIPMethods");
    }

    /**
     * Loops until stop clears the flag. When no file is locked it polls again at once. The finally
     * block deletes each file whether or not processing threw, so a bad file is never read twice.
     */
    public void run() {
        isRegistrationsThreadAlive = true; //No I18N
        runRegThread = true;
        while (runRegThread) {
            String fileToReadIndex = lockRegFileToRead();
            if (fileToReadIndex != null) {
                String fileToRead = SniffUtil.VQMANAGER_DATA_DIRECTORY + "regfile" + fileToReadIndex; //No I18N
                try {
                    long startTime = System.currentTimeMillis();
                    processRegistrationsFile(fileToRead);
                    long processingTime = System.currentTimeMillis() - startTime;
                    out.log(Level.FINE,"Processed registrations rfile of size {0} KB in : {1} milliseconds.",new Object[]{new File(fileToRead).length()/1024, processingTime }); //No I18N
                    // The check runs before the increment, so the files numbered 0, 100, 200 and
                    // so on produce the INFO summary and the processed call count.
                    if (processedRFileNumber % 100 == 0) {
                        VoIPCommonUtil.VQMLOG.log(Level.INFO,"Processed rfile of size {0} KB in : {1} milliseconds.",new Object[]{new File(fileToRead).length()/1024, processingTime }); //No I18N
                        CallHandler.logProcessedCallCount();
                    }
                    processedRFileNumber++;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    File f = new File(fileToRead);
                    out.log(Level.WARNING,"Registrations File {0} delete status {1}",new Object[]{fileToRead,f.delete()}); //No I18N
                }
            }
        }
        isRegistrationsThreadAlive = false;
    }

    /**
     * Each packet is a sniff header, whose first two ints are the payload size and the packet
     * type, followed by the payload. pktPointer is the packet's offset inside the buffer and
     * filePtr its offset in the file. The buffer is refilled from filePtr whenever the next packet
     * may not fit in what is left. A read at end of file returns -1, which is below the header
     * size, so the loop ends.
     */
    private void processRegistrationsFile(String fileToRead) {
        FileInputStream fis = null;
        FileChannel fChannel = null;
        try {
            fis = new FileInputStream(fileToRead);
            fChannel = fis.getChannel();
            ByteBuffer bBuffer = ByteBuffer.allocateDirect(MAX_READ_BUFFER_SIZE);
            bBuffer.order(ByteOrder.BIG_ENDIAN);
            int noOfBytesRead = fChannel.read(bBuffer);
            // The buffer is never flipped, so it is just rewound to read from the start, and its
            // limit stays at full capacity.
            bBuffer = bBuffer.position(0);
            int filePtr = 0;
            int pktPointer = 0;
            readmorebytes:
            while (noOfBytesRead >= SniffUtil.sniffHeaderSize) {

                // Reading the two ints moves the position past them, so the decoders below start
                // inside the header with the payload size already known.
                int dataSize = bBuffer.getInt();
                int packetType = bBuffer.getInt();
                out.log(Level.FINER,"dataSize : {0} , packetType : {1} ",new Object[]{dataSize,packetType}); //No I18N
                // Only decodes when the whole packet, header plus payload, lies within the bytes
                // read so far; otherwise the else branch refills or stops.
                if (noOfBytesRead >= pktPointer + SniffUtil.sniffHeaderSize + dataSize) {
                    int nextPacketPosn = pktPointer + SniffUtil.sniffHeaderSize + dataSize;
                    try {
                        Object[] sipReqObj;
                        switch (packetType) {
                            case 2200: // SIP request
                                sipReqObj = SniffUtil.decodeSIPRequest(dataSize, bBuffer);
                                processSIPRegisterRequest((SIPRequest) sipReqObj[1]);
                                out.log(Level.FINE, "Processed a SIP Registrations Request : {0}", ((SIPRequest) sipReqObj[1]));  //No I18N
                                break;
                            case 3300: // SIP response
                                Object[] sipResObj = SniffUtil.decodeSIPResponse(dataSize, bBuffer);
                                processSIPRegisterResponse((SIPResponse) sipResObj[1]);
                                out.log(Level.FINE, "Processed a SIP Registrations Response : {0}", ((SIPResponse) sipResObj[1])); //No I18N
                                break;
                            default:
                                out.log(Level.WARNING, "Got unknown payload : "+packetType+". Skipping current Registrations packet");
                                SniffPackHdr sniffUnknownHdr = new SniffPackHdr("UnknownPacket");
                                SniffUtil.decodeSniffHdr(sniffUnknownHdr, dataSize, bBuffer);
                                bBuffer.position(bBuffer.position() + dataSize);
                                pktCaptureTime = sniffUnknownHdr.timeOfCapSec;
                                break;
                        }
                    } catch (IllegalArgumentException iae) {
                        out.log(Level.WARNING,"IllegalArgumentException when parsing Registrations packet.",iae);
                    } catch (Exception e) {
                        out.log(Level.WARNING,"Exception while parsing the captured Registrations packets.",e);
                    } finally {
                        int currentPacketPosn = bBuffer.position();
                        // Whatever the decoder consumed, the buffer is moved to this packet's
                        // computed end, so a decoder that reads too little or too much does not
                        // shift every later packet.
                        if (currentPacketPosn != nextPacketPosn) {
                            out.log(Level.WARNING,"Wrong decoding of Registrations packet detected. Correcting it for further decodes.");
                            bBuffer.position(nextPacketPosn);
                        }
                    }
                    pktPointer += SniffUtil.sniffHeaderSize + dataSize;
                    filePtr += SniffUtil.sniffHeaderSize + dataSize;
                    // Refills when no more than a header's worth of bytes remains. For example,
                    // with 4096 bytes read and pktPointer at 4090, at most 6 bytes are left, so
                    // the file is read again from filePtr into position 0.
                    if ((noOfBytesRead - pktPointer) <= SniffUtil.sniffHeaderSize) {
                        bBuffer.position(0);
                        noOfBytesRead = fChannel.read(bBuffer, filePtr);
                        bBuffer.position(0);
                        pktPointer = 0;
                    }
                } else {
                    // If the packet already starts at buffer position 0 and would fit, the last
                    // read simply ran out of file, so the rest is a truncated packet.
                    if (pktPointer == 0 && (SniffUtil.sniffHeaderSize + dataSize) <= MAX_READ_BUFFER_SIZE) {
                        out.log(Level.WARNING, "Registrations file ends with an incomplete packet. Skipping the rest of the file.");
                        break readmorebytes;
                    }
                    // The packet starts mid-buffer. For example, with pktPointer 4000 and a
                    // 200-byte payload the packet runs past 4096, so the window is re-read from
                    // filePtr to put the packet at position 0 before decoding.
                    if ((SniffUtil.sniffHeaderSize + dataSize) <= MAX_READ_BUFFER_SIZE) {
                        bBuffer.position(0);
                        noOfBytesRead = fChannel.read(bBuffer, filePtr);
                        bBuffer.position(0);
                        pktPointer = 0;
                    } else {
                        out.log(Level.SEVERE,
                          "Unable to process the sniffed Registrations data. Received a packet of size [{0}] that is larger than the read buffer.",
                          Integer.valueOf(SniffUtil.sniffHeaderSize + dataSize));
                        break readmorebytes;
                    }
                }
            }
            // Flushes both caches once per file, after all its packets; an exception before this
            // point skips the sync for that file.
            sync();
        } catch (Exception e) {
            out.log(Level.WARNING,"Exception while decoding the Registrations packets.",e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ioe) {
                out.log(Level.WARNING,"Exception while closing the file stream in RegistrationsHandler.",ioe);
            }
        }
    }

    public static final void sync() throws DataAccessException {
        CommonCache.sync();
        regCache.sync();
    }

    /**
     * Only requests with a Call-ID are tracked, and it is the registration key. From and To are
     * required: the display name comes from From, falling back to its URI, and the phone URI comes
     * from To. The phone model is taken from User-Agent, then Server, then "UNKNOWN". The
     * registrar comes from the request URI and destination address, and the phone from the source
     * address.
     */
    private void processSIPRegisterRequest(SIPRequest sipReq) throws DataAccessException {
        SIPHeader sipHeader = sipReq.header;
        String sipCallID = sipHeader.getValue("Call-ID");
        if (sipCallID == null) {
            return;
        }
        String sipFromURI = sipHeader.getValue("From");
        if ((sipFromURI == null) || sipFromURI.equals("")) {
            out.log(Level.WARNING, "Received an illegal SIP Register request without From Header. {0}", sipReq); //No I18N
            return;
        }
        sipFromURI = VoIPCommonUtil.getSIPURI(sipFromURI);
        String userAgent = sipHeader.getValue("User-Agent");
        if ((userAgent == null) || userAgent.equals("")) {
            userAgent = sipHeader.getValue("Server");
        }
        if ((userAgent == null) || userAgent.equals("")) {
            userAgent = "UNKNOWN";
        }
        VqmRow phoneDetail = CommonCache.constructPhoneRow(userAgent);
        String name = VoIPCommonUtil.getSIPDisplayName(sipFromURI);
        if ((name == null) || name.equals("")) {
            name = sipFromURI;
        }
        String ipPhoneURI = sipHeader.getValue("To");
        if ((ipPhoneURI == null) || ipPhoneURI.equals("")) {
            out.log(Level.WARNING,"Received an illegal SIP Register request without To Header. {0}",sipReq);
            return;
        }
        ipPhoneURI = VoIPCommonUtil.getSIPURI(ipPhoneURI);
        String registrarURI = VoIPCommonUtil.getSIPURI(sipReq.reqURI);
        String registrarDomain = getRegistrarAddress(registrarURI);
        long registrarIPAddr = sipReq.destIP;
        Integer registrarPort = getRegistrarPort(registrarURI);
        boolean isRegistrarPresent = true;
        VqmRow registrarRow = RegistrationCache.constructRegistrar(registrarURI, registrarDomain, registrarIPAddr, registrarPort);
        VqmRow regIPPhoneRow = constructRegisteredIPPhone(ipPhoneURI, name, sipReq.srcIP, sipReq.srcPort, (Long) phoneDetail.get(1));
        VqmRow registrationsRow = getRegistrationRow(sipCallID);
        // A repeat request on a known Call-ID, such as a retry after a challenge, only adds a flow
        // row. The first one builds the registration with capture time, registrar id, phone id and
        // expiry, and stores contacts. Its status is 1010 for a non-zero expiry and 1012 for an
        // expiry of zero.
        if (registrationsRow == null) {
            registrationsRow = new VqmRow("Registrations", Long.valueOf(sipReq.getTimeOfCaptureInMillis()));
            registrationsRow.set(2, sipCallID);
            registrationsRow.set(3, registrarRow.get(1));
            registrationsRow.set(4, regIPPhoneRow.get(1));
            registrationsRow.set(5, ipPhoneURI);
            registrationsRow.set(6, Long.valueOf(sipReq.getTimeOfCaptureInMillis()));
            registrationsRow.set(9, Integer.valueOf(10));
            int expiryTime = getExpiresForPhone(sipHeader);
            if (expiryTime != 0) {
                registrationsRow.set(8, new Integer(1010));
            } else {
                registrationsRow.set(8, new Integer(1012));
            }
            registrationsRow.set(7, new Integer(expiryTime));
            processRegistrationInit(registrationsRow);
            refreshContactDetails(sipReq, regIPPhoneRow);
        }
        addRegistrationFlow((Long) registrationsRow.get(1), sipReq);
    }

    /**
     * Responses with no Call-ID, or for a Call-ID with no open registration, are ignored and get
     * no flow row. 1xx responses change nothing in the registration but are still recorded as
     * flow.
     */
    private void processSIPRegisterResponse(SIPResponse sipResp) throws DataAccessException {
        String sipCallID = sipResp.header.getValue("Call-ID");
        if (sipCallID == null) {
            return;
        }
        VqmRow registrationRow = getRegistrationRow(sipCallID);
        if (registrationRow == null) {
            return;
        }
        int sipCommand = sipResp.resStatCode;
        int responseGroup = sipCommand / 100;
        int newExpiryTime = getExpiresForPhone(sipResp.header);
        int expiryTime = (Integer) registrationRow.get(7);
        // A stored non-zero expiry is replaced by the one the response carries (for example 3600
        // becomes 1800), while a stored zero stays zero, so a de-registration is not turned into a
        // registration.
        if ((expiryTime != 0) && (expiryTime != newExpiryTime)) { // Response of an update Request
            expiryTime = newExpiryTime;
        }
        // On 2xx the final expiry and status (1011 if non-zero, 1013 if zero) are set on the row,
        // and then the registration is ended in the cache, so the next request with this Call-ID
        // opens a new one.
        if (responseGroup == 2) { // SUCCESS
            registrationRow.set(7, new Integer(expiryTime));
            if (expiryTime != 0) {
                registrationRow.set(8, new Integer(1011));
            } else {
                registrationRow.set(8, new Integer(1013));
            }
            processRegistrationEnd(registrationRow);
        } else if (responseGroup != 1) { // any final response other than success
            registrationRow.set(8, new Integer(sipCommand));
            // The below responses are transient in nature. Expecting a final response in the next request
            if ((sipCommand == 401) || (sipCommand == 407)
                    || (sipCommand == 413) || (sipCommand == 415)
                    || (sipCommand == 416) || (sipCommand == 420)) {
                // The row is kept open with the error code as status; 401 and 407, for instance,
                // are authentication challenges that a client answers with a new request.
                processRegistrationUpdate(registrationRow);
            } else { // Any other error response
                processRegistrationEnd(registrationRow);
            }
        }
        addRegistrationFlow((Long) registrationRow.get(1), sipResp);
    }

    /**
     * Writes one contact row per Contact value for the phone. A lone "*" with a phone expiry of 0
     * is replaced by every contact stored for this phone in the database, so each is rewritten
     * with expiry 0. Contacts with a positive expiry also get a display name and the bit masks of
     * their allowed methods and events; the others leave those columns unset.
     */
    private void refreshContactDetails(SniffPackHdr sipPacket, VqmRow regIPPhoneRow) throws DataAccessException {
        SIPHeader header = null;
        if (sipPacket instanceof SIPRequest) {
            header = ((SIPRequest) sipPacket).header;
        } else {
            header = ((SIPResponse) sipPacket).header;
        }
        String[] contacts = header.getFieldValuesFor("Contact");
        if (contacts != null) {
            int phoneExpiryTime = getExpiresForPhone(header);
            if ((phoneExpiryTime == 0) && (contacts.length == 1) && contacts[0].equals("*")) { //No I18N
                SelectQuery selQuery = new SelectQueryImpl(new Table("RegisteredContacts")); //No I18N
                Column selCol = new Column("RegisteredContacts", "*"); //No I18N
                selQuery.addSelectColumn(selCol);
                // Column 2 of RegisteredContacts holds the phone id, and column 3, read below,
                // holds the contact URI.
                Criteria crit = new Criteria(new Column("RegisteredContacts", 2), regIPPhoneRow.get(1), 0); //No I18N
                selQuery.setCriteria(crit);
                DataObject dObj = VoIPCommonUtil.PERSISTENCE.get(selQuery);
                Iterator contactsInDB = dObj.get("RegisteredContacts", 3); //No I18N
                ArrayList<String> contactList = new ArrayList<String>();
                while (contactsInDB.hasNext()) {
                    contactList.add((String) contactsInDB.next());
                }
                contacts = contactList.toArray(new String[0]);
            }
            HashMap uriHdrFields = null;
            int expires;
            VqmRow contactRow = null;

            for (int i = 0; i < contacts.length; i++) {
                contactRow = new VqmRow("RegisteredContacts"); //No I18N
                contactRow.set(2, regIPPhoneRow.get(1));
                uriHdrFields = VoIPCommonUtil.getURIHeaderFields(contacts[i]);
                expires = getExpiresForContact(header, uriHdrFields);
                String url = VoIPCommonUtil.getSIPURI(contacts[i]);
                contactRow.set(3, url);
                contactRow.set(5, new Integer(expires));
                if (expires > 0) {
                    String name = VoIPCommonUtil.getSIPDisplayName(contacts[i]);
                    if ((name == null) || name.equals("")) {
                        name = url;
                    }
                    String[] allowedMethods = getAllowedMethodsForContact(header, uriHdrFields);
                    String[] allowedEvents = getAllowedEventsForContact(header, uriHdrFields);
                    contactRow.set(4, name);
                    contactRow.set(6, Long.valueOf(getAllowedMethodsMask(allowedMethods)));
                    contactRow.set(7, Long.valueOf(getAllowedEventsMask(allowedEvents)));
                }
                addRegisteredContact(contactRow);
            }
        }
    }

    /**
     * ORs the bit of each method into the mask, creating bits for new names. If INVITE has bit 1
     * and BYE has bit 4, the mask for both is 5.
     */
    private long getAllowedMethodsMask(String[] allowedMethods) throws DataAccessException {
        long mask = 0;
        for (int i = 0; i < allowedMethods.length; i++) {
            mask = mask | ((Integer) getMethodRow(allowedMethods[i]).get(3)).intValue();
        }
        return mask;
    }

    private long getAllowedEventsMask(String[] allowedEvents) throws DataAccessException {
        long mask = 0;
        for (int i = 0; i < allowedEvents.length; i++) {
            mask = mask | ((Integer) getEventRow(allowedEvents[i]).get(3)).intValue();
        }
        return mask;
    }

    private String getRegistrarAddress(String regURI) {
        regURI = regURI.substring(4);
        if (regURI.indexOf(":") > 0) { //No I18N
            return regURI.substring(0, regURI.indexOf(":")); //No I18N
        }
        return regURI;
    }

    private Integer getRegistrarPort(String regURI) {
        regURI = regURI.substring(4);
        if (regURI.indexOf(":") > 0) { //No I18N
            return new Integer(regURI.substring(regURI.indexOf(":") + 1)); //No I18N
        }
        return new Integer(5060);
    }

    /**
     * A methods parameter on the contact overrides the message's Allow header. The value is split
     * on quotes, commas and spaces, so "\"INVITE, BYE\"" gives INVITE and BYE. If neither is
     * present, the result is an empty array and the mask is 0.
     */
    private String[] getAllowedMethodsForContact(SIPHeader header, HashMap uriHdrFields) {
        ArrayList methodList = new ArrayList();
        String methodsStr = (String) uriHdrFields.get("METHODS"); //No I18N
        if (methodsStr == null) {
            methodsStr = header.getValue("Allow");
        }
        if (methodsStr != null) {
            StringTokenizer strTok = new StringTokenizer(methodsStr, "\", "); //No I18N
            while (strTok.hasMoreTokens()) {
                methodList.add(strTok.nextToken());
            }
        }
        return (String[]) methodList.toArray(new String[0]);
    }

    /**
     * Same rule as the methods lookup, using an events contact parameter first and the
     * Allow-Events header otherwise.
     */
    private String[] getAllowedEventsForContact(SIPHeader header, HashMap uriHdrFields) {
        ArrayList eventList = new ArrayList();
        String eventsStr = (String) uriHdrFields.get("EVENTS"); //No I18N
        if (eventsStr == null) {
            eventsStr = header.getValue("Allow-Events"); //No I18N
        }
        if (eventsStr != null) {
            StringTokenizer strTok = new StringTokenizer(eventsStr, "\", "); //No I18N
            while (strTok.hasMoreTokens()) {
                eventList.add(strTok.nextToken());
            }
        }
        return (String[]) eventList.toArray(new String[0]);
    }

    /**
     * A contact's own expires parameter wins, then the Expires header. A missing or non-numeric
     * value, which makes parseInt throw, yields 3600.
     */
    private int getExpiresForContact(SIPHeader header, HashMap uriHdrFields) {
        try {
            if (uriHdrFields.containsKey("EXPIRES")) { //No I18N
                return Integer.parseInt((String) uriHdrFields.get("EXPIRES")); //No I18N
            }
            return Integer.parseInt(header.getValue("Expires"));
        } catch (Exception e) {
            return 3600;
        }
    }

    /**
     * Starts at 3600, takes the Expires header if it parses, then lowers it to the smallest
     * contact expires parameter. With a header of 3600 and contacts at 600 and 1200 the result is
     * 600. Contact values above the header never raise it, and bad values are skipped.
     */
    private int getExpiresForPhone(SIPHeader header) {
        int expiryTime = 3600;
        try {
            expiryTime = Integer.parseInt(header.getValue("Expires"));
        } catch (Exception e) {
        }
        String[] contacts = header.getFieldValuesFor("Contact");
        if (contacts == null) {
            return expiryTime;
        }
        HashMap uriHdrFields = null;
        for (int i = 0; i < contacts.length; i++) {
            uriHdrFields = VoIPCommonUtil.getURIHeaderFields(contacts[i]);
            if (uriHdrFields.containsKey("EXPIRES")) { //No I18N
                try {
                    int contExp = Integer.parseInt((String) uriHdrFields.get("EXPIRES")); //No I18N
                    if (contExp < expiryTime) {
                        expiryTime = contExp;
                    }
                } catch (Exception e) {
                }
            }
        }
        return expiryTime;
    }

    /**
     * Flow rows are keyed by capture time in milliseconds. Column 3 references the protocol-code
     * row for this packet type, built or found in CommonCache.
     */
    public static void addRegistrationFlow(Long registrationID, SniffPackHdr sniffPackHdr) throws DataAccessException {
        int packType = sniffPackHdr.packetType;
        VqmRow protocolCode = CommonCache.constructProtocolCodeRow(new Integer(packType), sniffPackHdr.protocolIndex,
                SniffUtil.getProtocolCodeDesc(sniffPackHdr));
        VqmRow registrationFlow = new VqmRow("RegistrationFlow", Long.valueOf(sniffPackHdr.getTimeOfCaptureInMillis()));
        registrationFlow.set(2, registrationID);
        registrationFlow.set(4, Long.valueOf(sniffPackHdr.srcIP));
        registrationFlow.set(5, new Integer(sniffPackHdr.srcPort));
        registrationFlow.set(6, Long.valueOf(sniffPackHdr.destIP));
        registrationFlow.set(7, new Integer(sniffPackHdr.destPort));
        // Capture time in milliseconds, with microseconds rounded: 10 s and 1500 µs give 10000 +
        // round(1.5) = 10002.
        registrationFlow.set(8,  new Long((sniffPackHdr.timeOfCapSec * 1000L) + Math.round(sniffPackHdr.timeOfCapUSec / 1000.0)));
        registrationFlow.set(3, protocolCode.get(1));
        registrationFlow.set(9, new Integer(sniffPackHdr.ipPacketSize));
        addRowToDBViaRegCache(registrationFlow);
    }

    /**
     * Only clears the loop flag while run is active. Calling it before run starts has no effect,
     * and run sets the flag to true again anyway; the loop ends after its current iteration.
     */
    public void stop() {
        if (isRegistrationsThreadAlive) {
            runRegThread = false;
        }
    }

    /**
     * Delegates to the shared cache; regCache must have been initialised, since a null cache makes
     * this throw.
     */
    public static final void shutdown() throws DataAccessException {
        regCache.shutdown();
    }
}
