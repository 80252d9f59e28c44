/*
 * Dialog that lets the user pick one command the device supports and, for dimming commands, a
 * level. setup must run after construction and before the getters, because it inflates the layout
 * and assigns the spinner and seek bar that getMethod and getMethodValue read. The spinner's
 * selection shows or hides the dim settings, and the seek bar keeps the level text current. Done
 * only dismisses, leaving the caller to read the choice through the getters.
 */
package org.soldaria.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.telldus.AbstractDevice;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.telldus.Methods;

public class CommandRequestDialog extends Dialog {
    private Activity mContext;
    private AbstractDevice mEntity;
    private Spinner spinnerAction;
    private SeekBar dimBar;

    public CommandRequestDialog(Activity context, MatrixEntity entity) {
        super(context);
        mContext = context;
        // Any entity that is not an AbstractDevice, null included, is rejected here, so mEntity is
        // never null afterwards.
        if (entity instanceof AbstractDevice){
        	mEntity = (AbstractDevice)entity;
        }else{
        	throw new IllegalArgumentException("Entity must be instance of AbstractDevice");
        }
    }

    public void setup() {
        setContentView(R.layout.dialog_commandrequest);
        setTitle(mEntity.getName());
        // Back presses and outside taps do not cancel, so the Done button is the shown way out.
        setCancelable(false);
        
        spinnerAction = (Spinner) findViewById(R.id.spinnerAction);
        
        // Only the methods this device reports, as filtered by Methods, fill the spinner; each
        // item's id is what getMethod returns.
        List<IdentifiableElement> methods = Methods.getSupportedMethods(mEntity.getMethods(), mContext);
        ArrayAdapter<IdentifiableElement> methodsAdapter = new ArrayAdapter<IdentifiableElement>(mContext, 
        		android.R.layout.simple_spinner_item, methods);
        methodsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    
        spinnerAction.setAdapter(methodsAdapter);
        
        final LinearLayout dimLayout = (LinearLayout) findViewById(R.id.dimSettings);
    	dimBar = (SeekBar) findViewById(R.id.seekBarDimmer);
    	final SeekBar seekBarDimmer = dimBar;
        
        spinnerAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				IdentifiableElement element = (IdentifiableElement) spinnerAction.getItemAtPosition(position);
				// The dim section is shown only while a dimmable method is selected.
				if (Methods.isDimmable(element.getId())) {
					dimLayout.setVisibility(View.VISIBLE);
				} else {
					dimLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        
        final TextView textLevel = (TextView) findViewById(R.id.textLevel);
        final String suffix = Methods.getMethodValueSuffix(Methods.TELLSTICK_DIM);
        
        seekBarDimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Shows the raw seek bar progress followed by the dim unit suffix.
					textLevel.setText(progress + suffix);	
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}        	
        });

        Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    
    /**
     * Needs setup to have run, since the spinner is assigned there.
     */
    public int getMethod() {
    	IdentifiableElement element = (IdentifiableElement)spinnerAction.getSelectedItem();
    	return element.getId();
    }
    
    /**
     * Returns the raw seek bar progress whatever method is selected, so it is meaningful only when
     * getMethod names a dimmable method.
     */
    public int getMethodValue() {
    	return dimBar.getProgress();
    }
    
    /**
     * Dismisses the same way the Done button does.
     */
    public void save(View v) {
		dismiss();    	
    }
}
