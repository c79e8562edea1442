/*
 * Stand-in for the vendor framework's licence holder. This build holds no licence and always
 * answers as the free, unregistered edition: the user type is "F", the edition is "Free" (never
 * "Professional"), no evaluation days are left, and every module is limited to FREE_PHONE_COUNT
 * monitored phones. The answers are constants; no key, file, setting, date or system property is
 * read, so nothing can change them.
 */
package com.adventnet.tools.prevalent;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Wield
{
    /** Number of IP phones the free edition monitors (the "ipphonecount" module property). */
    static final int FREE_PHONE_COUNT = 10;
    /** User type of the free edition ("T" is a trial and "R" a registered user). */
    static final String FREE_USER_TYPE = "F";
    static final String FREE_EDITION = "Free";
    static final String UNREGISTERED = "Unregistered";

    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());
    private static final Wield INSTANCE = new Wield();

    private Wield() { }

    public static Wield getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns a fresh copy of the module's limits, so a caller that changes the copy changes
     * nothing here. Every module gets the free limits; "concurrentcalls" is not limited.
     */
    public Properties getModuleProperties(String moduleName)
    {
        Properties props = new Properties();
        props.setProperty("ipphonecount", String.valueOf(FREE_PHONE_COUNT));
        return props;
    }

    public String getUserType()
    {
        return FREE_USER_TYPE;
    }

    public String getLicenseTypeString()
    {
        return FREE_EDITION;
    }

    /** No evaluation period is held, so no days are left. */
    public long getEvaluationDays()
    {
        return 0L;
    }

    /** True: the server runs without any licence file. */
    public boolean isBare()
    {
        return true;
    }

    public String getUserName()
    {
        return UNREGISTERED;
    }

    public String getCompanyName()
    {
        return UNREGISTERED;
    }

    /**
     * Re-reads the module's licence state after a licence upload. Since no licence is ever
     * accepted, the module stays on the free edition; this records that in the log.
     */
    public void validateInvoke(String moduleName)
    {
        LOGGER.log(Level.INFO, "Licence for module {0}: {1} edition, user type {2}, {3} IP phones",
                new Object[] { moduleName, FREE_EDITION, FREE_USER_TYPE, FREE_PHONE_COUNT });
    }
}
