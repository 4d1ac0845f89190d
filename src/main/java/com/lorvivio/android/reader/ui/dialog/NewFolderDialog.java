package com.lorvivio.android.reader.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

/**
 * Asks for the name of a new folder or label and hands it to the listener on OK.
 */
public class NewFolderDialog extends AlertDialog {

    public interface ReadyListener {

        void ready(String label);
    }

    private final EditText mNameText;

    public NewFolderDialog(FragmentActivity activity, String title, final ReadyListener readyListener) {
        super(activity);
        setTitle(title);

        mNameText = new EditText(activity);
        mNameText.setId(android.R.id.edit);
        mNameText.setSingleLine(true);
        setView(mNameText);

        setButton(BUTTON_POSITIVE, activity.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                readyListener.ready(mNameText.getText().toString());
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
