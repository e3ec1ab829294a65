/*
 * Builds one square card tile for a table-of-contents article. The constructor takes the text,
 * background and selection colors and the font from the current theme, and lets the article's own
 * colors replace them. It then inflates the card layout, sets the title and, if a delegate is
 * given, asks it to load a thumbnail into the card's image. Selection lives in a plain field, so
 * setSelected changes nothing on screen until updateCard repaints the card from that field.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;

public class ArticleView extends LinearLayout {
	private Font _articleFont;
	private int _articleTextColor;
	private int _articleBackgroundColor;
	private int _selectionBackgroundColor;
	private int _selectionTextColor;
	private boolean _selected = false;
	private TextView _title;
	private CardView _cardView;

	public ArticleView(Context context) {
		super(context);
	}
	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ArticleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArticleView(Context context, Article article, RecyclerViewDelegate recyclerViewDelegate) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);

		PPTheme theme = PPTheme.currentTheme();

		_articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
		_selectionBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
		// The selection text color is resolved against the selection background, so it depends on
		// both theme keys.
		_selectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.SelectionTextColor"), _selectionBackgroundColor);

		_articleTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Article.TextColor"), _articleBackgroundColor);
		// The theme font is looked up with a fallback size of 14 divided by the display scale.
		_articleFont = theme.fontForKey("TableOfContents.Article.Font", 14f / theme.displayScale());

		// An article color other than 0x10101 replaces the theme text color. It is set after the
		// colorForBackgroundColor step, so it is not resolved against the background.
		if (article.color() != 0x10101) {
			_articleTextColor = article.color();
		}

		if (article.backgroundColor() != 0x10101) {
			_articleBackgroundColor = article.backgroundColor();
		}

		// The tile is square, with each side equal to the article_item_height dimension, and it
		// has a 10 px margin on every side.
		int size = (int) getResources().getDimension(R.dimen.article_item_height);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
		layoutParams.setMargins(10, 10, 10, 10);
		setLayoutParams(layoutParams);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tableofcontents_tiled_article_item, this, true);

		_cardView = findViewById(R.id.card_view);

		// The card's first child must be a RelativeLayout, and that layout's child at index 0 must
		// be the ImageView passed to the delegate below.
		RelativeLayout cardLayout = (RelativeLayout)_cardView.getChildAt(0);
		_title = getTitleTextView(cardLayout);
		_title.setText(article.title());

		if (recyclerViewDelegate != null) {
			// The requested thumbnail size is 100 by 50, scaled to the display density.
			recyclerViewDelegate.loadImageViewForPageNumber((ImageView) cardLayout.getChildAt(0),
					article.pageNumber(), new Size(
							PPTheme.currentTheme().scaleToDisplayDensity(100f),
							PPTheme.currentTheme().scaleToDisplayDensity(50f)));
		}
	}

	/**
	 * The title is looked up by article_title, then by section_title, then as the first TextView
	 * among the children from index 1 on; index 0 is skipped. With no matching id and fewer than
	 * two children, null is returned.
	 */
	public static TextView getTitleTextView(RelativeLayout cardLayout) {
		// We don't know which control was used for the title and we don't want to force the use of one
		// so we try to find it by id but allow for one without an id.

		View child = cardLayout.findViewById(R.id.article_title);
		if (child == null) {
			child = cardLayout.findViewById(R.id.section_title);
		}
		if (child == null) {
			for (int i = 1 ; i < cardLayout.getChildCount() ; ++i)
			{
				child = cardLayout.getChildAt(i);

				if (child instanceof TextView) {
					break;
				}
			}
		}
		return (TextView) child;
	}

	/**
	 * This overrides setSelected without calling super, so only _selected changes and the view's
	 * own selected state stays as it was.
	 */
	@Override
	public void setSelected(boolean selected) {
		_selected = selected;
	}

	@Override
	public boolean isSelected() {
		return _selected;
	}

	/**
	 * Only the unselected branch sets the typeface and pixel size. A tile that is painted selected
	 * first keeps the inflated layout's font until it is painted unselected.
	 */
	public void updateCard() {
		if (_selected) {
			_cardView.setCardBackgroundColor(_selectionBackgroundColor);
			_title.setTextColor(_selectionTextColor);
		} else {
			_cardView.setCardBackgroundColor(_articleBackgroundColor);
			_title.setTextColor(_articleTextColor);
			_title.setTypeface(_articleFont.typeface);
			_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, _articleFont.size);
		}
	}


}
