/*
 * Declares the check-state methods used by the child and group layouts, mirroring those of
 * android.widget.Checkable.
 */
package com.lorvivio.android.reader.ui.view;

public interface CheckableLayout {
	abstract public void setChecked( boolean checked );

	abstract public boolean isChecked();

	abstract public void toggle();
}
