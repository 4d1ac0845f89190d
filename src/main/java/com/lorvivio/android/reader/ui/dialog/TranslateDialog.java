/*
 * Lets the user pick a target translation language from a spinner, saves the choice in
 * `ReaderPrefs` and hands it to the caller's `ReadyListener`. `start` adds the dialog.
 * `onActivityCreated` fills the spinner from a label array and preselects the stored language by
 * matching it in a separate values array. OK maps the selected position back into that values
 * array. So the label and value arrays must line up index for index.
 */
package com.lorvivio.android.reader.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorvivio.android.reader.R;
import com.lorvivio.android.reader.ReaderPrefs;

public class TranslateDialog extends DialogFragment implements View.OnClickListener {
    private Spinner       mSpinner;
    /**
     * Set only by the one-argument constructor and kept nowhere else; `onCreate` relies on it
     * being null after a system re-creation.
     */
    private ReadyListener mReadyListener;

    /**
     * Any exception while committing is swallowed; `commitAllowingStateLoss` allows the add after
     * the activity state was saved.
     */
    public static void start(FragmentManager fm, ReadyListener readyListener) {
        try {
            DialogFragment d = new TranslateDialog(readyListener);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(d, "fragment_translate");
            ft.commitAllowingStateLoss();
        }
        catch (Exception e) {
        }
    }

    public TranslateDialog() {
    }

    public TranslateDialog(ReadyListener readyListener) {
        super();
        this.mReadyListener = readyListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system (rotation, process restore), the dialog has lost the caller's
        // listener, so it closes; the article's button opens it anew.
        if (mReadyListener == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        View layout = inflater.inflate(R.layout.dialog_translate, container);

        mSpinner = (Spinner) layout.findViewById(R.id.offline_spinner);

        layout.findViewById(R.id.ok).setOnClickListener(this);
        layout.findViewById(R.id.cancel).setOnClickListener(this);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().setTitle(R.string.menu_translate);

        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.translation_language_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        String[] values = getResources().getStringArray(R.array.translation_language_values);
        String translateTo = ReaderPrefs.getTranslationLanguage(getActivity());
        // `idx` is the position in the values array. A stored value that is third in the array
        // selects position 2. A value not found leaves the spinner on its default first item.
        int idx = 0;
        for (String v : values) {
            if (v.equals(translateTo)) {
                mSpinner.setSelection(idx);
                break;
            }
            idx++;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                // The spinner position indexes the values array, not the labels, so both arrays
                // need the same order and length.
                String translateTo = getResources().getStringArray(R.array.translation_language_values)[mSpinner.getSelectedItemPosition()];

                Context c = getActivity().getApplicationContext();

                ReaderPrefs.setTranslationLanguage(c, translateTo);
                // The listener gets the value string, after it has already been saved to
                // preferences.
                if (mReadyListener != null) mReadyListener.ready(translateTo);

                dismiss();
                break;
            }
            case R.id.cancel: {
                dismiss();
                break;
            }
        }
    }

    /**
     * `ready` receives an entry of the values array, not the label shown in the spinner.
     */
    public static interface ReadyListener {
        public void ready(String translateTo);
    }
}
