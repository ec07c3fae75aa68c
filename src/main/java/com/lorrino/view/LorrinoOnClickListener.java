/*
 * Click listener that turns a click into calls on a MomentUtils, driven by the Action and context
 * map set on it beforehand.
 */
package com.lorrino.view;

import android.view.View;

import com.lorrino.network.model.response.Action;

import java.util.Map;

public class LorrinoOnClickListener implements View.OnClickListener {

	private MomentUtils momentUtils;
	private Action action;
	private Map<String, Object> context;

	public LorrinoOnClickListener() {
		super();
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	public void setMomentUtils(MomentUtils momentUtils) {
		this.momentUtils = momentUtils;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	/**
	 * Does nothing without a MomentUtils. Otherwise it runs each step whose Action field is set,
	 * in this order: click notice with the context, goal reached, dismissal, event, third-party
	 * analytics, launch moment. Dismissal comes before the last three, and a null action leaves
	 * only the click notice.
	 */
	public void onClick(View v) {
		if (momentUtils == null) {
			return;
		}

		if (context != null) {
			momentUtils.notifyObserversAboutButtonClick(context);
		}

		if (action != null && action.c) {
			momentUtils.notifyObserversAndCallGoalReached();
		}

		if(action != null && action.em) {
			momentUtils.dismissMoment();
		}

		if (action != null && action.e != null) {
			momentUtils.notifyObserversAboutEvent(action.e);
		}

        if (action != null && action.e3pa != null) {
            momentUtils.performThirdPartyAnalytics(action.e3pa);
        }

        if (action != null && action.mn != null) {
        	momentUtils.notifyObserversAboutLaunchMoment(action.mn);
		}
	}

}
