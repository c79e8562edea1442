/*
 * Stand-in for the vendor framework's licence command helper. getUserList names the users a
 * licence file may be applied for. No licence format is read: the only user this build knows is
 * the unregistered user of the free edition, which Validation.doValidation then refuses.
 */
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

public class CMDClass
{
    public CMDClass() { }

    /**
     * Returns the users for the licence file licenceFile: the one unregistered user. Throws
     * FileNotFoundException when the file is not a readable file.
     */
    public Vector<String> getUserList(String licenceFile) throws FileNotFoundException
    {
        File file = new File(licenceFile);
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("Licence file not readable: " + licenceFile);
        }
        Vector<String> users = new Vector<String>();
        users.add(Wield.getInstance().getUserName());
        return users;
    }
}
