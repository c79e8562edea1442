package com.adventnet.voip.server.cdr.log;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.voip.server.cdr.util.VoIPCDRUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service lifecycle hook for CDR logging; create and destroy do nothing.
 */
public class CDRLogService implements Service {

    private Logger logger = Logger.getLogger(CDRLogService.class.getName());

    /**
     * Handles Service create events.
     *
     * @param dobj the ServiceDefn row which is being created
     * @throws Exception
     */
    public void create(DataObject dobj) throws Exception {
    }

    /**
     * Handles service Start events. This should make the service active
     *
     * @throws Exception
     */
    public void start() throws Exception {
        logger.log(Level.FINER, "Starting the CDRLog service..");
        // Parsers are initialized before the log manager. stop shuts them down in that same order,
        // not in reverse.
        VoIPCDRUtil.initializeCDRParsers();
        VoIPCDRUtil.initializeCDRLogManager();
        logger.log(Level.FINER, "CDRLog service started successfully..");
    }

    /**
     * Handles Stop service events. This should make the service inactive
     *
     * @throws Exception
     */
    public void stop() throws Exception {
        logger.log(Level.FINER, "Stopping the CDRLog service..");
        VoIPCDRUtil.shutdownCDRParsers();
        VoIPCDRUtil.shutdownCDRLogManager();
        logger.log(Level.FINER, "CDRLog service stopped successfully..");
    }

    /**
     * Handles Service destroy events.
     *
     * @throws Exception
     */
    public void destroy() throws Exception {
    }

}
