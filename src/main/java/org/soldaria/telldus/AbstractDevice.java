/*
 * Base class for devices and scenarios shown in a list or widget. Subclasses supply the supported
 * methods, the online and on states, and the click listeners; this class picks a list-item or
 * app-widget layout from those methods and wires up the views. getItemLayoutId drives both setView
 * and setLongClickListener, so both switch on the same layout id and look up the same buttons, and
 * the layout passed to them must have been inflated from that id. setView sets the name, attaches
 * a method listener and a context menu to each button, and then hands off long-click wiring when a
 * listener is given. getSupportedWidgets builds the method choices offered for a home-screen
 * widget.
 */
package org.soldaria.telldus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.soldaria.ContextMenuHandler;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.Typefaces;
import org.soldaria.activities.ProgressViewer;

public abstract class AbstractDevice implements MatrixEntity {

    /**
     * Returns the time this instance was created, not the time of any later query.
     */
    @Override
	public long getQueryTime() {
		return queryTime;
	}

    private String className = getClass().getName();

    /**
     * Set once at construction from the wall clock, in milliseconds since the epoch; nothing in
     * this class updates it.
     */
    private long queryTime = System.currentTimeMillis();

    /**
     * The Methods helpers test this value to choose list and widget layouts and to build the
     * widget choices; callers here unbox it to an int.
     */
    public abstract Integer getMethods();

    public abstract boolean isOnline();

    public abstract boolean isTurnedOn();
    
    /**
     * Same as the five-argument overload with no long-click listener, so long-click wiring is
     * skipped.
     */
    @Override
    public void setView(Activity activity, SharedPreferences sharedPreferences, ProgressViewer progressViewer, View layout) {
    	setView(activity, sharedPreferences, progressViewer, layout, null);
    }
        
    @Override
    public void setView(Activity activity, SharedPreferences sharedPreferences, ProgressViewer progressViewer, View layout, View.OnLongClickListener onLongClickListener) {
        // Every layout shares the name label, so it is set before the branch; the in-app typeface
        // is applied before the text.
        TextView textView = (TextView) layout.findViewById(R.id.entityName);
        Typefaces.setInAppTypeface(activity, textView);
        textView.setText(getName());
        // The layout id is recomputed from preferences, so it must match the id the layout was
        // inflated with. An id no case handles, such as 0 for a device with none of on/off,
        // up/down or bell, leaves only the name set.
        switch (getItemLayoutId(sharedPreferences)) {
        case R.layout.item_device_onoff:
            ImageButton btnOn = (ImageButton) layout.findViewById(R.id.btnOn);
            ImageButton btnOff = (ImageButton) layout.findViewById(R.id.btnOff);
            // Buttons are wired only when all of them are found, so a layout missing any one of
            // them gets no listeners at all.
            if (btnOn != null && btnOff != null) {
                btnOn.setOnClickListener(getMethodClickListener(activity, Methods.TELLSTICK_TURNON, progressViewer));
                btnOff.setOnClickListener(getMethodClickListener(activity, Methods.TELLSTICK_TURNOFF, progressViewer));
                // Each button gets its own ContextMenuHandler bound to this entity.
                btnOn.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
                btnOff.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
            }
            break;
            
        case R.layout.item_device_onoff_toggle:
            ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.toggleButton);
            if (toggleButton != null) {
                // The toggle shows the current on state and can be pressed only while the device
                // is online; its click listener is given the toggle itself.
                toggleButton.setChecked(isTurnedOn());
                toggleButton.setEnabled(isOnline());
                
                toggleButton.setOnClickListener(getToggleButtonClickListener(activity, progressViewer, toggleButton));
                toggleButton.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
            }
            break;
            
        case R.layout.item_device_updown:
            ImageButton btnUp = (ImageButton) layout.findViewById(R.id.btnUp);
            ImageButton btnDown = (ImageButton) layout.findViewById(R.id.btnDown);
            ImageButton btnStop = (ImageButton) layout.findViewById(R.id.btnStop);
            if (btnUp != null && btnDown != null && btnStop != null) {
                btnUp.setOnClickListener(getMethodClickListener(activity, Methods.TELLSTICK_UP, progressViewer));
                btnDown.setOnClickListener(getMethodClickListener(activity, Methods.TELLSTICK_DOWN, progressViewer));
                btnStop.setOnClickListener(getMethodClickListener(activity, Methods.TELLSTICK_STOP, progressViewer));
                btnUp.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
                btnDown.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
                btnStop.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
            }
            break;
            
        case R.layout.item_device_bell:
            ImageButton btnBell = (ImageButton) layout.findViewById(R.id.btnBell);
            if (btnBell != null) {
                btnBell.setOnClickListener(getMethodClickListener(activity, Methods.TELLSTICK_BELL, progressViewer));
                btnBell.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
            }
            break;
            
        // This case is reached only if a subclass overrides getItemLayoutId, since the version in
        // this class never returns item_scenario.
        case R.layout.item_scenario:
            Button btnActivate = (Button) layout.findViewById(R.id.btnActivate);
            if (btnActivate != null) {
                // Passes 0 as the method instead of a Methods constant.
                btnActivate.setOnClickListener(getMethodClickListener(activity, 0, progressViewer));
                btnActivate.setOnCreateContextMenuListener(new ContextMenuHandler(activity, this));
            }
            break;
        }
        // A null listener skips long-click wiring and leaves any long-click listener set earlier
        // in place.
        if (onLongClickListener != null) {
            setLongClickListener(sharedPreferences, onLongClickListener, layout);
        }
    }

    /**
     * Each subclass supplies the action for one method constant; setView calls this once per
     * button.
     */
    abstract View.OnClickListener getMethodClickListener(Activity activity, int methodSelected, ProgressViewer progressViewer);
    
    /**
     * Unlike the method listeners, this one receives the toggle so it can read the toggle's
     * checked state when clicked.
     */
    abstract View.OnClickListener getToggleButtonClickListener(Activity activity, ProgressViewer progressViewer, ToggleButton toggleButton);
        
    /**
     * Sorts by name, with null entities and then null names placed last. Two nulls compare equal.
     * Otherwise String.compareTo decides, which is case-sensitive, so "Lamp" sorts before "lamp".
     */
    public static Comparator<MatrixEntity> COMPARATOR = new Comparator<MatrixEntity>() {
        
        @Override
        public int compare(MatrixEntity lhs, MatrixEntity rhs) {
            if (rhs != null) {
                if (lhs == null) {
                    return 1;
                } else {
                    if (rhs.getName() != null) {
                        return (lhs.getName() == null) ? 1 : lhs.getName().compareTo(rhs.getName());
                    } else {
                        return (lhs.getName() == null) ? 0 : -1;
                    }
                }
            } else {
                return (lhs == null) ? 0 : -1;
            }
        }
    };
    
    @Override
    public void setLongClickListener(SharedPreferences sharedPreferences, View.OnLongClickListener l, View layout) {
        // The root view gets the listener first. The button lookups below are not null-checked, so
        // the layout must contain every button for the current item layout id.
        layout.setOnLongClickListener(l);

        switch (getItemLayoutId(sharedPreferences)) {
        case R.layout.item_device_onoff:
            ImageButton btnOn = (ImageButton) layout.findViewById(R.id.btnOn);
            ImageButton btnOff = (ImageButton) layout.findViewById(R.id.btnOff);

            btnOn.setOnLongClickListener(l);
            btnOff.setOnLongClickListener(l);
            break;

        case R.layout.item_device_onoff_toggle:
            ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.toggleButton);
            toggleButton.setOnLongClickListener(l);
            break;
        case R.layout.item_device_updown:
            ImageButton btnUp = (ImageButton) layout.findViewById(R.id.btnUp);
            ImageButton btnDown = (ImageButton) layout.findViewById(R.id.btnDown);
            ImageButton btnStop = (ImageButton) layout.findViewById(R.id.btnStop);

            btnUp.setOnLongClickListener(l);
            btnDown.setOnLongClickListener(l);
            btnStop.setOnLongClickListener(l);
            break;

        case R.layout.item_device_bell:
            ImageButton btnBell = (ImageButton) layout.findViewById(R.id.btnBell);
            btnBell.setOnLongClickListener(l);
            break;

        case R.layout.item_scenario:
            Button btnActivate = (Button) layout.findViewById(R.id.btnActivate);
            btnActivate.setOnLongClickListener(l);
            break;
        }
    }
    
    @Override
    public void removeLongClickListener(SharedPreferences sharedPreferences, View layout) {
        // Passing null replaces the long-click listener on the root and on every button of the
        // current layout.
        setLongClickListener(sharedPreferences, null, layout);
    }

    /**
     * methodFilter -1 means the device's own methods are used. Checks run in priority order:
     * on/off, dimmer, up/down/stop, then bell. A device supporting both on/off and dim therefore
     * gets the on/off widget. Returns 0 when nothing matches.
     */
    public int getWidgetLayoutId(int methodFilter, boolean transparent) {
        int methods = (methodFilter == -1) ? getMethods() : methodFilter;
        int layoutResId = 0;
        if (Methods.isTurnOnOffable(methods)) {
            // The transparent flag picks the _t variant of each widget layout.
            layoutResId = transparent ? R.layout.appwidget_device_onoff_t : R.layout.appwidget_device_onoff;
        } else if (Methods.isDimmable(methods)) {
            layoutResId = transparent ? R.layout.appwidget_device_dimmer_t : R.layout.appwidget_device_dimmer;
        } else if (Methods.isUpDownable(methods)) {
            layoutResId = transparent ? R.layout.appwidget_device_updownstop_t : R.layout.appwidget_device_updownstop;
        } else if (Methods.isBellable(methods)) {
            layoutResId = transparent ? R.layout.appwidget_device_bell_t : R.layout.appwidget_device_bell;
        }
        return layoutResId;
    }

    @Override
    public int getItemLayoutId(SharedPreferences sharedPreferences) {
        // Unlike getWidgetLayoutId, there is no dimmer branch, so a device that can only dim gets
        // 0.
        int methods = getMethods();

        int layoutResId = 0;
        // The preference defaults to true, so the toggle layout is used unless the user has turned
        // it off.
        if (Methods.isTurnOnOffable(methods) && sharedPreferences.getBoolean("toggle_button_as_onoff", true)) {
            layoutResId = R.layout.item_device_onoff_toggle;
        } else if (Methods.isTurnOnOffable(methods) && ! sharedPreferences.getBoolean("toggle_button_as_onoff", true)) {
            layoutResId = R.layout.item_device_onoff;
        } else if (Methods.isUpDownable(methods)) {
            layoutResId = R.layout.item_device_updown;
        } else if (Methods.isBellable(methods)) {
            layoutResId = R.layout.item_device_bell;
        }
        return layoutResId;
    }

    /**
     * Keeps only the dim and bell methods from the supported methods and adds combined
     * on/off (3) and up/down/stop (896) entries where the device supports them.
     */
    public List<IdentifiableElement> getSupportedWidgets(Context context) {
        // The list must be mutable, since entries are removed through the iterator and appended
        // below.
        List<IdentifiableElement> elements = Methods.getSupportedMethods(getMethods(), context);
        boolean addOnOff = false;
        boolean addUpDown = false;
        // Removing through the iterator, not the list, avoids a ConcurrentModificationException
        // while looping.
        for (Iterator<IdentifiableElement> iterator = elements.iterator(); iterator.hasNext();) {
            IdentifiableElement element =  iterator.next();
            int id = element.getId();
            
            // Checked before filtering, so on and up still trigger the combined entries
            // even though they are removed below.
            switch (id) {
            case Methods.TELLSTICK_TURNON:
                addOnOff = true;
                break;
            case Methods.TELLSTICK_UP:
                addUpDown = true;
                break;
            }
            
            switch (id) {
            case Methods.TELLSTICK_DIM:
            case Methods.TELLSTICK_BELL:
                break;
            default:
                iterator.remove();
            }
        }
        // Combined entries are appended after the kept dim and bell entries. For example, a device
        // with on, off and dim yields dim followed by on/off.
        if (addOnOff) {
            elements.add(new IdentifiableElement(3, context.getString(R.string.method_onoff)));
        }
        if (addUpDown) {
            elements.add(new IdentifiableElement(896, context.getString(R.string.method_updown)));
        }
        return elements;
    }
}
