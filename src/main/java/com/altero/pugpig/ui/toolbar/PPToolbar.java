package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A toolbar whose icons are the theme's list for it: "<id name>.Icons", each a dictionary with
 * "Name" and "Show" ("always", "never", or on the bar if there is room). Its icons provider
 * (PPToolbarIcons unless another is set) decides each icon's visibility, label and drawables; a
 * click goes to the delegate first, then to the provider. Colours: "<id name>.BackgroundColor"
 * and "<id name>.TintColor" (the title's colour).
 */
public class PPToolbar extends Toolbar {
	private final String name;
	private final ArrayList<String> iconNames = new ArrayList<>();
	private final HashMap<String, Boolean> iconValidity = new HashMap<>();
	private PPToolbarIconsProvider iconsProvider = new PPToolbarIcons();
	private PPToolbarDelegate delegate;
	private int tintColor;

	public PPToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		name = getId() != NO_ID ? getResources().getResourceEntryName(getId()) : "toolbar";
		iconsProvider.init(this);
		getMenu();
		setOnMenuItemClickListener(item -> {
			String icon = iconNames.get(item.getItemId());
			if (item.isCheckable()) {
				item.setChecked(!item.isChecked());
				item.setIcon(item.isChecked() ? iconsProvider.selectedIconResourceID(icon) : iconsProvider.iconResourceID(icon));
			}
			return iconClicked(icon);
		});
		setBackgroundColor(backgroundColor());
		setTintColor(PPTheme.currentTheme().colorForKey(name + ".TintColor", Color.BLACK));
		resetIcons();
	}

	public void setDelegate(PPToolbarDelegate delegate) {
		this.delegate = delegate;
	}

	public PPToolbarIconsProvider iconsProvider() {
		return iconsProvider;
	}

	/**
	 * An invalid icon is left off the bar, whatever its provider says.
	 */
	public void setIconValidity(String icon, boolean valid) {
		iconValidity.put(icon, valid);
	}

	/**
	 * Puts the theme's icons on the bar again, as the provider and their validity say now.
	 */
	public void resetIcons() {
		Menu menu = getMenu();
		menu.clear();
		iconNames.clear();
		for (Object entry : PPTheme.currentTheme().arrayForKey(name + ".Icons")) {
			String icon = (String) ((Dictionary) entry).objectForKey("Name");
			if (!iconsProvider.iconVisible(icon) || Boolean.FALSE.equals(iconValidity.get(icon)))
				continue;
			int text = iconsProvider.textResourceID(icon);
			MenuItem item = menu.add(Menu.NONE, iconNames.size(), Menu.NONE, text != 0 ? getContext().getString(text) : icon);
			iconNames.add(icon);
			item.setShowAsAction(iconsProvider.iconAction((String) ((Dictionary) entry).objectForKey("Show")));
			int selected = iconsProvider.selectedIconResourceID(icon);
			Drawable normal = iconsProvider.iconResourceID(icon) != 0 ? ContextCompat.getDrawable(getContext(), iconsProvider.iconResourceID(icon)) : null;
			item.setCheckable(selected != 0 && normal != null);
			item.setIcon(normal);
		}
	}

	/**
	 * Handles a click on the icon: the delegate first, then the provider.
	 * @return whether either handled it
	 */
	protected boolean iconClicked(String icon) {
		return (delegate != null && delegate.handleIconClick(icon)) || iconsProvider.handleClick(icon);
	}

	public int backgroundColor() {
		return PPTheme.currentTheme().colorForKey(name + ".BackgroundColor", Color.WHITE);
	}

	public int tintColor() {
		return tintColor;
	}

	public void setTintColor(int color) {
		tintColor = color;
		setTitleTextColor(color);
		Drawable overflow = getOverflowIcon();
		if (overflow != null)
			overflow.mutate().setTint(color);
	}
}
