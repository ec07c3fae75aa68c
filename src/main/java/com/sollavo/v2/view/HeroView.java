/*
 * Displays a header with a title, an optional subtitle, a like control and a large image loaded
 * with Picasso. The layout file is chosen by the locale's text direction. setShow, setSong and
 * setPost fill the texts, start the image load and set the isSongHero flag. Each load reports back
 * through the Picasso Callback: onSuccess can show the whole image over a blurred copy of itself,
 * and onError forgets the URL so that it can be loaded again. setImage skips a reload when asked
 * for the URL it already holds.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class HeroView extends FrameLayout implements Callback {
    public static final String HERO_VIEW_TAG = "HeroViewTag";

    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private LikeView mLikeView;

    private RatioImageView mIvImage;
    private String mImageUrl;
    private boolean useMeasuredDimm = false;
    private boolean mBlurBackground;
    private boolean isSongHero = false;
    private ImageUtils mImageUtils;
    /**
     * Aspect ratio handed to the image view on each setImage call; it is 0.0 until setImageRatio
     * or setPost sets it.
     */
    private float imageRaio;
    LinearLayout aboutShowContainer;

    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        int layoutId;
        if (LocaleUtils.getInstance().isRtlLocale()){
             layoutId = R.layout.view_hero_rtl;
        } else {
            layoutId = R.layout.view_hero;
        }
        LayoutInflater.from(context).inflate(layoutId, this, true);


        // In the layout editor no children are looked up, so these fields remain null there.
        if (!isInEditMode()) {
            mTvTitle = (TextView) findViewById(R.id.hero_title);
            mTvSubtitle = (TextView) findViewById(R.id.hero_subtitle);
            mLikeView = (LikeView) findViewById(R.id.hero_like_view);
            mIvImage = (RatioImageView) findViewById(R.id.hero_img);
            aboutShowContainer = (LinearLayout) findViewById(R.id.about_show);
            mImageUtils = new ImageUtils(context);

            // Gives this view the transition name "hero", by which shared-element transitions
            // match it.
            ViewCompat.setTransitionName(this, "hero");
        }
    }
    public RatioImageView getImageView() {
        return mIvImage ;
    }

    public void setBlurBackground(boolean blurBackground) {
        this.mBlurBackground = blurBackground;
    }

    public void setShowInfoVisibility(boolean visibility) {
        int toApply = visibility ? View.VISIBLE: View.GONE;
        aboutShowContainer.setVisibility(toApply);
    }

    public void configureHeroImage() {
        // Inside this FrameLayout subclass, LayoutParams is FrameLayout.LayoutParams; it replaces
        // the image's own params so the image fills the whole view.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mIvImage.setLayoutParams(params);
        mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }


    public void setShow(ShowModel showModel) {
        setTitle(showModel.getName());
        setSubtitle(showModel.getDescription());
        setImage(showModel.getImageUrl());
        isSongHero = false;
        mLikeView.setShow(showModel);
    }

    /**
     * Unlike the other overload, this one takes the image URL separately and leaves the like view
     * bound to whatever it showed before.
     */
    public void setShow(ShowModel showModel, String imageUrl) {
        setTitle(showModel.getName());
        setSubtitle(showModel.getDescription());
        setImage(imageUrl);
        isSongHero = false;
    }

    public void setSong(SongModel songModel) {
        setTitle(songModel.getTitle());
        setSubtitle(songModel.getArtist());
        setImage(songModel.getImageUrl());
        isSongHero = true;
        mLikeView.setSong(songModel);
    }

    public void setPost(PostModel postModel) {
        setTitle(postModel.getTitle());
        setSubtitle(postModel.getSubtitle());
        // The ratio is stored and also applied at once, because setImage returns early for an
        // unchanged URL and would then not reapply it; 1.7777778f is the fallback handed to
        // getImageRatio.
        setImageRatio((float)postModel.getImageRatio(1.7777778f));
        mIvImage.setImageRatio(imageRaio);
        setImage(postModel.getImageUrl());
        isSongHero = false;
        mLikeView.setSong(postModel.getSong());
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }
    public void needToUseMeasuredDimm(boolean use) {
        useMeasuredDimm = use;
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setTitleIcon(int resId) {
        mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        // getCompoundPaddingRight includes the right padding, the icon width and the drawable
        // padding, so copying it to the subtitle ends both texts at the same edge.
        int padding = mTvTitle.getCompoundPaddingRight();
        mTvSubtitle.setPadding(mTvSubtitle.getPaddingLeft(), mTvSubtitle.getPaddingTop(), padding, mTvSubtitle.getPaddingBottom());
    }

    public void setSubtitle(CharSequence subtitle) {
        // Null or empty text hides the subtitle and leaves its previous text in place.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(View.VISIBLE);
        } else {
            mTvSubtitle.setVisibility(View.GONE);
        }
    }


    public void cancelPicassoRequest() {
        // Cancels a pending load into the image view. mImageUrl keeps its value, so a later
        // setImage with that URL returns early.
        Picasso.with(getContext()).cancelRequest(mIvImage);
    }

    public void hideChooserViewIfVisible() {
        mLikeView.hideChooserViewIfVisible();
    }

    public void hideLikeView() {
        mLikeView.setVisibility(View.INVISIBLE);
    }

    public void showLikeView() {
        mLikeView.setVisibility(View.VISIBLE);
    }

    public void setImageRatio(float ratio) {
        imageRaio = ratio;
    }

    public void setImage(String imageUrl) {
        // Skips the load only when a non-empty URL is held and equals the new one; after onError
        // clears it, the same URL loads again.
        if (!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(imageUrl)) {
            return;
        }
        mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIvImage.setImageRatio(imageRaio);
        mImageUrl = imageUrl;
        Picasso picasso = Picasso.with(getContext());
        // The placeholder and the error image are both the current station's logo resource. The
        // memory cache is neither read nor written, and the tag groups all hero requests for
        // Picasso's tag-based pause, resume and cancel.
        RequestCreator requestCreator = picasso
                .load(imageUrl)
                .placeholder(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId())
                .error(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId())
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .tag(HERO_VIEW_TAG)
                ;

        // Passing this view as the callback routes the result to onSuccess or onError.
        requestCreator.into(mIvImage, this);
    }

    @Override
    public void onSuccess() {
        // With blurring on, FIT_CENTER shows the whole image, and the blurred copy set as the
        // background fills the space around it.
        if (mBlurBackground) {
            mIvImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {

                Bitmap bitmap = ((BitmapDrawable) mIvImage.getDrawable()).getBitmap();

                if (bitmap != null) {
                    // The blur works on a copy, so the bitmap shown in the image view is never
                    // passed to getBlurredBackground.
                    Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
                    if (copy != null) {
                        Bitmap resultBitmap = mImageUtils.getBlurredBackground(copy, 160, 90);
                        if (resultBitmap != null && !resultBitmap.isRecycled()) {
                            ImageUtils.setBackground(mIvImage, resultBitmap);
                        }
                    }
                }
            } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                // On any of the listed failures the image falls back to CENTER_CROP, which fills
                // the view without needing a background.
                Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                e.printStackTrace();
                mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    }

    @Override
    public void onError() {
        Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
        // Clearing the URL disables setImage's same-URL guard, so the next call with this URL
        // retries the load.
        mImageUrl = null;
        mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
