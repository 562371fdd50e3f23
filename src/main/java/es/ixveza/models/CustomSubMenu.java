/*
 * Wraps an Android SubMenu added to a parent menu under the given group and id. Callers can add
 * titled items, with or without an icon, and show or hide the whole submenu through its header
 * item.
 */
package es.ixveza.models;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class CustomSubMenu{

    Menu parentMenu;
    int customId;
    SubMenu sm;

    public CustomSubMenu(Menu parentMenu, int groupId, int subMenuId, String title){
        this.parentMenu = parentMenu;
        this.customId = subMenuId;

        this.sm = parentMenu.addSubMenu(groupId, subMenuId, 0, title);
    }

    public MenuItem addItem(String title){

        MenuItem mi = null;
        // If addSubMenu gave no submenu, both addItem methods return null instead of adding.
        if(sm != null){
            mi = sm.add(title);

        }
        return mi;
    }
    public MenuItem addItem(String title, int iconResource){

        MenuItem m = addItem(title);
        if(m != null){
            m.setIcon(iconResource);
        }
        return m;
    }

    public void setVisible(boolean visible){
        sm.getItem().setVisible(visible);
    }


}
