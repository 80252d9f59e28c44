/*
 * A LinearLayout column that builds its own context-menu info. It reads the item type from its
 * first child's id and its side from its own id. It then climbs its parents to the pager and asks
 * the pager's adapter which item and list position the column shows on the current page. The
 * answer is returned in MatrixAdaptableContextMenuInfo. The result is null when no pager is met
 * before the root layout, or when the adapter returns null.
 */
package org.soldaria.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.LinearLayout;

import org.soldaria.Pair;
import org.soldaria.R;
import org.soldaria.WorkspaceAdapter;

public class ColumnLayout extends LinearLayout {

    public ColumnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColumnLayout(Context context) {
        super(context);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The item type is taken from the id of the first child of the column
        int itemTypeId = getChildAt(0).getId();


        // Get the current position (Left or Right)
        int positionTypeId = this.getId();


        // Walk up the view hierarchy to find the enclosing pager
        View workspace = this;
        ViewPager pager = null;
        // The loop stops at the first ancestor with the pager id, at the root layout id, or at a
        // view with no parent; in the last two cases pager stays null.
        while (workspace.getParent() != null) {
            workspace = (View) workspace.getParent();
            if (workspace.getId() == R.id.pager) {
                pager = (ViewPager) workspace;
                break;
            } else if (workspace.getId() == R.id.rootLayout) {
                break;
            }
        }

        ContextMenu.ContextMenuInfo info = null;
        if (pager != null) {
            // Get item id
            WorkspaceAdapter adapter = (WorkspaceAdapter) pager.getAdapter();
            Pair<Integer, Integer> itemIdAndListPosition = adapter.getItemIdFromWorkspace(
                    pager.getCurrentItem(), this, itemTypeId, positionTypeId == R.id.leftColumn);
            // A null pair from the adapter means no item matched this column, so the menu gets no
            // info.
            info = itemIdAndListPosition == null
                    ? null
                    : new MatrixAdaptableContextMenuInfo(itemTypeId,
                            itemIdAndListPosition.first, itemIdAndListPosition.second);
        }
        return info;
    }

    /**
     * Holder for the menu handler; itemId and positionInList stay boxed as they come out of the
     * Pair.
     */
    public static class MatrixAdaptableContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int itemTypeId;
        public final Integer itemId;
        public final Integer positionInList;

        public MatrixAdaptableContextMenuInfo(int itemTypeId, Integer itemId,
                Integer positionInList) {
            this.itemTypeId = itemTypeId;
            this.itemId = itemId;
            this.positionInList = positionInList;
        }
    }

}
