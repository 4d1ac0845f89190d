/*
 * Shows a small dialog where the reader picks a font from a spinner, steps the font size down or
 * up, and chooses left, right or justified alignment. The static start method builds the dialog
 * with the caller's current font type, size and alignment plus a listener, then adds it through a
 * fragment transaction. The dialog keeps these three values in fields, and each click or spinner
 * pick updates one of them before passing all three to the listener. The listener and the values
 * live only in the instance, not in saved state.
 */
package com.lorvivio.android.reader.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lorvivio.android.reader.R;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.util.AndroidUtils;

public class FontsDialog extends DialogFragment implements View.OnClickListener {

    private ImageView mFontDownButton;

    private ImageView mFontUpButton;

    private Spinner mFontsSpinner;

    private ImageView mTextLeftButton;

    private ImageView mTextRightButton;

    private ImageView mTextJustifyButton;

    /**
     * Position in the font_labels spinner array; the same number is shown through setSelection and
     * reported back as the font type.
     */
    private int mCurrentFontType;

    /**
     * Changes by one for each tap on the size buttons, so 16 becomes 17 after one tap on the up
     * button.
     */
    private int mCurrentFontSize;

    /**
     * Compared against the ReaderConst alignment constants; a value matching none of them leaves
     * all three alignment buttons unselected.
     */
    private int mCurrentTextAlign;

    /**
     * Null when the system re-creates the dialog through the empty constructor, which is why every
     * callback checks it before use.
     */
    private OnChangedListener mOnChangedListener;

    //
    // actions
    //

    public static void start(FragmentManager fm, int currentFontType, int currentFontSize, int currentTextAlign,
            OnChangedListener onChangedListener) {
        // Any exception from creating or committing the dialog is swallowed, so the caller sees no
        // error and simply gets no dialog.
        try {
            FontsDialog f = new FontsDialog(currentFontType, currentFontSize, currentTextAlign, onChangedListener);
            // Passing 0 as the theme lets DialogFragment pick its default theme for the no-title
            // style.
            f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(f, "fragment_reading");
            // Allowing state loss lets the commit go through even after the activity has saved its
            // state, where a plain commit would throw IllegalStateException.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            // ignore exception
        }
    }

    //
    // lifecycle
    //

    public FontsDialog() {
    }

    /**
     * Through the empty constructor the listener stays null and all three values stay 0, so
     * onCreate closes such a dialog.
     */
    public FontsDialog(int currentFontType, int currentFontSize, int currentTextAlign,
            OnChangedListener onChangedListener) {
        super();
        mOnChangedListener = onChangedListener;
        mCurrentFontType = currentFontType;
        mCurrentFontSize = currentFontSize;
        mCurrentTextAlign = currentTextAlign;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system (rotation, process restore), the dialog has lost the caller's
        // listener and values, so it closes; the article's menu opens it anew.
        if (mOnChangedListener == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fonts, container);

        mFontDownButton = (ImageView) v.findViewById(R.id.font_size_down);
        mFontUpButton = (ImageView) v.findViewById(R.id.font_size_up);
        mTextLeftButton = (ImageView) v.findViewById(R.id.text_align_left);
        mTextRightButton = (ImageView) v.findViewById(R.id.text_align_right);
        mTextJustifyButton = (ImageView) v.findViewById(R.id.text_align_justify);
        mFontsSpinner = (Spinner) v.findViewById(R.id.fonts_spinner);

        mFontDownButton.setOnClickListener(this);
        mFontUpButton.setOnClickListener(this);

        mTextLeftButton.setOnClickListener(this);
        mTextRightButton.setOnClickListener(this);
        mTextJustifyButton.setOnClickListener(this);

        // Must run after the alignment buttons are looked up above, since setTextAlign
        // dereferences all three of them.
        setTextAlign();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // fonts spinner
        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.font_labels,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFontsSpinner.setAdapter(adapter);
        // The font type doubles as the array index, so type 0 selects the first label.
        mFontsSpinner.setSelection(mCurrentFontType);
        mFontsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen position becomes the new font type, and the listener receives it
                // together with the unchanged size and alignment.
                mCurrentFontType = position;
                if (mOnChangedListener != null) {
                    mOnChangedListener.onChanged(mCurrentFontType, mCurrentFontSize, mCurrentTextAlign);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    //
    // interaction
    //

    // text align: 1 = left, 2 = right, 3 = justify
    private void setTextAlign() {
        // Marks each button selected only when its constant equals the current alignment, so at
        // most one is marked as long as the three constants differ.
        mTextLeftButton.setSelected(mCurrentTextAlign == ReaderConst.TEXT_ALIGN_LEFT);
        mTextRightButton.setSelected(mCurrentTextAlign == ReaderConst.TEXT_ALIGN_RIGHT);
        mTextJustifyButton.setSelected(mCurrentTextAlign == ReaderConst.TEXT_ALIGN_JUSTIFY);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.font_size_down) {
            // Worked example: with size 16, a tap on down gives 15, a toast shows "15", and the
            // listener gets the current type, 15 and the current alignment.
            mCurrentFontSize--;
            AndroidUtils.showToast(getActivity(), String.valueOf(mCurrentFontSize));
            if (mOnChangedListener != null)
                mOnChangedListener.onChanged(mCurrentFontType, mCurrentFontSize, mCurrentTextAlign);

        } else if (id == R.id.font_size_up) {
            mCurrentFontSize++;
            AndroidUtils.showToast(getActivity(), String.valueOf(mCurrentFontSize));
            if (mOnChangedListener != null)
                mOnChangedListener.onChanged(mCurrentFontType, mCurrentFontSize, mCurrentTextAlign);

        } else if (id == R.id.text_align_left) {
            // Each alignment click stores the constant, refreshes the selected state of the three
            // buttons, and then notifies, so the dialog and the caller agree on the new value.
            mCurrentTextAlign = ReaderConst.TEXT_ALIGN_LEFT;
            setTextAlign();
            if (mOnChangedListener != null)
                mOnChangedListener.onChanged(mCurrentFontType, mCurrentFontSize, mCurrentTextAlign);

        } else if (id == R.id.text_align_right) {
            mCurrentTextAlign = ReaderConst.TEXT_ALIGN_RIGHT;
            setTextAlign();
            if (mOnChangedListener != null)
                mOnChangedListener.onChanged(mCurrentFontType, mCurrentFontSize, mCurrentTextAlign);

        } else if (id == R.id.text_align_justify) {
            mCurrentTextAlign = ReaderConst.TEXT_ALIGN_JUSTIFY;
            setTextAlign();
            if (mOnChangedListener != null)
                mOnChangedListener.onChanged(mCurrentFontType, mCurrentFontSize, mCurrentTextAlign);

        } 
    }

    /**
     * Implemented by the caller of start; receives the font type, size and alignment together
     * after each change made in this dialog.
     */
    public interface OnChangedListener {

        void onChanged(int fontType, int fontSize, int textAlign);
    }
}
