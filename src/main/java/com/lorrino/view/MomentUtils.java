/*
 * Builds a modal multi-screen "moment" from server sub-objects and shows it in a dialog. Each
 * ElementsOrder entry names a screen index and an element type, and fillScreen creates a text,
 * button, overlay or image view for it, sized by scaling frame strings to the display. All element
 * views sit in one shared FrameLayout above a ViewPager of empty pages; on each scroll the
 * listener shows the current and next screens' views, hides the rest and interpolates animated
 * views' frame and alpha. The dialog appears once `ready` is set and the first-screen image
 * counter reaches zero, either at the end of showMoment or from an image-load callback. Button
 * actions scroll the pager, dismiss the dialog, fire analytics blocks and report clicks, goals,
 * events and moment launches to Observers as LorrinoResponse objects.
 */
package com.lorrino.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrino.model.LorrinoAction;
import com.lorrino.network.RestClient;
import com.lorrino.network.model.response.Action;
import com.lorrino.network.model.response.Animation;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.MomentOptions;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.network.model.response.SubObject;
import com.lorrino.provider.Lorrino;
import com.lorrino.provider.LorrinoBlock;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Observers receive LorrinoResponse objects; every notify method calls setChanged first, because
 * Observable.notifyObservers does nothing unless the changed flag is set.
 */
public class MomentUtils extends Observable {
	
	private static final String TAG = MomentUtils.class.getSimpleName();
	/**
	 * Compared case-insensitively with the configured font name; a match skips loading a font
	 * asset.
	 */
	private static final String DEFAULT_FONT_NAME = "roboto";

	
	private Activity activity;
	private RestClient restClient;
	private Moment moment;
	/**
	 * Filled once in the constructor; every position, size and font scaling in this class reads
	 * its width, height, density and densityDpi.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private ViewPager viewPager;
	private ServerKnownUserImages serverKnownUserImages;
	private List<LorrinoAction> userDefinedActions;
	private MomentDlg momentDlg;
	/**
	 * Passed back to observers on every predefined button click and handed to user-defined click
	 * listeners.
	 */
	private Map<String, Object> momentContext;
	private DialogInterface.OnDismissListener onDismissListener;
	private boolean isOfflineMode;
    /**
     * Keyed by the same keys as an action's or the options' e3pa map; performThirdPartyAnalytics
     * looks blocks up here.
     */
    private Map<String, LorrinoBlock> thirdPartyAnalytics;
	private DialogInterface.OnShowListener onShowListener;
	/**
	 * Null until fillScreen assigns the number of image entries on screen 0; addImage counts it
	 * down as each of those images loads, fails or is skipped, and the dialog is shown when it
	 * reaches zero.
	 */
	private Integer imagesOnFirstScreenCounter;
	/**
	 * Set only after showMoment has built every view, so an image callback that finishes while
	 * views are still being created does not show the dialog early.
	 */
	private boolean ready = false;

	// for custom animation
	private static final String INBOUND_POS_KEY = "inboundPos";
	private static final String INBOUND_SIZE_KEY = "inboundSize";
	private static final String OUTBOUND_POS_KEY = "outboundPos";
	private static final String OUTBOUND_SIZE_KEY = "outboundSize";
	/**
	 * Root view to layout params handed to MomentDlg; showMoment puts the single main FrameLayout
	 * here.
	 */
	final Map<View, FrameLayout.LayoutParams> views = new HashMap<View, FrameLayout.LayoutParams>();
	/**
	 * Screen index to the views placed on that screen. The views of all screens share one
	 * FrameLayout, so switching screens means toggling visibility rather than swapping page
	 * content.
	 */
	private Map<Integer, List<View>> screens;

	/**
	 * During a scroll, position is the page on the left and positionOffset runs from 0 to 1
	 * towards the next page, so the left screen's views animate out while the next screen's views
	 * animate in.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		private int currentPage = 0;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// Follows the left page of the drag, so a backward swipe from page 2 reports position
			// 1 and animates screen 1 in reverse.
			currentPage = position;
			int nextScreenIndex = currentPage + 1;

			// custom animation
			List<View> currentScreen = screens.get(currentPage);
			List<View> nextScreen = screens.get(nextScreenIndex);
			if (currentScreen != null) {
				showViews(currentScreen);
				updateProgress(currentScreen, positionOffset, false);
			}

			if (nextScreen != null) {
				showViews(nextScreen);
				updateProgress(nextScreen, positionOffset, true);
			}

			// Only two screens stay visible at a time; with four screens, scrolling between 1 and
			// 2 hides screens 0 and 3.
			for (Integer key : screens.keySet()) {
				if (key != currentPage && key != nextScreenIndex) {
					hideViews(screens.get(key));
				}
			}
		}


		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// Resyncs with the pager once scrolling settles, since the scroll callbacks
					// alone may leave currentPage on the left page of the last drag.
					currentPage = viewPager.getCurrentItem();
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					break;
			}


		}

	};

	/**
	 * Stores the collaborators as given; the activity must already have a window, because the
	 * display metrics are read here.
	 */
	public MomentUtils(Activity activity, Moment moment, RestClient restClient, ServerKnownUserImages serverKnownUserImages, List<LorrinoAction> userDefinedActions,
					   Map<String, Object> momentContext, DialogInterface.OnDismissListener onDismissListener, Map<String, LorrinoBlock> thirdPartyAnalytics, boolean isOfflineMode, DialogInterface.OnShowListener onShowListener) {

		this.activity = activity;
		this.moment = moment;
		this.restClient = restClient;
		this.serverKnownUserImages = serverKnownUserImages;
		this.userDefinedActions = userDefinedActions;
		this.momentContext = momentContext;
		this.onDismissListener = onDismissListener;
		this.thirdPartyAnalytics = thirdPartyAnalytics;
		this.isOfflineMode = isOfflineMode;
		this.onShowListener = onShowListener;
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

	/**
	 * momentName is only used in the log message; the content always comes from the Moment passed
	 * to the constructor.
	 */
	public void showMoment(String momentName) {
		
		// Only one dialog per instance: a second call while it is showing is logged and ignored.
		if (momentDlg != null && momentDlg.isShowing()) {

			Log.e(TAG, "Show moment: " + momentName + " failed because another moment is showing");
		
		} else {

			// create main view for display layout
			FrameLayout.LayoutParams viewPagerLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			viewPagerLP.leftMargin = 0;
			viewPagerLP.topMargin = 0;
			viewPagerLP.gravity = Gravity.TOP;
			// A new pager is built on every call, and later button clicks act on this latest one.
			viewPager = new ViewPager(activity);
			viewPager.setHorizontalFadingEdgeEnabled(false);
			viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
			FrameLayout main = new FrameLayout(activity);
			main.setLayoutParams(viewPagerLP);
			main.addView(viewPager);

			// set background from moment options
			processMomentOptions(viewPager, getSubObjectByName("MomentOptions", moment.subObjects));
	
			// list of all screens for viewpager
			List<FrameLayout> allFilledScreens = new ArrayList<FrameLayout>();
			FrameLayout allScreens = new FrameLayout(activity);
			// Starts empty so the page listener and the hide loop below still work when no
			// ElementsOrder sub-object exists.
			screens = new HashMap<Integer, List<View>>();
	
			for(SubObject subObject : moment.subObjects) {
	
				// If several ElementsOrder sub-objects exist, each one refills the same container
				// and the last one determines the screens map.
				if(subObject.name.equals("ElementsOrder")) {
	
					// fill all screens with elements from server
					screens = fillScreen(moment.subObjects, allScreens, (ArrayList<String>) subObject.additionalInfo);

					// Creates one empty page per distinct screen index; the pages only drive
					// swiping, since the visible content lives in allScreens. Keys 0, 1 and 2 give
					// three pages.
					for(int i=0; i<screens.keySet().size(); i++) {
						allFilledScreens.add(new FrameLayout(activity));
					}
				}
			}

			// Adding the pages as children as well makes getChildCount below equal the number of
			// screens.
			for(FrameLayout fl : allFilledScreens) {
				viewPager.addView(fl);
			}
	
			// use one pager adapter for all screens
			CustomPagerAdapter adapter = new CustomPagerAdapter(activity, allFilledScreens);
			viewPager.setAdapter(adapter);
			viewPager.setLayoutParams(viewPagerLP);
			viewPager.addOnPageChangeListener(pageChangeListener);
	
			CirclePageIndicator indicator = null;
			// A single screen gets no page indicator.
			if (viewPager.getChildCount() != 1) {

				indicator = addIndicator(moment.subObjects);
				if (indicator != null) {
					indicator.setViewPager(viewPager);
					indicator.setCurrentItem(0);
				}
			}

			allScreens.setLayoutParams(viewPagerLP);
			// Added after the pager so the element views draw above the pages; the indicator is
			// added last and draws on top of both.
			main.addView(allScreens);
	
			if (indicator != null) {
				main.addView(indicator);
			}

			// The dialog hosts this root view with these params.
			views.put(main, viewPagerLP);

			// Before any scroll event, only screen 0 is visible.
			for (Integer key : screens.keySet()) {
				if (key != 0) {
					hideViews(screens.get(key));
				}
			}

			ready = true;

			// With no first-screen images pending, the dialog is shown now; otherwise the last
			// image callback shows it. Posting to the UI thread lets this work when showMoment
			// runs off the main thread, a case addImage also handles.
			if (imagesOnFirstScreenCounter == 0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						momentDlg = new MomentDlg(activity, views);
						momentDlg.setOnShowListener(onShowListener);
						momentDlg.setOnDismissListener(onDismissListener);
						momentDlg.setCanceledOnTouchOutside(false);
						momentDlg.setCancelable(false);
						momentDlg.show();
					}
				});
			}

			viewPager.setCurrentItem(0);
		} // if moment dialog is not showing
	} // finish showMoment()

	/**
	 * Called for every screen other than the one shown and the one being scrolled to.
	 */
	private void hideViews(List<View> views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	private void showViews(List<View> views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Interpolates each animated view between its original frame and its transition frame.
	 * Incoming views move from the inbound frame to the original frame, with alpha rising from 0
	 * to the original alpha. Outgoing views move from the original frame to the outbound frame,
	 * with alpha falling to 0. Views without the matching transition are left as they are.
	 */
	private void updateProgress(List<View> screen, float progress, boolean isTransitionIn) {

		for (int i = 0; i < screen.size(); i++) {
			View child = screen.get(i);

			if (child instanceof LorrinoAnimatedView) {

				// The existing params are changed in place and set back on the view.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

				// current progress
				float pF = progress;
				float pA = progress;

				if (isTransitionIn && ((LorrinoAnimatedView) child).getInboundTransition() != null) {

					float sFx = ((LorrinoAnimatedView) child).getAnimationLeftInboundMargin();
					float eFx = ((LorrinoAnimatedView) child).getOriginalLeftMargin();

					// The transition's frame start and end narrow the part of the scroll in which
					// the frame moves; outside it the frame stays at its start or end.
					pF = normalizeProgress(pF, ((LorrinoAnimatedView) child).getInboundTransition().frame.start,
							((LorrinoAnimatedView) child).getInboundTransition().frame.end);

					float eFy = ((LorrinoAnimatedView) child).getOriginalTopMargin();
					float sFy = ((LorrinoAnimatedView) child).getAnimationTopInboundMargin();
					float sW = ((LorrinoAnimatedView) child).getInboundWidth();
					float eW = ((LorrinoAnimatedView) child).getOriginalWidth();
					float sH = ((LorrinoAnimatedView) child).getInboundHeight();
					float eH = ((LorrinoAnimatedView) child).getOriginalHeight();

					float sA = 0f;
					// Original alpha is clamped to [0,1] so the fade target is always a valid
					// alpha.
					float eA = Math.min(1, Math.max(0, ((LorrinoAnimatedView) child).getOriginalAlpha()));

					float sAi = ((LorrinoAnimatedView) child).getInboundTransition().alpha.start;
					float eAi = ((LorrinoAnimatedView) child).getInboundTransition().alpha.end;

					// -1 marks an unset alpha window; incoming views then fade in between 60% and
					// 100% of the scroll. At progress 0.8 that gives pA 0.5 and alpha half the
					// original.
					if (sAi == -1) {
						sAi = 0.6f;
					}

					if (eAi == -1) {
						eAi = 1f;
					}

					pA = normalizeProgress(pA, sAi, eAi);

					float resA = featureScalingProgress(pA, sA, eA);
					child.setAlpha(resA);

					child.setLayoutParams(featureScalingProgress(lp, pF, sFx, sFy, sW, sH, eFx, eFy, eW, eH));

				} else {

					// Reached for outgoing views, and for incoming views with no inbound
					// transition, which this check then skips.
					if (!isTransitionIn && ((LorrinoAnimatedView) child).getOutboundTransition() != null) {
						float eFx = ((LorrinoAnimatedView) child).getAnimationLeftOutboundMargin();
						float sFx = ((LorrinoAnimatedView) child).getOriginalLeftMargin();

						pF = normalizeProgress(pF, ((LorrinoAnimatedView) child).getOutboundTransition().frame.start,
								((LorrinoAnimatedView) child).getOutboundTransition().frame.end);

						float sFy = ((LorrinoAnimatedView) child).getOriginalTopMargin();
						float eFy = ((LorrinoAnimatedView) child).getAnimationTopOutboundMargin();

						float sW = ((LorrinoAnimatedView) child).getOriginalWidth();
						float eW = ((LorrinoAnimatedView) child).getOutboundWidth();
						float sH = ((LorrinoAnimatedView) child).getOriginalHeight();
						float eH = ((LorrinoAnimatedView) child).getOutboundHeight();

						float sA = Math.min(1, Math.max(0, ((LorrinoAnimatedView) child).getOriginalAlpha()));
						float eA = 0f;

						float sAo = ((LorrinoAnimatedView) child).getOutboundTransition().alpha.start;
						float eAo = ((LorrinoAnimatedView) child).getOutboundTransition().alpha.end;

						// An unset outbound window makes the fade run over the first 40% of the
						// scroll; at progress 0.2, pA is 0.5 and alpha is half the original.
						if (sAo == -1) {
							sAo = 0f;
						}

						if (eAo == -1) {
							eAo = 0.4f;
						}

						pA = normalizeProgress(pA, sAo, eAo);

						float resA = featureScalingProgress(pA, sA, eA);

						child.setAlpha(resA);
						child.setLayoutParams(featureScalingProgress(lp, pF, sFx, sFy, sW, sH, eFx, eFy, eW, eH));
						child.requestLayout();
					}
				}
			}
		}
	}

	/**
	 * Maps scroll progress into [0,1] relative to the window [s,e]. With s 0.2 and e 0.6, progress
	 * 0.4 gives 0.5, 0.1 gives 0 and 0.7 gives 1. When s equals e the window is a step instead: at
	 * 1 only progress of 1 or more gives 1, at 0 any positive progress gives 1, and otherwise
	 * progress at or above s gives 1.
	 */
	private float normalizeProgress(float progress, float s, float e) {

		float p = progress;
		if (s == e) {

			if (s == 1) {

				if (p < 1) {
					p = 0;
				} else {
					p = 1;
				}
			} else if (s == 0) {

				if (p > 0) {
					p = 1;
				} else {
					p = 0;
				}

			} else {

				if (p == s) {
					p = 1;
				} else if (p < s) {
					p = 0;
				} else {
					p = 1;
				}
			}

		} else {

			// The equal-bounds case is handled above, so the division in featureScalingProgress
			// never has a zero range here.
			if (p <= s) {
				p = 0;
			} else if (p >= e) {
				p = 1;
			} else {
				p = featureScalingProgress(p, 0, 1, s, e);
			}
		}

		return p;
	}


	/**
	 * Linear rescale from [originMin, originMax] to [min, max]; p 0.4 from [0.2, 0.6] into [0, 1]
	 * gives 0.5.
	 */
	private float featureScalingProgress(float p, float min, float max, float originMin, float originMax) {
		return min + (((p - originMin) * (max - min)) / (originMax - originMin));
	}


	/**
	 * Interpolates between min and max for p in [0,1]; p 0.25 between 100 and 300 gives 150.
	 */
	private float featureScalingProgress(float p, float min, float max) {
		return featureScalingProgress(p, min, max, 0f, 1f);
	}


	/**
	 * Interpolates margin, width and height together and truncates each to whole pixels; a value
	 * of 150.9 becomes 150.
	 */
	private FrameLayout.LayoutParams featureScalingProgress(FrameLayout.LayoutParams curLP, float p, float minFrameX,
															float minFrameY, float minFrameWidth,
															float minFrameHeight, float maxFrameX, float maxFrameY,
															float maxFrameWidth, float maxFrameHeight) {

		float scaledX = featureScalingProgress(p, minFrameX, maxFrameX);
		float scaledY = featureScalingProgress(p, minFrameY, maxFrameY);
		float scaledW = featureScalingProgress(p, minFrameWidth, maxFrameWidth);
		float scaledH = featureScalingProgress(p, minFrameHeight, maxFrameHeight);

		curLP.leftMargin = (int) scaledX;
		curLP.topMargin = (int) scaledY;
		curLP.width = (int) scaledW;
		curLP.height = (int) scaledH;

		return curLP;
	}


	/**
	 * Each elementsOrder entry has the form "screen.type", split at the dot into a screen index
	 * and a view-type number. Each element takes its settings from the sub-object with the fixed
	 * name for its type, and its view is added both to the shared container and to that screen's
	 * list.
	 */
	private Map<Integer, List<View>> fillScreen(List<SubObject> subObjects, FrameLayout screen, ArrayList<String> elementsOrder) {
	
		// elements
		View v;
		Map<Integer,List<View>> screensWithElements = new HashMap<Integer, List<View>>();

		// Must be counted before the loop, because addImage counts it down while the views are
		// being created.
		imagesOnFirstScreenCounter = getImagesCountOnFirstScreen(elementsOrder);

		for(String s : elementsOrder) {

			// The dot is escaped because split takes a regular expression; a non-numeric part
			// makes Integer.valueOf throw NumberFormatException.
			String[] splitted = s.split("\\.");
			Integer key = Integer.valueOf(splitted[0]);

			List<View> elements;
			if (!screensWithElements.containsKey(key)) {
				elements = new ArrayList<View>();
			} else {
				elements = screensWithElements.get(key);
			}

			ViewGroup.LayoutParams screensLP = new ViewGroup.LayoutParams(
					ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
			screen.setLayoutParams(screensLP);

			// Reset on each entry so an entry with no or an unknown type adds nothing.
			v = null;

			if (splitted.length > 1 && splitted[1] != null) {

				LorrinoViewType viewType = LorrinoViewType.getViewTypeByValue(Integer.valueOf(splitted[1]));
				if (viewType != null) {

					switch (viewType) {
						case TEXT:
							String name = "Text";
							v = addText(screen, getSubObjectByName(name, subObjects), key);
							break;
						case TEXT2:
							name = "Text2";
							v = addText(screen, getSubObjectByName(name, subObjects), key);
							break;
						case TEXT3:
							name = "Text3";
							v = addText(screen, getSubObjectByName(name, subObjects), key);
							break;
						case TEXT4:
							name = "Text4";
							v = addText(screen, getSubObjectByName(name, subObjects), key);
							break;
						case CTA:
							name = "CTA";
							v = addButton(screen, getSubObjectByName(name, subObjects), key);
							break;
						case CTA2:
							name = "CTA2";
							v = addButton(screen, getSubObjectByName(name, subObjects), key);
							break;
						case CTA3:
							name = "CTA3";
							v = addButton(screen, getSubObjectByName(name, subObjects), key);
							break;
						case CTA4:
							name = "CTA4";
							v = addButton(screen, getSubObjectByName(name, subObjects), key);
							break;
						case OVERLAY:
							name = "Overlay";
							v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
							break;
						case OVERLAY2:
							name = "Overlay2";
							v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
							break;
						case OVERLAY3:
							name = "Overlay3";
							v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
							break;
						case BG:
							name = "BG";
							v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
							break;
						case IMAGE:
							name = "Image";
							v = addImage(screen, getSubObjectByName(name, subObjects), key);
							break;
						case IMAGE2:
							name = "Image2";
							v = addImage(screen, getSubObjectByName(name, subObjects), key);
							break;
						case IMAGE3:
							name = "Image3";
							v = addImage(screen, getSubObjectByName(name, subObjects), key);
							break;
						case IMAGE4:
							name = "Image4";
							v = addImage(screen, getSubObjectByName(name, subObjects), key);
							break;
						case IMAGE5:
							name = "Image5";
							v = addImage(screen, getSubObjectByName(name, subObjects), key);
							break;
						default:
							break;
					}
				}
			}

			// The shared container holds the view for drawing; the per-screen list drives
			// visibility and animation.
			if (v != null) {
				screen.addView(v);
				elements.add(v);
			}

			// Stored even when empty, so an entry without a valid type still creates a screen and
			// a page.
			screensWithElements.put(key, elements);
		} // finish loop

		return screensWithElements;
	}

	/**
	 * Linear scan in which a later sub-object with the same name replaces an earlier match;
	 * returns null when no name matches.
	 */
	private SubObject getSubObjectByName(String name, List<SubObject> subObjects) {

		SubObject subObject = null;
		for(SubObject s : subObjects) {

			if(s.name.equals(name)) {
				subObject = s;
			}
		}
		return subObject;
	}

	/**
	 * Counts entries on screen 0 whose type is any of the five image types. For example, two image
	 * entries on screen 0 and one on screen 1 give 2. The count must match the decrements in
	 * addImage, or the dialog is never shown.
	 */
	private int getImagesCountOnFirstScreen(List<String> elementsOrder) {

		int count = 0;

		for(String s : elementsOrder) {

			String[] splitted = s.split("\\.");
			Integer key = Integer.valueOf(splitted[0]);

			Integer value = Integer.valueOf(splitted[1]);

			if (key == 0) {

				if (value != null) {

					LorrinoViewType viewType = LorrinoViewType.getViewTypeByValue(value);
					if (viewType != null) {

						switch (viewType) {

							case IMAGE:
							case IMAGE2:
							case IMAGE3:
							case IMAGE4:
							case IMAGE5:
								count++;
								break;
						}
					}
				}
			}
		}

		return count;
	}

	private void processMomentOptions(ViewPager viewPager, SubObject subObject) {

		// set default background
		viewPager.setBackgroundColor(Color.WHITE);

		if (subObject != null) {

			Object additionalInfo = subObject.additionalInfo;
			// MomentOptions arrives as a JSON string in additionalInfo; any other type leaves the
			// white default.
			if (additionalInfo != null && additionalInfo instanceof String) {

				Gson gson = new Gson();
				MomentOptions momentOptions = gson.fromJson((String)additionalInfo, MomentOptions.class);

				setScreenBackground(viewPager, momentOptions);

				if (momentOptions.e3pa != null) {

					// Options analytics fire once while the moment is being built, not on any
					// click.
					performThirdPartyAnalytics(momentOptions.e3pa);
				}
			}
		}
	}

	private void setScreenBackground(ViewPager viewPager, MomentOptions momentOptions) {

		if (momentOptions != null && momentOptions.bgg != null) {

			// Backslashes are removed before parsing. If no colors are found, the drawable is set
			// to null, which also removes the white default.
			int[] colors = parseGradientColors(momentOptions.bgg.replaceAll("\\\\", ""));
			GradientDrawable gdDefault = null;
			if (colors != null) {
				if (colors.length == 1) {
					gdDefault = new GradientDrawable();
					gdDefault.setColor(colors[0]);
				} else {
					gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				}
			}
			viewPager.setBackgroundDrawable(gdDefault);
		}
	}

	/**
	 * Always returns a view; when show is false for this screen the view gets no layout params or
	 * content but is still added to the screen. The per-screen lists (show, frame, color,
	 * fontSize, alignment and so on) are indexed by screenIndex and need an entry for it.
	 */
	private View addText(FrameLayout screen, SubObject subObject, int screenIndex) {

		LorrinoTextView textView = new LorrinoTextView(activity);
		textView.setBackgroundColor(0);

		if (subObject.show.get(screenIndex)) {

			int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
			int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
			int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);

			// A computed width that reaches the display width becomes MATCH_PARENT, so full-width
			// text is not cut off by truncation.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(calculatedSize[0] >= displayMetrics.widthPixels ? FrameLayout.LayoutParams.MATCH_PARENT : calculatedSize[0], calculatedSize[1]);
			lp.leftMargin = calculatedCoordinates[0];
			lp.topMargin = calculatedCoordinates[1];
			lp.gravity = Gravity.TOP;

			if (subObject.additionalInfo != null && subObject.additionalInfo instanceof List) {

				// additionalInfo holds one HTML string per screen, rendered with Html.fromHtml.
				Spanned spanned = Html.fromHtml((String) ((ArrayList)subObject.additionalInfo).get(screenIndex));
				textView.setText(spanned);
			}

			textView.setTextColor(getColor((String) ((ArrayList) subObject.color).get(screenIndex)));
			// Font size in raw pixels scaled by display height over 640; on a 1920-pixel-high
			// display, size 16 gives 48 px.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOffsetRatio(subObject.fontSize.get(screenIndex).floatValue()));
			textView.setGravity(getGravityFromAlignment(subObject.alignment.get(screenIndex)));

			if (subObject.fontName != null && subObject.fontName.size() > 0) {

				// custom font
				String fontName = subObject.fontName.get(screenIndex);
				if (!DEFAULT_FONT_NAME.equalsIgnoreCase(fontName)) {

					// create Typeface
					try {
						// The font is loaded from the app's assets as the name plus ".ttf"; a
						// missing asset throws a RuntimeException, which is caught, and the
						// default typeface stays.
						Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontName + ".ttf");
						textView.setTypeface(tf);
					} catch (RuntimeException e) {
						Log.e(TAG, "Default font will be used instead of: " + fontName + ". You can add your custom font to your app's assets folder");
					}

				} else {

					if (Lorrino.DEBUG_LOG) {
						Log.d(TAG, "Default font will be used. You can add your custom font from the dashboard");
					}
				}
			}

			// set opacity
			if (subObject.opacity != null) {

				float alpha = subObject.opacity.get(screenIndex).floatValue();
				textView.setAlpha(alpha);
				// The stored alpha is the upper bound of fade animations in updateProgress.
				textView.setOriginalAlpha(alpha);
			}

			textView.setLayoutParams(lp);

			// for animations
			textView.setOriginalLeftMargin(calculatedCoordinates[0]);
			textView.setOriginalTopMargin(calculatedCoordinates[1]);
			textView.setOriginalWidth(calculatedSize[0]);
			textView.setOriginalHeight(calculatedSize[1]);

			parseAnimation(subObject, screenIndex, textView, calculatedCoordinates, calculatedSize);
		}

		return textView;
	}

	/**
	 * Like addText but for buttons, driven by the button-prefixed lists and buttonShow; a hidden
	 * button is returned unconfigured. The text alignment is combined with vertical centering.
	 */
	private View addButton(FrameLayout screen, SubObject subObject, int screenIndex) {

		LorrinoButton button = new LorrinoButton(activity);
		
		if (subObject.buttonShow.get(screenIndex)) {
			
			int coordinatesStart = 0;
			int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
			int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
			int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(calculatedSize[0], calculatedSize[1]);
			lp.leftMargin = calculatedCoordinates[0] + coordinatesStart;
			lp.topMargin = calculatedCoordinates[1];
			lp.gravity = Gravity.TOP;

			button.setText(subObject.buttonText.get(screenIndex));
			// A null transformation method shows the text as given, without a theme's all-caps
			// transform.
			button.setTransformationMethod(null);
			button.setTextColor(getColor(subObject.buttonTextColor.get(screenIndex)));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYOffsetRatio(subObject.buttonFontSize.get(screenIndex).floatValue()));
			button.setGravity(getGravityFromAlignment(subObject.buttonTextAlignment.get(screenIndex)) | Gravity.CENTER_VERTICAL);

			if (subObject.buttonFontName != null && subObject.buttonFontName.size() > 0) {

				// custom font

				String fontName = subObject.buttonFontName.get(screenIndex);
				if (!DEFAULT_FONT_NAME.equalsIgnoreCase(fontName)) {

					// create Typeface
					try {
						Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontName + ".ttf");
						button.setTypeface(tf);
					} catch (RuntimeException e) {
						Log.e(TAG, "Default font will be used instead of: " + fontName + ". You can add your custom font to your app's assets folder");
					}

				} else {

					Log.e(TAG, "Default font will be used. You can add your custom font into your app's assets folder");
				}
			}

			GradientDrawable gdDefault = new GradientDrawable();
			gdDefault.setColor(getColor(subObject.buttonBackgroundColor.get(screenIndex)));
			// Corner radius comes from a percentage and the computed size via
			// calculateCornerRadius.
			gdDefault.setCornerRadius(calculateCornerRadius(subObject.buttonCornerRadius.get(screenIndex).intValue(), calculatedSize[0], calculatedSize[1]));
			// Border width is given in dp and converted with density; width 2 at density 3 gives a
			// 6 px stroke.
			gdDefault.setStroke((int)(subObject.buttonBorderWidth.get(screenIndex).intValue()*displayMetrics.density), getColor(subObject.buttonBorderColor.get(screenIndex)));

			button.setBackgroundDrawable(gdDefault);

			// set opacity
			if (subObject.opacity != null) {

				float alpha = subObject.opacity.get(screenIndex).floatValue();
				button.setAlpha(alpha);
				button.setOriginalAlpha(alpha);
			}

			if (subObject.action != null) {

				List<String> actions = subObject.action;
				if (actions.size() > 0) {

					// Each screen's action is a JSON string parsed into an Action; the list is
					// read only when non-empty.
					Action action = parseAction(actions.get(screenIndex));
					if (action != null) {
						setActionForButton(action, button);
					}
				}
			}

			button.setLayoutParams(lp);

			// for animations
			button.setOriginalLeftMargin(calculatedCoordinates[0] + coordinatesStart);
			button.setOriginalTopMargin(calculatedCoordinates[1]);
			button.setOriginalWidth(calculatedSize[0]);
			button.setOriginalHeight(calculatedSize[1]);

			parseAnimation(subObject, screenIndex, button, calculatedCoordinates, calculatedSize);
		}

		return button;
	}

	/**
	 * Creates a colored or gradient panel; overlays, overlay variants and BG all use this method.
	 */
	private View addOverlay(FrameLayout screen, SubObject subObject, int screenIndex) {
		
		LorrinoOverlay overlay = new LorrinoOverlay(activity);
		
		if (subObject.show.get(screenIndex)) {
			
			int coordinatesStart = 0;
			int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
			int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
			int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(calculatedSize[0], calculatedSize[1]);
			lp.leftMargin = calculatedCoordinates[0] + coordinatesStart;
			lp.topMargin = calculatedCoordinates[1];
			lp.gravity = Gravity.TOP;

			int[] colors = parseGradientColors(subObject.gradient.get(screenIndex));
			GradientDrawable gdDefault = null;
			if (colors != null) {
				if (colors.length == 1) {
					gdDefault = new GradientDrawable();
					gdDefault.setColor(colors[0]);
				} else {
					gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				}
			}
			
			// When the gradient string yields no colors, the overlay gets no background and the
			// corner and border settings are skipped.
			if (gdDefault != null) {

				gdDefault.setCornerRadius(calculateCornerRadius(subObject.cornerRadius.get(screenIndex).intValue(), calculatedSize[0], calculatedSize[1]));
				gdDefault.setStroke((int)(subObject.borderWidth.get(screenIndex).intValue()*displayMetrics.density), getColor(subObject.borderColor.get(screenIndex)));

				overlay.setBackgroundDrawable(gdDefault);
			}

			overlay.setLayoutParams(lp);

			// set opacity
			if (subObject.opacity != null) {

				float alpha = subObject.opacity.get(screenIndex).floatValue();
				overlay.setAlpha(alpha);
				overlay.setOriginalAlpha(alpha);
			}

			// for animations
			overlay.setOriginalLeftMargin(calculatedCoordinates[0] + coordinatesStart);
			overlay.setOriginalTopMargin(calculatedCoordinates[1]);
			overlay.setOriginalWidth(calculatedSize[0]);
			overlay.setOriginalHeight(calculatedSize[1]);

			parseAnimation(subObject, screenIndex, overlay, calculatedCoordinates, calculatedSize);
		}

		return overlay;
	}
	
	/**
	 * Loads the image for this screen and keeps imagesOnFirstScreenCounter in step: each counted
	 * screen-0 image must count down exactly once, by callback, by skip or by a hidden image.
	 * Offline mode takes per-density asset names from a map; online mode builds a URL from the
	 * server base URL, the known-images path and the density-chosen file.
	 */
	private View addImage(FrameLayout screen, SubObject subObject, final int screenIndex) {

		LorrinoImageView imageView = new LorrinoImageView(activity);
		
		if (subObject.show.get(screenIndex)) {
			
			int coordinatesStart = 0;
			int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
			int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
			int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);

			// Starts as MATCH_PARENT but is replaced at once by the computed size; FIT_XY then
			// stretches the bitmap to exactly that box.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			lp.leftMargin = calculatedCoordinates[0] + coordinatesStart;
			lp.topMargin = calculatedCoordinates[1];
			lp.width = calculatedSize[0];
			lp.height = calculatedSize[1];
			lp.gravity = Gravity.TOP;
			
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// set opacity
			if (subObject.opacity != null) {

				float alpha = subObject.opacity.get(screenIndex).floatValue();
				imageView.setAlpha(alpha);
				imageView.setOriginalAlpha(alpha);
			}

			Object additionalInfo = subObject.additionalInfo;
			if (additionalInfo != null && additionalInfo instanceof List) {

				String path;
				if (isOfflineMode) {

					List<Map<String,String>> addInfo = (ArrayList)additionalInfo;
					Map<String,String> paths = addInfo.get(screenIndex);

					path = getImagePathForOfflineMode(paths);

					if (path != null) {

						if (Utils.isMainThread()) {

							// In offline mode every main-thread load gets a callback, but the
							// callback returns at once for screens other than 0, so only
							// first-screen images count down.
							restClient.loadImageFromMainThreadWithCallback(path, imageView, calculatedSize[0],
									calculatedSize[1], Picasso.Priority.HIGH, new Callback() {
										@Override
										public synchronized void onSuccess() {

											// only first-screen images are counted
											if (screenIndex != 0) {
												return;
											}

											// The check below reads the counter after the
											// decrement; whichever callback brings it to zero
											// after `ready` is set creates and shows the dialog.
											synchronized (imagesOnFirstScreenCounter) {
												imagesOnFirstScreenCounter--;
											}

											if (ready && imagesOnFirstScreenCounter == 0) {
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														momentDlg = new MomentDlg(activity, views);
														momentDlg.setOnShowListener(onShowListener);
														momentDlg.setOnDismissListener(onDismissListener);
														momentDlg.setCanceledOnTouchOutside(false);
														momentDlg.setCancelable(false);
														momentDlg.show();
													}
												});
											}
										}

										@Override
										public void onError() {
											// A failed load counts down like a success, so one
											// broken image cannot stop the dialog from appearing.
											onSuccess();
										}
									}, screenIndex);

						} else {

							restClient.loadImageFromBgThread(path, imageView, calculatedSize[0], calculatedSize[1],
									screenIndex == 0 ? Picasso.Priority.HIGH : Picasso.Priority.LOW);
							// Off the main thread no callbacks are attached and the counter is
							// forced to zero, so showMoment shows the dialog without waiting for
							// loads.
							imagesOnFirstScreenCounter = 0;
						}
					} else if (screenIndex == 0) {

						// A counted first-screen image with no usable path will never load, so it
						// counts down here.
						imagesOnFirstScreenCounter--;
					}
				} else {

					// The per-screen string lists one file name per density; parseUrlsString picks
					// the one for this display.
					String[] urls = parseUrlsString((String) ((ArrayList)additionalInfo).get(screenIndex));
					if (urls.length > 0) {

						path = serverKnownUserImages.baseURL + "/"
								+ serverKnownUserImages.knownImages.cn.url + urls[0];

						if (Utils.isMainThread()) {

							// Online images on other screens load at low priority without a
							// callback, since they do not affect when the dialog appears.
							if (screenIndex != 0) {

								restClient.loadImageFromMainThread(path, imageView, calculatedSize[0],
										calculatedSize[1], Picasso.Priority.LOW);
							} else {

								restClient.loadImageFromMainThreadWithCallback(path, imageView, calculatedSize[0],
														calculatedSize[1], Picasso.Priority.HIGH, new Callback() {
											@Override
											public synchronized void onSuccess() {

												synchronized (imagesOnFirstScreenCounter) {
													imagesOnFirstScreenCounter--;
												}

												if (ready && imagesOnFirstScreenCounter == 0) {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															momentDlg = new MomentDlg(activity, views);
															momentDlg.setOnShowListener(onShowListener);
															momentDlg.setOnDismissListener(onDismissListener);
															momentDlg.setCanceledOnTouchOutside(false);
															momentDlg.setCancelable(false);
															momentDlg.show();
														}
													});
												}
											}

											@Override
											public void onError() {
												onSuccess();
											}
										}, screenIndex);

							}
						} else {

							restClient.loadImageFromBgThread(path, imageView, calculatedSize[0], calculatedSize[1],
									screenIndex == 0 ? Picasso.Priority.HIGH : Picasso.Priority.LOW);
							imagesOnFirstScreenCounter = 0;
						}
					} else if (screenIndex == 0) {

						imagesOnFirstScreenCounter--;
					}
				}
			}

			// for animations
			imageView.setOriginalLeftMargin(calculatedCoordinates[0] + coordinatesStart);
			imageView.setOriginalTopMargin(calculatedCoordinates[1]);
			imageView.setOriginalWidth(calculatedSize[0]);
			imageView.setOriginalHeight(calculatedSize[1]);

			parseAnimation(subObject, screenIndex, imageView, calculatedCoordinates, calculatedSize);
		} else {

			// A hidden image on screen 0 was still counted by getImagesCountOnFirstScreen, so it
			// counts down here.
			if(screenIndex == 0) {

				imagesOnFirstScreenCounter--;
			}
		}
		
		return imageView;
	}
	
	/**
	 * Radius is a percentage of half the shorter side, in integer arithmetic: 300 by 100 with
	 * radius 50 gives 50 * 50 / 100 = 25.
	 */
	private int calculateCornerRadius(int radius, int width, int height) {
		
		return (Math.min(height, width)/2)*radius/100;
	}
	
	private int getColor(String color) {
		// Colors are hex strings without "#"; the literal "xxxxxx" gives 0, a fully transparent
		// color, and any other value must be a form Color.parseColor accepts, or it throws
		// IllegalArgumentException.
		return "xxxxxx".equals(color) ? 0 : Color.parseColor("#" + color);
	}

	/**
	 * Finds each run of eight word characters, reads it as RRGGBBAA and moves the alpha to the
	 * front, as Color.parseColor expects; "FF000080" becomes "#80FF0000". Returns null when the
	 * string contains "null" or "{}", or holds no such run.
	 */
	private int[] parseGradientColors(String gradientColors) {

		int[] colors = null;

		if (!gradientColors.contains("null") &&
				!gradientColors.contains("{}")) {

			// One or more groups that aren't numbered, formally called non-capturing:
			// (?:X) X, as a non-capturing group
			Pattern pattern = Pattern.compile("(?:\\w{8})", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(gradientColors);

			// Check all occurrences
			List<String> clrs = null;
			// Matches do not overlap, so a 16-character run yields two colors in order, making a
			// two-stop gradient.
			while (matcher.find()) {

				if (clrs == null) {
					clrs = new ArrayList<String>();
				}

				String theGroup = matcher.group();
				clrs.add(theGroup);
			}

			// parse colors from server
			if (clrs != null) {

				colors = new int[clrs.size()];
				for (int i = 0; i < clrs.size(); i++) {

					String transparency = clrs.get(i).substring(6, 8);
					String color = transparency + clrs.get(i).substring(0, 6);

					colors[i] = Color.parseColor("#" + color);
				}
			}
		}

		return colors;
	}
	
	/**
	 * Only horizontal gravity comes from the alignment; an unrecognized value keeps TOP.
	 */
	private int getGravityFromAlignment(String alignment) {
		
		int value = Gravity.TOP;
		Alignment parsedAlignment = Alignment.getAlignmentByString(alignment);
		if (parsedAlignment != null) {
			
			switch (parsedAlignment) {
			case LEFT:
				value = Gravity.LEFT;
				break;
			case CENTER:
				value = Gravity.CENTER_HORIZONTAL;
				break;
			case RIGHT:
				value = Gravity.RIGHT;
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * Expects a frame string such as "{{10, 20}, {100, 40}}": braces and spaces are removed and
	 * the first four comma-separated integers are read as x, y, width and height, giving [10, 20,
	 * 100, 40]. Fewer than four values throws.
	 */
	private int[] parsePositionAndSize(String frame) {

		// remove brackets from frame string for parse
		String[] splitted = frame.replaceAll("\\{", "").replaceAll("\\}", "").replaceAll(" ", "").split("\\,");
		int[] coordinatesAndWidth = new int[4];

		for (int i=0; i<4; i++) {

			int value = Integer.valueOf(splitted[i]);
			coordinatesAndWidth[i] = getPixelsForScreen(value);
		}

		return coordinatesAndWidth;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	private int getPixelsForScreen(int pixels) {
		
		int calculatedPixels = pixels;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return calculatedPixels;
	}
	
	/**
	 * The base height is scaled by density; at density 3 it gives 72 px.
	 */
	private int getStatusBarHeight() {
		int statusBarHeight = 24;
		return (int) (statusBarHeight * displayMetrics.density);
	}
	
	/**
	 * Scales x by display width over 360 and y by display height over 592, truncating. On 1080 by
	 * 1920, x 100 becomes 300 and y 296 becomes 960.
	 */
	private int[] getCalculatedCoordinates(int x, int y) {

		int[] coordinates = new int[2];
		if (x != 0) {
			coordinates[0] = (int) ((displayMetrics.widthPixels / 360.0f) * x);
		}
		if (y != 0) {
			coordinates[1] = (int) ((displayMetrics.heightPixels / 592.0f) * y);
		}

		return coordinates;
	}

	/**
	 * Same scaling as getCalculatedCoordinates, applied to width and height.
	 */
	private int[] getCalculatedSize(int x, int y) {
		
		int[] coordinates = new int[2];
		if (x != 0) {
			coordinates[0] = (int) ((displayMetrics.widthPixels / 360.0f) * x);
		}
		if (y != 0) {
			coordinates[1] = (int) ((displayMetrics.heightPixels / 592.0f) * y);
		}
		
		return coordinates;
	}
	
	/**
	 * Font sizes scale with display height only, so text on a wide, short display stays small
	 * relative to its frame.
	 */
	private int getYOffsetRatio(float font) {
		
		return (int) ((displayMetrics.heightPixels / 640.0f) * font);
	}
	
	/**
	 * Strips braces, brackets, quotes and spaces, then splits at commas; the parts are expected in
	 * groups of four, one per density bucket. The density bucket decides the offset: low and
	 * medium take 0, high and 280 take 1, xhigh and 360 take 2, and all others take 3. With parts
	 * a, b, c, d on an xhigh display the result is {"c"}. Fewer than four parts give an empty
	 * array, and addImage then loads nothing.
	 */
	private String[] parseUrlsString(String urls) {

		// remove brackets from frame string for parse
		String[] splitted = urls.replaceAll("\\{", "").replaceAll("\\}", "").replaceAll(" ", "")
								.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "").split("\\,");

		String[] urlsForDensity = null;
		if (splitted.length > 0) {

			urlsForDensity = new String[splitted.length/4];

			for (int i=0; i<urlsForDensity.length; i++) {

				switch (displayMetrics.densityDpi) {

					case DisplayMetrics.DENSITY_LOW:
					case DisplayMetrics.DENSITY_MEDIUM:
						urlsForDensity[i] = splitted[i];
						break;
					case DisplayMetrics.DENSITY_HIGH:
					case DisplayMetrics.DENSITY_280:
						urlsForDensity[i] = splitted[i + 1];
						break;
					case DisplayMetrics.DENSITY_XHIGH:
					case DisplayMetrics.DENSITY_360:
						urlsForDensity[i] = splitted[i + 2];
						break;
					case DisplayMetrics.DENSITY_400:
					case DisplayMetrics.DENSITY_420:
					case DisplayMetrics.DENSITY_XXHIGH:
					case DisplayMetrics.DENSITY_560:
					case DisplayMetrics.DENSITY_XXXHIGH:
						urlsForDensity[i] = splitted[i + 3];
						break;
					default:
						urlsForDensity[i] = splitted[i + 3];
						break;
				}
			}
		}

		return urlsForDensity;
	}
	
	/**
	 * Picks the file name for the display density from keys mdpi, hdpi, xhdpi and xxhdpi;
	 * densities not listed fall back to xxhdpi. The path points into the app's assets Images
	 * folder, and a null or empty map gives null.
	 */
	private String getImagePathForOfflineMode(Map<String,String> imageNames) {

		String path = "file:///android_asset/Images/";

		if (imageNames != null && !imageNames.isEmpty() ) {

			switch (displayMetrics.densityDpi) {

				case DisplayMetrics.DENSITY_LOW:
				case DisplayMetrics.DENSITY_MEDIUM:
					path += imageNames.get("mdpi");
					break;

				case DisplayMetrics.DENSITY_HIGH:
				case DisplayMetrics.DENSITY_280:
					path += imageNames.get("hdpi");
					break;

				case DisplayMetrics.DENSITY_XHIGH:
				case DisplayMetrics.DENSITY_360:
					path += imageNames.get("xhdpi");
					break;

				case DisplayMetrics.DENSITY_400:
				case DisplayMetrics.DENSITY_420:
				case DisplayMetrics.DENSITY_XXHIGH:
				case DisplayMetrics.DENSITY_560:
				case DisplayMetrics.DENSITY_XXXHIGH:
					path +=  imageNames.get("xxhdpi");
					break;

				default:
					path += imageNames.get("xxhdpi");
					break;

			}

		} else {

			path = null;
		}


		return path;
	}

	private Action parseAction(String actionStr) {

		Gson gson = new Gson();
		Action action = gson.fromJson(actionStr, Action.class);

		return action;
	}

	/**
	 * Predefined action types are chosen by the action's n value. Otherwise n is matched against
	 * the names of user-defined actions. For predefined types, c reports goal reached, em
	 * dismisses the dialog, e reports an event and e3pa fires analytics blocks.
	 */
	private void setActionForButton(final Action action, final Button button) {

		// predefined action
		ActionType actionType = ActionType.getActionTypeByValue(action.n);
		if (actionType != null) {

			switch (actionType) {

				case NEXT_SCREEN:

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (viewPager != null) {

								// scroll to next screen
								viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

								if (momentContext != null) {

									notifyObserversAboutButtonClick(momentContext);
								}

								if (action.c) {

									notifyObserversAndCallGoalReached();
								}

								if (action.em) {

									// Dismissing happens before the event and analytics calls, so
									// observers get those after the dialog has closed.
									dismissMoment();
								}

								if (action.e != null) {

									notifyObserversAboutEvent(action.e);
								}

								if (action.e3pa != null) {

									performThirdPartyAnalytics(action.e3pa);
								}
							}
						}
					});

					break;

				case PREVIOUS_SCREEN:

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// On the first screen the click does nothing, including no
							// notifications.
							if (viewPager != null && viewPager.getCurrentItem() > 0) {

								// scroll to previous screen
								viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);

								if (momentContext != null) {

									notifyObserversAboutButtonClick(momentContext);
								}

								if (action.c) {

									notifyObserversAndCallGoalReached();
								}

								if (action.em) {

									dismissMoment();
								}

								if (action.e != null) {

									notifyObserversAboutEvent(action.e);
								}

								if (action.e3pa != null) {

									performThirdPartyAnalytics(action.e3pa);
								}
							}
						}
					});
					break;

				case CLOSE_ONBOARDING:

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// dismiss moment dlg
							if (momentDlg != null && momentDlg.isShowing()) {

								if (momentContext != null) {

									notifyObserversAboutButtonClick(momentContext);
								}

								if (action.c) {

									notifyObserversAndCallGoalReached();
								}

								if (action.e != null) {

									notifyObserversAboutEvent(action.e);
								}

								if (action.e3pa != null) {

									performThirdPartyAnalytics(action.e3pa);
								}

								dismissMoment();
							}
						}
					});

					break;

				case REDIRECT_TO_APPSTORE:

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (Lorrino.DEBUG_LOG) {

								Log.d(TAG, "redirect to: " + action.u);
							}

							// redirect to Google Play
							try {

								// Opens u with ACTION_VIEW. Notifications follow only when an
								// activity handles it, because the exception skips every call in
								// this block.
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(action.u)));

								if (momentContext != null) {

									notifyObserversAboutButtonClick(momentContext);
								}

								if (action.c) {

									// notify observers that button has qualified goal
									notifyObserversAndCallGoalReached();
								}

								// close if click dismiss
								if (action.em) {

									dismissMoment();
								}

								if (action.e != null) {

									notifyObserversAboutEvent(action.e);
								}

								if (action.e3pa != null) {

									performThirdPartyAnalytics(action.e3pa);
								}
							} catch (ActivityNotFoundException anf) {

								Log.e(TAG, "Cannot find Google Play app on device");
							}

						}
					});

					break;

				case LAUNCH_MOMENT:

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// No pager or dialog check here; the launch request is sent after any
							// dismiss, so the observer handles it last.
							if (momentContext != null) {

								notifyObserversAboutButtonClick(momentContext);
							}

							if (action.c) {

								notifyObserversAndCallGoalReached();
							}

							if (action.em) {

								dismissMoment();
							}

							if (action.e != null) {

								notifyObserversAboutEvent(action.e);
							}

							if (action.e3pa != null) {

								performThirdPartyAnalytics(action.e3pa);
							}

							if (action.mn != null) {

								notifyObserversAboutLaunchMoment(action.mn);
							}
						}
					});

					break;

				default:
					break;
			}
		} else {

			// user defined

			if (userDefinedActions != null && !userDefinedActions.isEmpty()) {

				// get lorrino action
				for (LorrinoAction lorrinoAction : userDefinedActions) {

					// Each user action with a matching name replaces the button's listener, so the
					// last match wins.
					if (lorrinoAction.getName().equals(action.n)) {

						// set user defined action to button

						// set context from moment
						if (momentContext != null) {

							lorrinoAction.getClickListener().setContext(momentContext);
						}

						// set utils, and this button's action on click: buttons of one action name share its listener
						lorrinoAction.getClickListener().setMomentUtils(this);
						final LorrinoOnClickListener clickListener = lorrinoAction.getClickListener();

						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								clickListener.setAction(action);
								clickListener.onClick(v);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Parses the per-screen animation JSON and stores its transitions and frame endpoints on the
	 * view for updateProgress. An inbound frame without a from value, or an outbound frame without
	 * a to value, uses the original frame, so the view only fades. A transition with no frame at
	 * all is stored without endpoints.
	 */
	private void parseAnimation(SubObject subObject, int screenIndex, View view, int[] originalCoordinates, int[] originalSize) {

		if (subObject != null) {

			int coordinatesStart = 0;

			if (subObject.animation != null && !subObject.animation.isEmpty()) {

				String animationStr = subObject.animation.get(screenIndex);

				if (animationStr != null) {
					Gson gson = new Gson();
					Animation animation = gson.fromJson(animationStr, Animation.class);

					Map<String, int[]> coordinates = new HashMap<String, int[]>();

					if (animation.inboundTransition != null) {

						if (animation.inboundTransition.frame != null) {
							if (animation.inboundTransition.frame.from != null) {

								// Transition frames use the same string format and screen scaling
								// as element frames.
								int[] positionAndSize = parsePositionAndSize(animation.inboundTransition.frame.from);
								int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
								int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);

								coordinates.put(INBOUND_POS_KEY, calculatedCoordinates);
								coordinates.put(INBOUND_SIZE_KEY, calculatedSize);
							} else {

								coordinates.put(INBOUND_POS_KEY, originalCoordinates);
								coordinates.put(INBOUND_SIZE_KEY, originalSize);
							}
						}

						((LorrinoAnimatedView)view).setInboundTransition(animation.inboundTransition);
					}

					if (animation.outboundTransition != null) {

						if (animation.outboundTransition.frame != null) {
							if (animation.outboundTransition.frame.to != null) {

								int[] positionAndSize = parsePositionAndSize(animation.outboundTransition.frame.to);
								int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
								int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);

								coordinates.put(OUTBOUND_POS_KEY, calculatedCoordinates);
								coordinates.put(OUTBOUND_SIZE_KEY, calculatedSize);
							} else {

								coordinates.put(OUTBOUND_POS_KEY, originalCoordinates);
								coordinates.put(OUTBOUND_SIZE_KEY, originalSize);
							}
						}

						((LorrinoAnimatedView)view).setOutboundTransition(animation.outboundTransition);
					}

					// Endpoints are stored only for directions whose frame was given; position and
					// size always come from the same parsed frame.
					if (!coordinates.isEmpty()) {

						if (coordinates.containsKey(INBOUND_POS_KEY)) {

							((LorrinoAnimatedView)view).setAnimationLeftInboundMargin(coordinates.get(INBOUND_POS_KEY)[0] + coordinatesStart);
							((LorrinoAnimatedView)view).setAnimationTopInboundMargin(coordinates.get(INBOUND_POS_KEY)[1]);
							((LorrinoAnimatedView)view).setInboundWidth(coordinates.get(INBOUND_SIZE_KEY)[0]);
							((LorrinoAnimatedView)view).setInboundHeight(coordinates.get(INBOUND_SIZE_KEY)[1]);
						}

						if (coordinates.containsKey(OUTBOUND_POS_KEY)) {

							((LorrinoAnimatedView)view).setAnimationLeftOutboundMargin(coordinates.get(OUTBOUND_POS_KEY)[0] + coordinatesStart);
							((LorrinoAnimatedView)view).setAnimationTopOutboundMargin(coordinates.get(OUTBOUND_POS_KEY)[1]);
							((LorrinoAnimatedView)view).setOutboundWidth(coordinates.get(OUTBOUND_SIZE_KEY)[0]);
							((LorrinoAnimatedView)view).setOutboundHeight(coordinates.get(OUTBOUND_SIZE_KEY)[1]);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the first sub-object named Indicator whose show flag for screen 0 is true, and returns
	 * null when none qualifies.
	 */
	private CirclePageIndicator addIndicator(List<SubObject> subObjects) {

		CirclePageIndicator indicator = null;
		
		for(SubObject s : subObjects) {
			
			if(s.name.equals("Indicator") && s.show.get(0)) {
				
				indicator = new CirclePageIndicator(activity);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
																		   FrameLayout.LayoutParams.WRAP_CONTENT);
				// The offset is added to 600 and scaled by display height over 592; on a
				// 1920-pixel-high display, offset 0 gives a top margin of 1945 px.
				lp.topMargin = getCalculatedCoordinates(0, getPixelsForScreen(s.offsetY + 600))[1];
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				// Dot radius is 5 dp, 15 px at density 3; colors are hex strings without "#", and
				// the stroke is transparent.
				indicator.setRadius(5*displayMetrics.density);
				indicator.setPageColor(Color.parseColor("#" + s.color));
				indicator.setFillColor(Color.parseColor("#" + s.selectedColor));
				indicator.setStrokeColor(Color.TRANSPARENT);
				indicator.setLayoutParams(lp);
				
				return indicator;
			}
		}
		
		return indicator;
	}

	public void notifyObserversAboutButtonClick(Map<String, Object> momentContext) {

		setChanged();
		// Carries the moment's context map so the observer can tie the click to this moment.
		LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.RETURN_CONTEXT,
				"Return context from moment: " + moment.name, null, momentContext);
		notifyObservers(resp);
	}

	public void notifyObserversAndCallGoalReached() {

		setChanged();
		LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.CALL_GOAL_REACHED, null, null, moment.name);
		notifyObservers(resp);
	}

	public void notifyObserversAboutEvent(String eventName) {

		setChanged();
		LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.EVENT, null, null, eventName);
		notifyObservers(resp);
	}

	/**
	 * Every event name under each key is sent to the block registered under that key; keys with no
	 * block are skipped. Nothing runs when either map is empty.
	 */
	public void performThirdPartyAnalytics(Map<String, String[]> e3PA) {

		if (!e3PA.isEmpty() && thirdPartyAnalytics != null && !thirdPartyAnalytics.isEmpty()) {

			LorrinoBlock block = null;
			for (String key : e3PA.keySet()) {

				for (String eventName : e3PA.get(key)) {

					block = thirdPartyAnalytics.get(key);

					if (block != null) {

						block.perform(eventName);
					}
				}
			}
		}
	}

	public void notifyObserversAboutLaunchMoment(String momentName) {

		setChanged();
		LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.LAUNCH_MOMENT, null, null, momentName);
		notifyObservers(resp);
	}

	/**
	 * Does nothing unless the dialog is showing; the close-action flag is set on the dialog before
	 * dismiss, so its dismiss handling can see it.
	 */
	public void dismissMoment() {

		if (momentDlg != null && momentDlg.isShowing()) {

			momentDlg.setCloseAction(true);
			momentDlg.dismiss();
		}
	}

	/**
	 * False before the first dialog has been created.
	 */
	public boolean isMomentShowing() {

		return momentDlg != null && momentDlg.isShowing();
	}

}
