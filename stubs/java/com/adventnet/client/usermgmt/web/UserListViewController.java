/*
 * Part of the stand-in for the vendor web framework's user management: the view that lists the
 * users (AaaLogin rows) for the delete form of DeleteUserAction. Its model is a list of maps with
 * USER_ID and NAME, ordered by name.
 */
package com.adventnet.client.usermgmt.web;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserListViewController extends DefaultViewController
{
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        ReadOnlyPersistence per = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
        query.addSelectColumn(new Column("AaaLogin", "*"));
        query.addSortColumn(new SortColumn(new Column("AaaLogin", "NAME"), true));
        List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
        for (Iterator it = per.get(query).getRows("AaaLogin"); it.hasNext();) {
            Row r = (Row) it.next();
            Map<String, Object> u = new HashMap<String, Object>();
            u.put("USER_ID", r.get("USER_ID"));
            u.put("NAME", r.get("NAME"));
            users.add(u);
        }
        viewCtx.setViewModel(users);
    }
}
