/*
 * Stand-in for the vendor framework's authentication helper: maps the user the servlet container
 * logged in (its principal's name) to that user's AaaLogin row (LOGIN_ID, NAME) and account
 * (AaaAccount ACCOUNT_ID, LOGIN_ID). The callers ask without a request, so the web layer binds
 * each request to its thread: AuthUtil.setCurrentRequest(request) before handling it and
 * AuthUtil.setCurrentRequest(null) in a finally block afterwards.
 */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class AuthUtil
{
    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<String>();

    private AuthUtil() { }

    /**
     * Binds the login name of the request's user (getUserPrincipal(), else getRemoteUser()) to the
     * calling thread. A null request, or a request without a logged-in user, clears the binding.
     */
    public static void setCurrentRequest(HttpServletRequest request)
    {
        String name = null;
        if (request != null) {
            Principal principal = request.getUserPrincipal();
            name = principal != null ? principal.getName() : request.getRemoteUser();
        }
        if (name == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(name);
        }
    }

    /**
     * Returns the credential of the user bound to this thread, read from AaaLogin (NAME equal to
     * the login name, case-sensitive) and AaaAccount (the lowest ACCOUNT_ID of that LOGIN_ID).
     * Throws when no user is bound or the user has no login or account row.
     */
    public static Credential getUserCredential() throws Exception
    {
        String name = CURRENT_USER.get();
        if (name == null) {
            throw new Exception("No logged-in user is bound to this thread");
        }
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

        Criteria byName = new Criteria(new Column("AaaLogin", "NAME"), name, QueryConstants.EQUAL, true);
        DataObject loginDO = persistence.get("AaaLogin", byName);
        if (loginDO.isEmpty()) {
            throw new Exception("No AaaLogin row for user " + name);
        }
        Row loginRow = loginDO.getRow("AaaLogin");
        Long loginId = Long.valueOf(((Number) loginRow.get("LOGIN_ID")).longValue());
        String loginName = (String) loginRow.get("NAME");

        Criteria byLogin = new Criteria(new Column("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        DataObject accountDO = persistence.get("AaaAccount", byLogin);
        Long accountId = null;
        Iterator it = accountDO.getRows("AaaAccount");
        while (it != null && it.hasNext()) {
            long id = ((Number) ((Row) it.next()).get("ACCOUNT_ID")).longValue();
            if (accountId == null || id < accountId.longValue()) {
                accountId = Long.valueOf(id);
            }
        }
        if (accountId == null) {
            throw new Exception("No AaaAccount row for user " + name + " (LOGIN_ID " + loginId + ")");
        }
        return new Credential(loginName, accountId.longValue());
    }

    /** The logged-in user's login name and account id. */
    public static class Credential
    {
        private final String loginName;
        private final long accountId;

        Credential(String loginName, long accountId)
        {
            this.loginName = loginName;
            this.accountId = accountId;
        }

        public String getLoginName()
        {
            return loginName;
        }

        public long getAccountId()
        {
            return accountId;
        }

        public String toString()
        {
            return "Credential[" + loginName + ", account " + accountId + "]";
        }
    }
}
