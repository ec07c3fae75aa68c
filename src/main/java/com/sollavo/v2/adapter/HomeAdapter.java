/*
 * Drives the home screen list: an optional hero row at position 0, followed by one row per tile.
 * getItemViewType decides whether the hero row exists and what kind it is, from the hero type and
 * from whether a playing song or a current show is set. getItemCount and getTilePosition both ask
 * it about position 0 to decide whether to add one row and whether to shift tile indexes by one.
 * Most setters store state and call notifyDataSetChanged only when the value changed, and binding
 * reads that shared state directly. A flag chosen once in the constructor switches between two
 * tile layouts, each with its own text, image and sizing rules.
 */
package com.sollavo.v2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onHeroClick(ShowModel showModel, View view);
        void onTileClick(TileModel tileModel, int position, View imageView);
    }


	private static final String TAG = HomeAdapter.class.getSimpleName();
    /**
     * True picks the item_home_tile layout, sets the title text and leaves the image container's
     * size alone; false picks item_home_tile_new.
     */
    private boolean isTileHasMargins = false;

	private static final int TYPE_SHOW = 0;
	private static final int TYPE_SONG = 1;
	private static final int TYPE_FEED = 2;

	private static final float TILE_IMG_RATIO = 1f;

	private FeedModel.HeroType mHeroType;
	private ShowModel mCurrentShow;
	private SongModel mPlayingSong;
	private String mHeroImage;
	private final List<TileModel> mTiles = new ArrayList<>();
	private float mHeroRatio;

	private OnItemClickListener mListener;

	public HomeAdapter(Context context) {
		try {
            // Margins are used only when the client features ask for three columns and for tile
            // margins. With no features the flag stays false, and a NullPointerException while
            // reading them sets it true.
            ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
            if (model != null) {
                boolean isNew = model.getNumOfColumns() == 3;
                isTileHasMargins = isNew && model.getUseTileMargin();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isTileHasMargins = true;
        }
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mListener = l;
	}

	public void setCurrentShow(ShowModel show) {
		Log.d(TAG, "setting current show");
		// show must be non-null, because equals is called on it.
		boolean isSame = show.equals(mCurrentShow);
		if (!isSame){
			this.mCurrentShow = show;
		}
		//если смотрим на шоу
		if (mHeroType == null || mHeroType != FeedModel.HeroType.SONG) {
			if (!isSame)
			{
				Log.d(TAG, "current show is set");
				notifyDataSetChanged();
			}
		}
	}

	public void setPlayingSong(SongModel song) {
		Log.d(TAG, "setting current song");
		// A null song does not count as the same as a null stored song, so passing null while
		// nothing plays still stores null and refreshes.
		boolean isSame = mPlayingSong != null && mPlayingSong.equals(song);
		if (!isSame){
			this.mPlayingSong = song;
		}
		// Refreshes only when the hero type is unset or SONG, since other hero types never display
		// the song.
		if (mHeroType == null || mHeroType == FeedModel.HeroType.SONG) {
			if (!isSame) {
				Log.d(TAG, "current song is set");
				notifyDataSetChanged();
			}
		}
	}

	public void setHeroType(FeedModel.HeroType heroType) {
		if (mHeroType == null || mHeroType != heroType) {
			mHeroType = heroType;
			notifyDataSetChanged();
		}
	}

	public void setHeroImage(String heroImage) {
		// While no image is stored, any call refreshes the list, even one that passes null again.
		if (mHeroImage == null || !mHeroImage.equals(heroImage)) {
			mHeroImage = heroImage;
			notifyDataSetChanged();
		}
	}


	/**
	 * Copies the tiles; null leaves no tile rows, though a hero row may still be shown.
	 */
	public void setFeed(List<TileModel> tiles) {
		mTiles.clear();
		if(tiles != null) {
			mTiles.addAll(tiles);
		}
		notifyDataSetChanged();
	}

	public void setHeroRatio(float ratio) {
		// Uses an exact float comparison; the ratio is handed to the hero view on every bind.
		if (mHeroRatio != ratio) {
			mHeroRatio = ratio;
			notifyDataSetChanged();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		Log.e("Timing", "onCreateViewHolder");

		// TYPE_SHOW and TYPE_SONG rows both get a HeroView that is sized in code to full width;
		// only tile rows are inflated from a layout.
		if (viewType == TYPE_FEED) {
			int homeTileResId;
			if (isTileHasMargins) {
				homeTileResId = R.layout.item_home_tile;
			} else {
				homeTileResId = R.layout.item_home_tile_new;
			}
			// Inflating with the parent and false gives the tile the parent's layout params
			// without attaching it, because RecyclerView attaches the view itself.
			@SuppressLint({"InflateParams", "ViewHolder"}) View view = LayoutInflater.from(parent.getContext()).inflate(homeTileResId, parent, false);
			Log.e("Timing", "onCreateViewHolder. Created TileViewHolder");
			holder = new TileViewHolder(view);
		} else {
			HeroView heroView = new HeroView(parent.getContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			heroView.setLayoutParams(params);
			holder = new HeroViewHolder(heroView);
		}
		return holder;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Log.e("Timing", "BindViewHolder with position - " + position);
		// Dispatches on the holder's view type, which matches the holder class chosen in
		// onCreateViewHolder.
		if (holder.getItemViewType() == TYPE_FEED) {
			TileViewHolder viewHolder = (TileViewHolder) holder;
			viewHolder.bindTile();
		} else {
			HeroViewHolder viewHolder = (HeroViewHolder) holder;
			viewHolder.bindHero();
		}

	}

	@Override
	public int getItemCount() {
		// Adds one row when position 0 is a hero: 5 tiles with a show hero give 6 rows, and with
		// no hero they give 5.
		return mTiles.size()+ (getItemViewType(0) == TYPE_FEED?0:1);
	}

	/**
	 * Maps an adapter position to a tile index: with a hero row, adapter position 3 is tile 2;
	 * without one, positions equal indexes.
	 */
	private int getTilePosition(int position){
		return (getItemViewType(0) == TYPE_FEED?position:position-1);
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 can be a hero. SONG prefers the playing song and falls back to the
		// current show; SHOW and IMAGE need a current show. With neither set, or with no hero
		// type, position 0 is a tile.
		if (position == 0 && mHeroType != null) {
			switch (mHeroType) {
				case SONG:
					if (mPlayingSong != null)
						return TYPE_SONG;
					else if (mCurrentShow != null)
						return TYPE_SHOW;
					else
						break;
				case SHOW:
				case IMAGE:
					if (mCurrentShow != null)
						return TYPE_SHOW;
					else
						break;
			}
		}
		return TYPE_FEED;
	}

	/**
	 * Unlike getItemViewType, this also counts SHOW and IMAGE as a header when only a non-empty
	 * hero image is set.
	 */
	public boolean isHeader(int position) {
		if (position == 0 && mHeroType != null) {
			switch (mHeroType) {
				case SONG:
					return mPlayingSong != null || mCurrentShow != null;
				case SHOW:
				case IMAGE:
					return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
			}
		}
		return false;
	}

	public class HeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		HeroView heroView;

		public HeroViewHolder(View itemView) {
			super(itemView);
			heroView = (HeroView) itemView;
			heroView.needToUseMeasuredDimm(false);
			heroView.setBlurBackground(true);
			heroView.setOnClickListener(this);
		}

		@SuppressWarnings("ConstantConditions")
		public void bindHero() {

			heroView.setImageRatio(mHeroRatio);

			// An IMAGE hero with a non-empty image shows that image without the like view. Every
			// other TYPE_SHOW row, including a SONG hero falling back to its show, shows the
			// current show with the like view.
			switch (getItemViewType()) {
				case TYPE_SHOW:
					if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
						heroView.hideLikeView();
						heroView.setImage(mHeroImage);
					} else {
						heroView.showLikeView();
						heroView.setShow(mCurrentShow);
					}
					break;
				case TYPE_SONG:
					heroView.setSong(mPlayingSong);
					break;
			}
		}

		@Override
		public void onClick(View v) {
			// A click is reported only when the hero type is SHOW and the row still holds a show,
			// so SONG and IMAGE heroes don't reach this listener.
			if (mListener != null && mHeroType == FeedModel.HeroType.SHOW && HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW) {
				mListener.onHeroClick(mCurrentShow, heroView);
			}
		}
	}

	public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		TextView tvTitle;
		TwitterTextView tvSubtitle;
		ImageView ivImage;
		LinearLayout imagesContainer;


		public TileViewHolder(View itemView) {
			super(itemView);

			tvTitle = (TextView) itemView.findViewById(R.id.home_tile_title);

			// The title is right-aligned for right-to-left locales only in the margin layout.
			if (isTileHasMargins) {
				if (LocaleUtils.getInstance().isRtlLocale()) {
					tvTitle.setGravity(Gravity.RIGHT);
				}
			}
			tvSubtitle = (TwitterTextView) itemView.findViewById(R.id.home_tile_subtitle);
			ivImage = (ImageView) itemView.findViewById(R.id.home_tile_image);
			imagesContainer = (LinearLayout)itemView.findViewById(R.id.images_container);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mListener != null){
				// getAdapterPosition is read at click time. The -1 returned for a row that isn't
				// laid out stays negative after the header shift, so the click is ignored.
				int position = getTilePosition(getAdapterPosition());
				if (position >= 0){
					mListener.onTileClick(mTiles.get(position), position, itemView);
				}
			}
		}

		public void bindTile() {
			TileModel tile = mTiles.get(getTilePosition(getAdapterPosition()));
            // Only the margin layout gets title text. Both layouts get the type icon, placed on
            // the end side for right-to-left locales.
            if (isTileHasMargins) {
                tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
            }
            @DrawableRes int drResId = getDrawableResId(tile.getType());
            if (LocaleUtils.getInstance().isRtlLocale()) {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, drResId, 0);
            } else {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(drResId, 0, 0, 0);
            }
			// Formatting is left on only for Twitter tiles.
			tvSubtitle.setSuppressFormatting(tile.getType() != TileModel.Type.TWITTER);
			// The subtitle shows the tile title, except in the margin layout for non-stream tiles,
			// which show the tile subtitle.
			if (isTileHasMargins) {
				if ((tile.getType() == TileModel.Type.STREAM)) {
					tvSubtitle.setText(tile.getTitle());
				} else {
					tvSubtitle.setText(tile.getTileSubtitle());
				}
			} else {
				tvSubtitle.setText(tile.getTitle());
			}
            setImage(tile);
		}

		@DrawableRes
		private int getDrawableResId(TileModel.Type type) {
			@DrawableRes
			int resId;
            switch (type) {
                case VIDEO:
                    resId = R.drawable.ic_tile_video;
                    break;
                case LISTEN_AGAIN:
                case STREAM:
                    resId = R.drawable.ic_tile_listen;
                    break;
                case FACEBOOK:
                    resId = R.drawable.ic_tile_facebook;
                    break;
                case INSTAGRAM:
                    resId = R.drawable.ic_tile_instagram;
                    break;
                case TWITTER:
                    resId = R.drawable.ic_tile_twitter;
                    break;
                case PODCAST:
                    resId = R.drawable.ic_tile_podcast;
                    break;
                case PRIVATE_COLLECTION:
					resId = R.drawable.ic_tile_private_collection;
					break;
				case PAGE_LINK:
					resId = R.drawable.link;
					break;
                default:
                    resId = R.drawable.ic_tile_article;
                    break;
            }
            return resId;
        }

        public void setImage(TileModel tile) {
            String imageUrl = tile.getImageUrl();
            // An image is loaded only when the URL is non-empty and both thumbnail sizes are
            // nonzero. Otherwise any pending load into this recycled view is cancelled so a late
            // result can't appear, the view is hidden and the container shrinks to wrap its
            // content.
            if (!TextUtils.isEmpty(imageUrl) && ((tile.getThumbnailWidth() != 0.0) && (tile.getThumbnailHeight() != 0.0))) {
                ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso picasso = Picasso.with(itemView.getContext());
                // The station logo serves as the placeholder and is shown centered inside until
                // the load succeeds.
                RequestCreator creator = picasso.load(imageUrl)
                        .placeholder(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId());
                requestImage(creator);
            } else {
                Picasso.with(itemView.getContext()).cancelRequest(ivImage);
                ivImage.setVisibility(View.GONE);
                changeImageContainerSize(true);
            }
        }

        private void requestImage(RequestCreator creator) {
            ivImage.setVisibility(View.VISIBLE);
            // On success the scale type switches from the placeholder's CENTER_INSIDE to
            // FIT_CENTER with margins, or to CENTER_CROP without. A failed load hides the image,
            // just as a missing URL does.
            creator.into(ivImage, new Callback() {
                @Override
                public void onSuccess() {
                    if (isTileHasMargins) {
                        ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    changeImageContainerSize(false);
                }

                @Override
                public void onError() {
                    ivImage.setVisibility(View.GONE);
                    changeImageContainerSize(true);
                }
            });
        }

        /**
         * Only the layout without margins is resized. A hidden image makes the container wrap its
         * content; a shown one gets zero height and weight 60, so it takes its weighted share of
         * the parent's height.
         */
        private void changeImageContainerSize(boolean isHiddenImage) {
            if (!isTileHasMargins) {
                if (isHiddenImage) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    imagesContainer.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 60f);
                    imagesContainer.setLayoutParams(params);
                }
            }
        }
    }
}
