/*
 * A dialog that edits the stored settings of one topic. The topic id travels in the arguments
 * bundle. onCreate uses it to load the Topic, and closes the dialog with a message if none is
 * found. onCreateView copies the topic's title, flags and five spinner choices into the form. On
 * OK, saveTopic reads the form back into a fresh Topic, writes it under the old id, refreshes the
 * shared item filter and calls back the caller before closing.
 */
package com.lorvivio.android.newsplus.news.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.util.AndroidUtils;

/**
 * Only onCreate assigns intentTopic, and saveTopic returns early while it is null, so a dialog
 * whose topic is missing never writes anything.
 */
public class TopicEditDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Zero or a negative id skips the lookup, which leaves intentTopic null.
     */
    private long mTopicId = 0;
    private Topic intentTopic;

    private EditText nameText;
    private CheckBox excludeCheck;

    private CheckBox hideCheck;
    private CheckBox imageFitCheck;
    private CheckBox javascriptCheck;

    private Spinner offlineSpinner;
    private Spinner displaySpinner;
    private Spinner loadLinkSpinner;
    private Spinner readingModeSpinner;
    private Spinner userAgentSpinner;


    protected ProgressDialog mBusy;
    final Handler mHandler = new Handler();

    /**
     * The constructor with parameters is the only place this is set. A dialog rebuilt through the
     * empty constructor has it null, and saveTopic then skips the callback.
     */
    private OnSaveListener mOnSaveListener;
    public interface OnSaveListener {
        void onSave();
    }

    /**
     * The framework calls this when it rebuilds the fragment, so the id is read back from the
     * arguments in onCreate.
     */
    public TopicEditDialog() {}

    public TopicEditDialog(long id, OnSaveListener listener) {
        this.mTopicId = id;
        this.mOnSaveListener = listener;
        // kept for the dialog the framework makes again after a rotation
        Bundle args = new Bundle();
        args.putLong("topicId", id);
        setArguments(args);
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity's state has been
     * saved. If anything throws, nothing is shown and the caller gets no signal.
     */
    public static void start(FragmentManager fm, long id, OnSaveListener listener) {
        try {
            DialogFragment dialog = new TopicEditDialog(id, listener);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(dialog, "fragment_sub_edit");
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context c = getActivity().getApplicationContext();
        // Arguments override the field, so a rebuilt dialog gets the same id as the one first
        // created.
        if (getArguments() != null) mTopicId = getArguments().getLong("topicId");

        if (mTopicId > 0)
            intentTopic = Topic.getTopicBy(c, "_id", String.valueOf(mTopicId), false);
        //noinspection ConstantConditions
        if (intentTopic == null) {
            // dismiss only queues the close, so onCreateView still runs. Its null check keeps the
            // views from being filled.
            AndroidUtils.showToast(getActivity(), getText(R.string.topic_not_found));
            dismiss();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.topic_edit, container);
        getDialog().setTitle(R.string.menu_preference);
        // When the topic is missing, the widget fields stay null, and saveTopic's own null check
        // keeps them from being read.
        if (intentTopic != null) {
            nameText = (EditText) v.findViewById(R.id.name);
            nameText.setText(intentTopic.title);

            excludeCheck = (CheckBox) v.findViewById(R.id.sync_excluded);
            excludeCheck.setChecked(intentTopic.syncExcluded);

            hideCheck = (CheckBox) v.findViewById(R.id.hide);
            hideCheck.setChecked(intentTopic.hidden);

            imageFitCheck = (CheckBox) v.findViewById(R.id.image_fit);
            imageFitCheck.setChecked(intentTopic.imageFit);

            javascriptCheck = (CheckBox) v.findViewById(R.id.javascript);
            javascriptCheck.setChecked(intentTopic.javascript);

            v.findViewById(R.id.cancel_button).setOnClickListener(this);
            v.findViewById(R.id.ok_button).setOnClickListener(this);

            offlineSpinner = (Spinner) v.findViewById(R.id.offline_spinner);
            ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_offline_reading_labels,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            offlineSpinner.setAdapter(adapter);

            // Each spinner has a leading entry for the stored value -1, so stored values are
            // shifted by one. For example, offlineContent -1 selects position 0, and
            // offlineContent 2 selects position 3. The other four spinners below use the same
            // mapping.
            int    index         = intentTopic.offlineContent == -1 ? 0 : intentTopic.offlineContent + 1;
            offlineSpinner.setSelection(index);

            displaySpinner = (Spinner) v.findViewById(R.id.display_spinner);
            adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_display_content_labels,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            displaySpinner.setAdapter(adapter);

            index = intentTopic.displayContent == -1 ? 0 : intentTopic.displayContent + 1;
            displaySpinner.setSelection(index);

            loadLinkSpinner = (Spinner) v.findViewById(R.id.load_link_spinner);
            adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_load_link_labels,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            loadLinkSpinner.setAdapter(adapter);

            index = intentTopic.linkFormat == -1 ? 0 : intentTopic.linkFormat + 1;
            loadLinkSpinner.setSelection(index);


            readingModeSpinner = (Spinner) v.findViewById(R.id.reading_mode_spinner);
            adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_reading_mode_labels,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            readingModeSpinner.setAdapter(adapter);

            index = intentTopic.autoReadability == -1 ? 0 : intentTopic.autoReadability + 1;
            readingModeSpinner.setSelection(index);


            userAgentSpinner = (Spinner) v.findViewById(R.id.user_agent_spinner);
            adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_user_agent_labels,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            userAgentSpinner.setAdapter(adapter);

            index = intentTopic.userAgent == -1 ? 0 : intentTopic.userAgent + 1;
            userAgentSpinner.setSelection(index);
        }
        return v;
    }//onCreateView



    /**
     * The whole save runs on the UI thread, so the progress dialog is shown and dismissed inside
     * the same call.
     */
    private void saveTopic() {
        if (getActivity() == null) return;
        if (intentTopic == null) return;

        Context c = getActivity().getApplicationContext();
        mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);

        try {
            // The cached copy keyed by uid is dropped first, so later reads load the edited values
            // instead of the old ones.
            ReaderVar.removeCachedTopic(intentTopic.uid);

            // The new Topic carries only the edited fields. Its id is passed separately to
            // editTopic, so the stored row keeps its identity.
            Topic newTopic = new Topic();
            newTopic.title = nameText.getText().toString();
            // This undoes the shift from onCreateView. Position 0 maps back to -1, and position 3
            // maps back to 2.
            newTopic.offlineContent = offlineSpinner.getSelectedItemPosition() == 0 ? -1 : offlineSpinner.getSelectedItemPosition() - 1;
            newTopic.displayContent = displaySpinner.getSelectedItemPosition() == 0 ? -1 : displaySpinner.getSelectedItemPosition() - 1;
            newTopic.linkFormat = loadLinkSpinner.getSelectedItemPosition() == 0 ? -1 : loadLinkSpinner.getSelectedItemPosition() - 1;
            newTopic.autoReadability = readingModeSpinner.getSelectedItemPosition() == 0 ? -1 : readingModeSpinner.getSelectedItemPosition() - 1;
            newTopic.userAgent = userAgentSpinner.getSelectedItemPosition() == 0 ? -1 : userAgentSpinner.getSelectedItemPosition() - 1;
            newTopic.syncExcluded = excludeCheck.isChecked();
            newTopic.hidden = hideCheck.isChecked();
            newTopic.imageFit = imageFitCheck.isChecked();
            newTopic.javascript = javascriptCheck.isChecked();

            Topic.editTopic(c, intentTopic.id, newTopic);

            // an item filter on this topic takes the saved values
            if (intentTopic.equals(NewsHelper.itemFilter.topic))
                NewsHelper.itemFilter.topic = Topic.getTopicById(c, intentTopic.id, false);

        } catch (Exception e) {
            // Any failure becomes a toast. The code below still runs, so the listener is called
            // and the dialog closes even when nothing was written.
            AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
        }

        if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
        // The listener lets the list that opened the dialog reload, whether or not the edit
        // succeeded.
        if (mOnSaveListener != null){
            mOnSaveListener.onSave();
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            // saveTopic returns early when there is no activity or topic. This dismiss still
            // closes the dialog in those cases.
            case R.id.ok_button:
                saveTopic();
                dismiss();
                break;
        }
    }
}
