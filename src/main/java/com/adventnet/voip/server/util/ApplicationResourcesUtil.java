/*
 * Supplies the ResourceBundle for "resources/ApplicationResources" through a lazily created shared
 * instance. The request-based overload gets its locale from getLocale, which returns Locale.US for
 * every request or user ID. Those bundles are therefore always US ones. The no-argument overload
 * instead follows the LOCALE system property or the JVM default locale.
 */
package com.adventnet.voip.server.util;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ApplicationResourcesUtil {

    private static ApplicationResourcesUtil resourceUtil = null;
    
    public static ApplicationResourcesUtil getInstance() throws Exception{
        if(resourceUtil == null){
            resourceUtil = new ApplicationResourcesUtil();
        }
        return resourceUtil;
    }
    
    public ResourceBundle  getResourceBundle(HttpServletRequest request) throws Exception{
        ResourceBundle rb = ResourceBundle.getBundle("resources/ApplicationResources",getLocale(request));
        return rb;
    }
    
    public ResourceBundle getResourceBundle(Locale locale) throws Exception{
        ResourceBundle rb = ResourceBundle.getBundle("resources/ApplicationResources",locale);
        return rb;
    }
    
    public ResourceBundle getResourceBundle() throws Exception{
        Locale locale = null;
        ResourceBundle rb = null;
        String systemLang = null;
        // A LOCALE value is used as a bare language code; for example, "fr" gives new Locale("fr")
        // with no country.
        systemLang = System.getProperty("LOCALE");
        if(systemLang == null){
            locale = Locale.getDefault();
        }
        else{
            locale = new Locale(systemLang);
        }
        try{
            rb = ResourceBundle.getBundle("resources/ApplicationResources",locale );
        }catch(Exception e){
            rb = ResourceBundle.getBundle("resources/ApplicationResources",Locale.US );
        }
        return rb;
    }

    public Locale getLocale(Long user_id) throws Exception{
        Locale locale = Locale.US;
        return locale;
    }
    public Locale getLocale(HttpServletRequest request) throws Exception{
        Locale locale = Locale.US;
        return locale;
    }
}
