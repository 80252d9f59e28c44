/*
 * Dialog with a seek bar that dims one device, or every device of a group, to the same level
 * through the Telldus Live service. The seek bar starts at the stored dim value converted by
 * Methods to the bar's scale, and the label follows the bar as it moves. A dim request goes out
 * for each device when the user releases the bar. Done sends one again only if no release has
 * happened yet, so opening the dialog and pressing Done still sends the starting level. setup must
 * be called after construction to build the views.
 */
package org.soldaria.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collection;
import java.util.Collections;

import org.soldaria.Caller;
import org.soldaria.R;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Methods;
import org.soldaria.tellduslive.TelldusLiveService2;

public class DimDialog extends Dialog {
    private final Activity mContext;
    private final String mName;
    /**
     * A collection of devices that all should be dimmed to the same value by using
     * this dialog.
     */
    private final Collection<Device> mDevices;
    private final int mInitialDimState;
    /**
     * Whether the done-button should send the selected dim-value to the server.
     * Cleared once the value has been sent because the user stopped dragging the seek bar.
     */
    private boolean mDimOnDone;

    public DimDialog(Activity context, Device device) {
        super(context);
        mContext = context;
        // A one-element set, so the loops below treat a single device and a group alike.
        mDevices = Collections.singleton(device);
        mName = device.getName();
        mInitialDimState = device.getDimValue();
        mDimOnDone = true;  // To begin with, _always_ do the call to server.
    }

    public DimDialog(Activity context, Group group) {
        super(context);
        mContext = context;
        mDevices = group.getDevices();
        mName = group.getName();
        mDimOnDone = true;
        // An empty group has no device to read a level from; an empty mDevices also makes both
        // send loops do nothing.
        if (group.getDevices().isEmpty()) {
        	//no devices in group - use default value
        	mInitialDimState = 0;
        } else {
        	// The first device's level stands for the whole group; the other devices may differ
        	// until the dialog sends a new value.
        	mInitialDimState = group.getDevices().get(0).getDimValue();
        }
    }

    public void setup() {
        setContentView(R.layout.dialog_dim);
        setTitle(mContext.getString(R.string.dim_title, mName));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        final TextView textLevel = (TextView) findViewById(R.id.textLevel);
        final String suffix = Methods.getMethodValueSuffix(Methods.TELLSTICK_DIM);
        final SeekBar seekBarDimmer = (SeekBar) findViewById(R.id.seekBarDimmer);

        // Label and bar start from the same converted value, so they agree before any drag.
        textLevel.setText(Methods.getRealMethodValue(Methods.TELLSTICK_DIM , mInitialDimState) + suffix);
        seekBarDimmer.setProgress(Methods.getRealMethodValue(Methods.TELLSTICK_DIM , mInitialDimState));
        seekBarDimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textLevel.setText(progress + suffix);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            	
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release every device gets the bar's position, converted back by Methods to
                // the value the service expects. The flag is then cleared so Done does not send
                // the same level again: drag, release, then Done gives one request per device, not
                // two.
                TelldusLiveService2 service = TelldusLiveService2.create(mContext);
                for (Device device : mDevices) {
                    service.dimDevice(device,
                    		Methods.convertValue(Methods.TELLSTICK_DIM, seekBarDimmer.getProgress()),
                    		Caller.makeCallerFromUserInApp(mContext));
                }
                mDimOnDone = false; 
            }
        });

        Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	TelldusLiveService2 service = TelldusLiveService2.create(mContext);
            	// Still true only if no drag was released; in that case the bar's current
            	// position, which is the starting level if it never moved, is sent here.
            	if (mDimOnDone) {
	                for (Device device : mDevices) {
	                    service.dimDevice(device,
	                    		Methods.convertValue(Methods.TELLSTICK_DIM, seekBarDimmer.getProgress()),
	                    		Caller.makeCallerFromUserInApp(mContext));
	                }
            	}
                dismiss();
            }
        });
    }
}
