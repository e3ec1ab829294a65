/*
 * Builds a themed vertical panel with a title and a list of the documents DocumentManager holds
 * that are not downloaded. Tapping a row opens PPDocumentUtils' actions dialog for that document,
 * and the callback given to it refills the list and posts DOCUMENT_SET_CHANGED with this fragment
 * as the object. The adapter is made in onCreateView, so the list can only be filled after that.
 */
package com.altero.pugpig.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

/**
 * The wishlist popover: the documents not downloaded yet. Tapping one shows its actions.
 */
public class PPPopoverWishlist extends Fragment {
	private ArrayAdapter<Document> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PPTheme theme = PPTheme.currentTheme();
		int background = theme.colorForKey("Wishlist.BackgroundColor", Color.WHITE);
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(background);
		// Being clickable, the panel takes touches itself instead of letting them reach the views
		// under the popover.
		view.setClickable(true);

		// Passing the background lets the title fall back to black or white text when the theme
		// sets no Wishlist.Title.TextColor.
		Label title = theme.labelWithName("Wishlist.Title", 20, background);
		title.setText(PPStringUtils.getLocalizedString("pugpig_title_wishlist", "Wishlist"));
		title.setPadding(32, 32, 32, 16);
		view.addView(title);

		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, item, position, id) ->
				PPDocumentUtils.documentActionsDialog(adapter.getItem(position), document -> {
					showWishedDocuments();
					NotificationCenter.postNotification(DocumentManager.DOCUMENT_SET_CHANGED, this);
				}));
		// Height 0 with weight 1 gives the list all the height left below the title.
		view.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		showWishedDocuments();
		return view;
	}

	@SuppressWarnings("unchecked")
	private void showWishedDocuments() {
		// Refilled from scratch, so documents downloaded since the last fill drop out.
		adapter.clear();
		for (Document document : (ArrayList<Document>) DocumentManager.sharedManager().documents())
			if (!document.isDownloaded())
				adapter.add(document);
	}
}
