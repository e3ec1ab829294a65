/*
 * Launches the app under Robolectric with native graphics on a fixed 411 by 731 dp screen, then
 * dumps the storefront twice: as an indented outline of its visible views and as a drawn bitmap.
 * The outline comes from print's recursive walk of the content view. The bitmap step lays the
 * decor view out again first, so its size matches the window.
 */
package com.altero.pugpig;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.support.AppTest;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under its host: the stub server, then the launcher activity; prints what the
 * screen shows and saves it as target/storefront.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		DocumentPickerViewController storefront = launchWithDocuments();
		// Three more seconds of main-looper time let work posted after the documents first
		// appeared run before the outline and picture are taken.
		idle(3000);
		View screen = storefront.getWindow().getDecorView();
		System.out.println("== " + storefront.getClass().getSimpleName() + " ==");
		print(storefront.findViewById(android.R.id.content), "");

		// Measuring with EXACTLY specs at the window's own size and laying out again settles every
		// child's bounds right before the tree is drawn into the bitmap.
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/storefront.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/storefront.png");
	}

	/**
	 * Hidden views are skipped together with their whole subtree, and so are leaf views that have
	 * no width yet. An unmeasured group is still walked, since its children may have a size.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE || (view.getWidth() == 0 && !(view instanceof ViewGroup)))
			return;
		// A toolbar becomes a single line made of its title, if any, and its menu titles joined by
		// commas, for example "[toolbar] Editions icons: Search, Wishlist". Its children are not
		// visited.
		if (view instanceof PPToolbar) {
			Menu menu = ((PPToolbar) view).getMenu();
			StringBuilder icons = new StringBuilder();
			for (int i = 0; i < menu.size(); i++)
				icons.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
			System.out.println(indent + "[toolbar] " + (((PPToolbar) view).getTitle() != null ? ((PPToolbar) view).getTitle() + " " : "") + "icons: " + icons);
			return;
		}
		if (view instanceof PromoSlot)
			System.out.println(indent + "[promo] " + ((PromoSlot) view).link());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		// Children get two more spaces of indent only when their group has more than one child, so
		// chains of single-child wrappers don't push the text rightward.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 1 ? indent + "  " : indent);
	}
}
