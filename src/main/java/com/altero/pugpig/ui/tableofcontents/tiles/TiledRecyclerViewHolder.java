/*
 * Binds one section row: a header with a title, an expand icon and a drag icon, above a horizontal
 * scroller of ArticleView tiles. bindData applies the colors and, when the section changes,
 * rebuilds the tiles and sets the edit-mode transition. Attaching the scroller runs
 * updateSectionState, which animates the icon and the row, and finishedExpanding then completes an
 * Enabling or Disabling transition by swapping the expand and drag icons. Header clicks toggle
 * expansion. Tile clicks move the selection, store its token in a static field that all holders
 * share, and scroll the tile into view.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;

import java.util.ArrayList;

public class TiledRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	/**
	 * Shared by every holder, so a row rebuilt later still marks the tile whose token matches as
	 * selected.
	 */
	public static PPUniquePageToken selectedArticleToken = null;
	/**
	 * When true, bindData paints the article row with the section's background instead of the
	 * ArticleRow theme color.
	 */
	public static boolean articleRowHasSameBgColorAsSection = false;

	/**
	 * Enabling and Disabling are pending states. finishedExpanding turns them into Enabled and
	 * Disabled once an animation ends.
	 */
	private enum EditModeState { Disabled, Enabled, Enabling, Disabling };

	private final TextView sectionTitle;
	private final ImageView expandImage;
	private final ImageView dragImage;
	private final HorizontalScrollView horizontalScrollView;
	private final RecyclerViewDelegate recyclerViewDelegate;
	private final LinearLayout linearLayout;

	/**
	 * isAttached gates updateSectionState. isExpanding blocks clicks and defers updates while an
	 * animation runs. isClick keeps the loaded animation durations; otherwise every duration is
	 * set to 0.
	 */
	private boolean isAttached = false;
	private boolean isExpanding = false;
	private boolean isClick = false;
	private EditModeState editModeState = EditModeState.Disabled;

	private Section section = null;
	/**
	 * The theme's section background, used whenever a section's own background is 0x10101.
	 */
	private int sectionBackgroundColor = 0x10101;

	public TiledRecyclerViewHolder(View itemLayoutView, RecyclerViewDelegate recyclerViewDelegate) {
		super(itemLayoutView);

		sectionTitle = itemLayoutView.findViewById(R.id.sectionTitle);
		expandImage = itemLayoutView.findViewById(R.id.expand_group);
		dragImage = itemLayoutView.findViewById(R.id.drag_section);

		horizontalScrollView = itemLayoutView.findViewById(R.id.horizontal_list);

		linearLayout = itemLayoutView.findViewById(R.id.linear_layout);

		itemView.setOnClickListener(this);

		this.recyclerViewDelegate = recyclerViewDelegate;

		// Section state and selection are applied on attach, not in bindData. Passing null keeps
		// each tile's selection and only scrolls to the selected tile and repaints.
		horizontalScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) {
				isAttached = true;
				updateSectionState();
				updateArticleViews(null);
			}

			@Override public void onViewDetachedFromWindow(View v) {
				isAttached = false;
			}
		});

		PPTheme theme = PPTheme.currentTheme();

		sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
		PPTheme.setMaterialBackgroundColor(itemView, sectionBackgroundColor);

		int color = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Section.TextColor"), sectionBackgroundColor);
		sectionTitle.setTextColor(color);

		Font font = theme.fontForKey("TableOfContents.Section.Font", 22f);
		sectionTitle.setTypeface(font.typeface);
		sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

		expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, color));
		dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, color));

		PPTheme.setMaterialBackgroundColor(horizontalScrollView, theme.colorForKey("TableOfContents.ArticleRow.BackgroundColor"));
	}

	/**
	 * A section background other than 0x10101 wins. Otherwise the theme color from the constructor
	 * is used, and the title color is then resolved against whichever background was chosen.
	 */
	public void bindData(final Section newSection, final ArrayList<Article> newArticles, final boolean editMode) {
		int bgColor;

		if (newSection.backgroundColor() != 0x10101) {
			bgColor = newSection.backgroundColor();
		} else {
			bgColor = sectionBackgroundColor;
		}

		PPTheme.setMaterialBackgroundColor(itemView, bgColor);

		if (articleRowHasSameBgColorAsSection) {
			PPTheme.setMaterialBackgroundColor(horizontalScrollView, bgColor);
		}

		int color;
		if (newSection.color() != 0x10101) {
			color = newSection.color();
		} else {
			color = PPTheme.colorForBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.Section.TextColor"), bgColor);
		}
		sectionTitle.setTextColor(color);
		expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, color));
		dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, color));

		// A new section resets the article row; otherwise only a changed editMode starts a transition
		if (section != newSection) {
			section = newSection;

			linearLayout.removeAllViews();

			sectionTitle.setText(section.title());

			// For example, a new section bound with editMode false becomes Disabling, and the
			// first animation that finishes turns it Disabled and shows the expand icon.
			editModeState = (editMode ? EditModeState.Enabling : EditModeState.Disabling);
		} else if (editMode && editModeState != EditModeState.Enabled) {
			editModeState = EditModeState.Enabling;
		} else if (!editMode && editModeState != EditModeState.Disabled) {
			editModeState = EditModeState.Disabling;
		}

		// Add articles
		if (linearLayout.getChildCount() == 0) {
			for (final Article article : newArticles) {
				ArticleView articleView = new ArticleView(linearLayout.getContext(), article, recyclerViewDelegate);

				// A tile with a null token is never marked selected.
				boolean isSelected = (article.token() != null && article.token().equals(TiledRecyclerViewHolder.selectedArticleToken));
				articleView.setOnClickListener(articleClicked);
				articleView.setTag(article.token());
				articleView.setSelected(isSelected);
				articleView.updateCard();

				linearLayout.addView(articleView);
			}
		}
	}

	/**
	 * Acts only while attached. While an animation runs it posts itself again every 500 ms until
	 * isExpanding clears.
	 */
	private void updateSectionState() {
		if (isAttached) {
			if (editModeState == EditModeState.Disabling) {
				showDragIcon(false);
			}

			if (!isExpanding) {
				// Enabling forces the collapsed state, so entering edit mode collapses the row
				// whatever section.expanded() says.
				boolean showExpanded = section.expanded() && editModeState != EditModeState.Enabling;

				animateIcon(showExpanded);

				animateSection(showExpanded);
			} else {
				// try again in 500ms
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateSectionState();
					}
				}, 500L);
			}
		}
	}

	/**
	 * The icon rotates only in Disabled or Disabling; while edit mode is Enabling or Enabled it is
	 * left untouched.
	 */
	private void animateIcon(boolean showExpanded) {
		if (editModeState == EditModeState.Disabled || editModeState == EditModeState.Disabling) {
			if (showExpanded) {
				Animation rotateExpandAnim = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_expand);

				if (!isClick) {
					rotateExpandAnim.setDuration(0);
				}

				expandImage.startAnimation(rotateExpandAnim);
			} else {
				Animation rotateCollapseAnim = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_collapse);

				if (!isClick) {
					rotateCollapseAnim.setDuration(0);
				}

				expandImage.startAnimation(rotateCollapseAnim);
			}
		}
	}

	/**
	 * Does nothing when edit mode is Enabled. Otherwise it sets isExpanding, which
	 * finishedExpanding clears when the animation ends.
	 */
	private void animateSection(boolean showExpanded) {
		if (editModeState != EditModeState.Enabled) {
			isExpanding = true;

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (showExpanded) {
					// get the final radius for the clipping circle
					int finalRadius = Math.max(horizontalScrollView.getWidth(), horizontalScrollView.getHeight());

					Animator anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, 0f, finalRadius);

					if (!isClick) {
						anim.setDuration(0);
					}

					anim.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);

							finishedExpanding();
						}
					});

					// Make the view visible and start the animation
					horizontalScrollView.setVisibility(View.VISIBLE);
					anim.start();
				} else {
					// get the initial radius for the clipping circle
					int initialRadius = horizontalScrollView.getWidth();

					Animator anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, initialRadius, 0f);

					if (!isClick) {
						anim.setDuration(0);
					}

					anim.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);

							// The scroller is hidden only after the shrinking reveal ends, so the
							// animation stays visible the whole time.
							horizontalScrollView.setVisibility(View.GONE);

							finishedExpanding();
						}
					});

					// start the animation
					anim.start();
				}
			} else {
				// Before Lollipop, view animations are used and have no end callback here, so
				// finishedExpanding is posted after the animation's duration, which is 0 unless
				// this came from a click.
				if (showExpanded) {
					Animation scaleExpandAnim = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_expand);

					if (!isClick) {
						scaleExpandAnim.setDuration(0);
					}

					horizontalScrollView.setVisibility(View.VISIBLE);

					horizontalScrollView.startAnimation(scaleExpandAnim);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finishedExpanding();
						}
					}, scaleExpandAnim.getDuration());
				} else {
					Animation scaleCollapseAnim = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_collapse);

					if (!isClick) {
						scaleCollapseAnim.setDuration(0);
					}

					horizontalScrollView.startAnimation(scaleCollapseAnim);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							horizontalScrollView.setVisibility(View.GONE);

							finishedExpanding();
						}
					}, scaleCollapseAnim.getDuration());
				}
			}
		}
	}

	/**
	 * For example, Enabling after the collapse animation becomes Enabled and swaps the expand icon
	 * for the drag icon; Disabled and Enabled stay unchanged.
	 */
	private void finishedExpanding() {
		isExpanding = false;
		isClick = false;

		if (editModeState == EditModeState.Enabling) {
			editModeState = EditModeState.Enabled;

			showDragIcon(true);
		} else if (editModeState == EditModeState.Disabling) {
			editModeState = EditModeState.Disabled;

			showDragIcon(false);
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored during an animation and in every edit-mode state except Disabled.
		if (!isExpanding && editModeState == EditModeState.Disabled ) {
			isClick = true;

			// The section is toggled first, the delegate is told the section title and new state,
			// and then the change is animated.
			section.setExpanded(!section.expanded());

			recyclerViewDelegate.sectionExpand(section.title(), section.expanded());

			updateSectionState();
		}
	}

	/**
	 * The tile's tag holds its article token, set in bindData, and that token is what the delegate
	 * receives.
	 */
	private final View.OnClickListener articleClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArticleView articleView = (ArticleView) v;
			updateArticleViews(articleView);

			if (recyclerViewDelegate != null) {
				recyclerViewDelegate.contentsItemClicked((PPUniquePageToken) v.getTag());
			}
		}
	};

	/**
	 * With a non-null argument, only the tile equal to it becomes selected. With null, selections
	 * are left as they are. Each selected tile then updates the shared token and scrolls into
	 * view, and every tile is repainted.
	 */
	private void updateArticleViews(ArticleView newSelectedArticleView) {
		for (int j = 0; j < linearLayout.getChildCount(); j++) {
			final ArticleView articleView = (ArticleView) linearLayout.getChildAt(j);

			if (newSelectedArticleView != null) {
				articleView.setSelected(articleView.equals(newSelectedArticleView));
			}

			if (articleView.isSelected()) {
				selectedArticleToken = (PPUniquePageToken) articleView.getTag();

				// A width of 0 means the tile is not laid out yet, so the scroll waits for the
				// first draw. The listener removes itself right after that draw, since removing it
				// during the draw throws.
				if (articleView.getWidth() == 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					articleView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
						@Override @SuppressLint("NewApi")
						public void onDraw() {
							final ViewTreeObserver.OnDrawListener listener = this;
							articleView.post(new Runnable() {
								@Override
								public void run() {
									articleView.getViewTreeObserver().removeOnDrawListener(listener);

									scrollTo(articleView);
								}
							});
						}
					});
				} else {
					scrollTo(articleView);
				}
			}

			articleView.updateCard();
		}
	}

	private void scrollTo(ArticleView articleView) {
		// The tile is placed half its width left of the scroll edge when there are several tiles.
		// For example, a tile with left 300 and width 200 gives x = 300 - 100 = 200; a lone tile
		// scrolls to its left edge.
		float centeredWidthRatio = (linearLayout.getChildCount() > 1) ? 0.5f : 0.0f;
		int x = articleView.getLeft() - (int)(articleView.getWidth() * centeredWidthRatio);

		horizontalScrollView.scrollTo(x, 0);
	}

	private void showDragIcon(boolean showDragIcon) {
		// The expand and drag icons share one slot, and exactly one of them is visible at a time.
		expandImage.setVisibility(showDragIcon ? View.GONE : View.VISIBLE);
		dragImage.setVisibility(showDragIcon ? View.VISIBLE : View.GONE);
	}
}
