/*
 * Drawer content: supplies the view placed in a DrawerContainer, then receives that container once
 * the view is added.
 */
package org.tellevik.framework.ui.widget.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IDrawer {

    View onCreateView(Context context, LayoutInflater inflater, ViewGroup container);

    void applyContainer(DrawerContainer container);
}
