/*
 * Stand-in for the vendor framework's licence validator. This build holds no licence and accepts
 * none: every licence file handed to doValidation is refused, whatever its content, and
 * copyLicenseFile refuses to install a licence. No key format is read or decoded.
 */
package com.adventnet.tools.prevalent;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Validation
{
    private static final Logger LOGGER = Logger.getLogger(Validation.class.getName());
    private static final Validation INSTANCE = new Validation();

    private Validation() { }

    public static Validation getInstance()
    {
        return INSTANCE;
    }

    /**
     * Validates the licence file licenceFile for the user against the installed licence in
     * licenceDir. Always refuses: returns false.
     */
    public boolean doValidation(String licenceDir, String user, String licenceFile, boolean silent)
    {
        LOGGER.log(Level.WARNING, "Licence file {0} for user {1} refused: this build accepts no licence",
                new Object[] { licenceFile, user });
        return false;
    }

    /**
     * Installs a validated licence file into licenceDir. No licence ever validates, so this always
     * refuses with an exception and leaves licenceDir unchanged.
     */
    public void copyLicenseFile(String licenceDir, String licenceFile) throws Exception
    {
        throw new Exception("Licence file " + licenceFile + " not installed: this build accepts no licence");
    }
}
