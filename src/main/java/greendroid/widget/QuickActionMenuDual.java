/*
 * Builds a popup menu with two columns of action items: the left list comes from the superclass,
 * and the right list is kept here through addQuickAction2. populateQuickActions inflates one view
 * per item into the matching column and stores a weak reference to that view on the item. Headers,
 * checkboxes and choice groups get their own layouts and listeners, while plain items share one
 * click handler. That handler maps a clicked view back to a list position by searching the left
 * list and then the right list. onMeasureAndLayout measures the content and places the popup above
 * or below the anchor.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvivio.android.R;
import com.lorvivio.android.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A two-pane Quick Action menu.
 */
public class QuickActionMenuDual extends QuickActionWidget {

    private ViewGroup mQuickActionItemsLeft;
    private ViewGroup mQuickActionItemsRight;
    /**
     * Left-hand items as last passed to populateQuickActions; it stays null until the first
     * populate.
     */
    private List<ActionItem> mQuickActions;
    /**
     * Right-hand items; only this class adds to it, through addQuickAction2.
     */
    private List<ActionItem> mQuickActionsRight = new ArrayList<ActionItem>();
    private ScrollView mScrollView;

	public QuickActionMenuDual(Context anchor) {
		super(anchor);
		setContentView(R.layout.gd_quick_action_menu_dual);
		View v = getContentView();
		mQuickActionItemsLeft = (ViewGroup) v.findViewById(R.id.gdi_quick_action_items_left);
		mQuickActionItemsRight = (ViewGroup) v.findViewById(R.id.gdi_quick_action_items_right);
		mScrollView = (ScrollView) v.findViewById(R.id.gdi_scroll);
		
		// The menu is drawn without the pointer arrow toward the anchor.
		setShowArrow(false);
	}

	@Override
	public void setTheme(int theme) {
		super.setTheme(theme);
		// Theme 2 picks the dark background, and any other value picks the light one.
		super.setBackgroundDrawable(getContext().getResources().getDrawable(
				theme == 2 ? R.drawable.gd_quick_action_menu_background_dark : R.drawable.gd_quick_action_menu_background_light));
	}
	
	/**
	 * A null action is ignored; any other action is appended to the right list and marks the
	 * widget dirty.
	 */
	public void addQuickAction2(ActionItem action) {
        if (action != null) {
            mQuickActionsRight.add(action);
            mIsDirty = true;
        }		
	}
	
    /**
     * pos is an index into the right list only, so an index outside it throws
     * IndexOutOfBoundsException.
     */
    public ActionItem getQuickAction2(int pos) {
        return mQuickActionsRight.get(pos);
    }	

    @Override
    public void clearAllQuickActions() {
        super.clearAllQuickActions();
        // The right-hand list goes too, so actions added again are not shown twice.
        if (!mQuickActionsRight.isEmpty()) {
            mQuickActionsRight.clear();
            mIsDirty = true;
        }
    }
	
    @Override
    protected void populateQuickActions(List<ActionItem> quickActions) {
        // Kept so the click handler can turn a clicked view back into an index and id; the
        // right-hand list is searched after it.
        mQuickActions = quickActions;
        for (Iterator<ActionItem> iterator = quickActions.iterator(); iterator.hasNext();) {
            ActionItem action = iterator.next();
            View view = createView(action);
            mQuickActionItemsLeft.addView(view);
            // The click handler compares views against this reference to find which item was
            // clicked.
            action.mView = new WeakReference<View>(view);
        }
        // Right-hand items are built the same way after the left ones and go into the right
        // container.
        for (Iterator<ActionItem> iterator = mQuickActionsRight.iterator(); iterator.hasNext();) {
            ActionItem action = iterator.next();
            View view = createView(action);
            mQuickActionItemsRight.addView(view);
            action.mView = new WeakReference<View>(view);
        }        
    }
    
    /**
     * Picks a layout by the item's type. The left container is passed only for layout parameters;
     * attachToRoot is false, so the caller adds the view to the correct column.
     */
    private View createView(ActionItem action) {
    	View view;
    	LayoutInflater inflater = LayoutInflater.from(getContext());
        if (action instanceof ActionItemHeader) {
        	int resId = (getTheme() == 2) ? R.layout.gd_quick_action_menu_item_header_dark : R.layout.gd_quick_action_menu_item_header_light;
        	view = inflater.inflate(resId, mQuickActionItemsLeft, false);
        	// An empty or null title hides the header's text view instead of showing a blank line.
        	if (TextUtils.isEmpty(action.mTitle))
        		((TextView) view.findViewById(R.id.title)).setVisibility(View.GONE);
        	else
        		((TextView) view.findViewById(R.id.title)).setText(action.mTitle);
        } else if (action instanceof ActionItemCheckbox) {
        	view = inflater.inflate(R.layout.gd_quick_action_menu_item_checkbox, mQuickActionItemsLeft, false);
        	((CheckBox) view.findViewById(R.id.checkbox)).setText(action.mTitle);
        	((CheckBox) view.findViewById(R.id.checkbox)).setChecked(((ActionItemCheckbox) action).isChecked());
        	
        	// Toggling stores the new state on the item before calling its listener, so the item
        	// already matches the box when the listener runs.
        	final ActionItemCheckbox actionCheckbox = (ActionItemCheckbox) action;
        	final ActionItemCheckbox.OnCheckedListener checkedListener = actionCheckbox.getCheckedListener();

    		((CheckBox) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					actionCheckbox.setChecked(isChecked);
					checkedListener.onChecked(buttonView, isChecked);
				}});
        } else if (action instanceof ActionItemChoices) {
        	view = inflater.inflate(R.layout.gd_quick_action_menu_item_choices, mQuickActionItemsLeft, false);
        	LinearLayout choicesLayout = (LinearLayout) view.findViewById(R.id.layout);

        	final ActionItemChoices.OnItemClickListener clickListener = ((ActionItemChoices) action).getClickListener();
        	
        	// Read once when the view is built. The row whose index equals this value starts
        	// checked; -1 or an out-of-range value leaves no row checked.
        	final int checkedPos = ((ActionItemChoices) action).mCheckedPosition;
        	
        	String[] items = ((ActionItemChoices) action).getItems();
        	// Starts at -1 and is raised at the top of each pass, so the first string gets 0. For
        	// example, items {"A","B","C"} with mCheckedPosition 1 start with only B checked.
        	int pos = -1;
        	for (String string : items) {
				pos++;
				View itemView = inflater.inflate(R.layout.gd_quick_action_menu_item_choice_item, mQuickActionItemsLeft, false);
				((CheckedTextView) itemView.findViewById(R.id.choice)).setText(string);
				((CheckedTextView) itemView.findViewById(R.id.choice)).setChecked(checkedPos == pos);

				final ActionItemChoices actionChoices = (ActionItemChoices) action;
				
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewGroup parent = (ViewGroup)v.getParent();
						// The position is the row's index among its siblings, which matches the
						// string's index while the choice rows are the layout's only children.
						int position = parent.indexOfChild(v);
						
						// Every row is unchecked and then the clicked row is checked, which keeps
						// the choices to one selection.
						for (int i=0; i<parent.getChildCount();i++){
						    View child = parent.getChildAt(i);
						    ((CheckedTextView) child).setChecked(false);
						}
						
						actionChoices.mCheckedPosition = position;
						((CheckedTextView) v).setChecked(true);
						
						clickListener.onItemClick(v, position);
					}});
				
				choicesLayout.addView(itemView);
			}
        } else {
        	view = inflater.inflate(R.layout.gd_quick_action_menu_item, mQuickActionItemsLeft, false);
        	if (getTheme() == 2) {
        		view.setBackgroundResource(R.drawable.gd_quick_action_menu_selector_dark);
        	} else { 
        		view.setBackgroundResource(R.drawable.gd_quick_action_menu_selector);
        	}
        	
        	((TextView) view.findViewById(R.id.title)).setText(action.mTitle);
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(action.mDrawable);
			// Only plain items use the shared handler; headers, checkboxes and choice groups never
			// reach onQuickActionClicked.
			view.setOnClickListener(mClickHandlerInternal);
			
        }
        
        return view;
    }
    
    @Override
    protected void onClearQuickActions() {
        super.onClearQuickActions();
        // Both columns are emptied so the next populate does not stack new views on top of old
        // ones.
        mQuickActionItemsLeft.removeAllViews();
        mQuickActionItemsRight.removeAllViews();
    }
    
    @Override
    public void show(View anchor) {
        super.show(anchor);
        // Each show starts scrolled to the top, whatever offset the last showing left behind.
        mScrollView.scrollTo(0, 0);
    }
    
    private View.OnClickListener mClickHandlerInternal = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OnQuickActionClickListener listener = getOnQuickActionClickListener();
            if (listener != null) {
                // XXX: This is quite inefficient
                int itemCount = mQuickActions.size();
                for (int i = 0; i < itemCount; i++) {
                    // Identity comparison against the stored view; i is the item's index in the
                    // left list.
                    if (view == mQuickActions.get(i).mView.get()) {
                        listener.onQuickActionClicked(QuickActionMenuDual.this, i, mQuickActions.get(i).mId);
                        break;
                    }
                }
                // A right-hand item reports its position in that list (see getQuickAction2).
                for (int i = 0; i < mQuickActionsRight.size(); i++) {
                    if (view == mQuickActionsRight.get(i).mView.get()) {
                        listener.onQuickActionClicked(QuickActionMenuDual.this, i, mQuickActionsRight.get(i).mId);
                        break;
                    }
                }
            }
            // Dismissal depends only on the flag and happens even when no listener is set.
            if (getDismissOnClick()) {
                dismiss();
            }
        }
    };

    /**
     * Positions the widget so that it is shifted left when it would run past
     * the right edge of the screen, and places it above the anchor when there
     * is more room above than below, otherwise below it.
     */
    @Override
    protected void onMeasureAndLayout(Rect anchorRect, View contentView) {
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth = contentView.getMeasuredWidth();
        int rootHeight = contentView.getMeasuredHeight();

        int popupX;
        // Shifts left only when the popup would run past the right edge. For example, with a
        // screen width of 1080, a rootWidth of 400 and anchor.left at 900, 900+200 > 1080, so
        // popupX = 900-(900+400-1080) = 680 and the right edge lands at 1080. Otherwise the popup
        // is centred on the anchor.
        if (anchorRect.left + rootWidth / 2 > getScreenWidth()) {
            // Offset left so the popup always appear on the screen
            popupX = anchorRect.left - (anchorRect.left + rootWidth - getScreenWidth());
        } else {
          	popupX = anchorRect.centerX() - (rootWidth / 2);
        }

        int offsetY = 0;
        int popupY;
        // Show on top of anchor if there is more space above than below
        boolean onTop = anchorRect.top > getScreenHeight() - anchorRect.bottom;
        if (onTop) {
            popupY = anchorRect.top - rootHeight + offsetY;
        } else {
            // Below the anchor, the popup is raised 10 dp so it overlaps the anchor's bottom edge;
            // offsetY is 0 and changes nothing.
            popupY = anchorRect.bottom - offsetY - AndroidUtils.dipToPixel(getContext(), 10.0F);
        }

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // onTop goes to the superclass together with the position.
        setWidgetSpecs(popupX, popupY, onTop);
    }
}
