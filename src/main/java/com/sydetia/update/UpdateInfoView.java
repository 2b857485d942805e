/*
 * Layout container that carries one UpdateInfo through a plain getter and setter, so code holding
 * the view can read back the update attached to it.
 */
package com.sydetia.update;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * UI set for update Info view 
 */
public class UpdateInfoView extends LinearLayout {
	private UpdateInfo updateInfo;

	public UpdateInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(UpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}
}
