/*
 * Shows the stored pages in a list and lets the user add, remove and rename them. onCreate loads
 * the pages from SoldaRiaData, passes them to weighPages and hands them to ManagePagesAdapter,
 * which holds the selection. The adapter reports selection changes back through the ParentHandler
 * methods at the end, which enable or disable the remove and rename buttons. Adding goes through a
 * custom dialog with a name field and a page type spinner. Removing needs a confirmation dialog.
 * Renaming asks for the new name in an alert dialog. Each of these three actions ends in a call to
 * the adapter or the database.
 */
package org.soldaria.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.soldaria.Constants;
import org.soldaria.ManagePagesAdapter;
import org.soldaria.Page;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.telldus.IdentifiableElement;

public class ManagePagesActivityPreHC extends FragmentActivity implements ManagePagesAdapter.ParentHandler {
    private ListView mListView;
    private SoldaRiaData mDb;
    private ManagePagesAdapter mAdapter;
    /**
     * Kept as fields, like mRenamePage below, because the adapter toggles them through the
     * ParentHandler callbacks after onCreate has returned.
     */
    private Button mRemovePages;
    private Button mRenamePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_pages);
        // Built once per activity and reused by every add dialog; final so the anonymous listeners
        // can capture it.
        final ArrayList<IdentifiableElement> pageTypes = new ArrayList<IdentifiableElement>();
        for (Map.Entry<Integer, Integer> kvp : Constants.PAGE_TYPES.entrySet()) {
            // Each PAGE_TYPES key is the type id, and its value is a string resource id resolved
            // here to the label the spinner shows.
            pageTypes.add(new IdentifiableElement(kvp.getKey(), getString(kvp.getValue())));
        }

        mListView = (ListView) findViewById(R.id.list);
        mDb = new SoldaRiaData(this);
        List<Page> pages = mDb.getPages();
        // The list passed to weighPages is the same instance given to the adapter next, so the
        // adapter starts from whatever weighPages leaves in it.
        mDb.weighPages(pages);
        mAdapter = new ManagePagesAdapter(this, pages, this, mDb);
        mListView.setAdapter(mAdapter);
        Button addPage = (Button) findViewById(R.id.btnAddPage);
        mRemovePages = (Button) findViewById(R.id.btnRemovePages);
        mRenamePage = (Button) findViewById(R.id.btnRenamePage);

        mRemovePages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(ManagePagesActivityPreHC.this);
                // The confirm_remove string is formatted with the selected_pages string as its
                // argument.
                b.setTitle(getString(R.string.confirm_remove, getString(R.string.selected_pages)));
                b.setMessage(R.string.remove_pages_description);
                b.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter decides which pages are checked and removes them; this
                        // handler only confirms.
                        mAdapter.removeChecked();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
                }).create().show();
            }
        });

        addPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain Dialog is used because the layout carries its own Add and Cancel
                // buttons, so each of their handlers has to dismiss the dialog itself.
                final Dialog d = new Dialog(ManagePagesActivityPreHC.this);
                d.setTitle(R.string.add_page);
                d.setContentView(R.layout.manage_pages_add);
                final EditText editName = (EditText) d.findViewById(R.id.editName);
                final Spinner spinnerPageType = (Spinner) d.findViewById(R.id.spinnerPageType);
                ArrayAdapter<IdentifiableElement> adapter =
                        new ArrayAdapter<IdentifiableElement>(ManagePagesActivityPreHC.this,
                                android.R.layout.simple_spinner_item, pageTypes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The spinner shows pageTypes, so getSelectedItem later returns an
                // IdentifiableElement whose id is a PAGE_TYPES key.
                spinnerPageType.setAdapter(adapter);
                Button btnAdd = (Button) d.findViewById(R.id.btnAdd);
                Button btnCancel = (Button) d.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });

                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is passed as typed, including empty text, together with the
                        // selected type id.
                        Page page = mDb.createPage(editName.getText().toString(),
                                ((IdentifiableElement)spinnerPageType.getSelectedItem()).getId());
                        // A null page means nothing was created, so the dialog closes without
                        // touching the adapter.
                        if (page == null) {
                            d.dismiss();
                            return;
                        }
                        mAdapter.add(page);
                        mAdapter.notifyDataSetChanged();
                        // The adapter's full current contents, now ending with the new page, are
                        // copied into a fresh list and weighed the same way as at load.
                        ArrayList<Page> pages = new ArrayList<Page>();
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            pages.add(mAdapter.getItem(i));
                        }
                        mDb.weighPages(pages);
                        d.dismiss();
                    }
                });
                d.show();
            }
        });

        mRenamePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input field is built in code and becomes the whole body of the alert dialog.
                final EditText input = new EditText(ManagePagesActivityPreHC.this);
                input.setHint(getString(R.string.new_name));
                // The checked page is read when the button is clicked and passed, with the typed
                // text, to renameChecked once Ok is pressed.
                final Page page = mAdapter.getChecked();
                new AlertDialog.Builder(ManagePagesActivityPreHC.this)
                        .setTitle(R.string.change_name_page)
                        .setView(input)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAdapter.renameChecked(page, input.getText().toString());
                                dialog.dismiss();
                            }

                        }).setNegativeButton("Cancel", null).show();
            }
        });
    }

    /**
     * Called by the adapter when the set of checked pages changes.
     */
    @Override
    public void setRemoveButtonEnabled(boolean isEnabled) {
        mRemovePages.setEnabled(isEnabled);
    }

    @Override
    public void setRenameButtonEnabled(boolean isEnabled) {
        mRenamePage.setEnabled(isEnabled);
    }
}
