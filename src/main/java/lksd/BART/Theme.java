/*
 * Loads color themes from the themes.txt asset into a static list, each theme holding a fixed
 * array of parsed colors, and applies one theme by name. Applying copies the theme's colors into
 * public static fields and into the text styles of the main views, then redraws those views and
 * bars. readThemes must run before setColorTheme or getColor, because both search the list it
 * builds. The gradient fields set when a theme is applied feed the make*Drawable methods, so
 * drawables built before a theme change keep the old colors.
 */
package lksd.BART;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;

public class Theme
	{
	/**
	 * Loaded themes in file order; a theme's position here also picks its player highlight color.
	 */
	static ArrayList<Theme> theme = new ArrayList<Theme>();
	/**
	 * Empty until readThemes takes the first theme name read, or setColorTheme sets it.
	 */
	public static String colorTheme = "";
	public static int colorText = Color.BLACK;
	public static int colorTextSelected = Color.RED;
	public static int colorBackground = Color.WHITE;
	public static int colorPlayerHighlight = Color.WHITE;
	public static int colorTitleBarText = Color.WHITE;
	public static int colorNavigationBarButtonText = Color.BLACK;
	public static int colorPlayerBarButtonText = Color.BLACK;
	public static int colorVerseNormal = Color.BLUE;
	public static int colorSearchTarget = Color.BLUE;
	public static int btnGradientStart = Color.parseColor("#c0c0c0");
	public static int btnGradientEnd = Color.parseColor("#f0f0f0");
	public static int titleBtnGradientStart = Color.parseColor("#c0c0c0");
	public static int titleBtnGradientEnd = Color.parseColor("#f0f0f0");
	public static int navBtnGradientStart = Color.parseColor("#c0c0c0");
	public static int navBtnGradientEnd = Color.parseColor("#f0f0f0");
	public static int playerBtnGradientStart = Color.parseColor("#c0c0c0");
	public static int playerBtnGradientEnd = Color.parseColor("#f0f0f0");
	/**
	 * Indexed by the applied theme's list position; themes beyond the end of this array get a gray
	 * fallback.
	 */
	private static int playerHighlightColor[] =
		{
		 Color.parseColor("#FAFAD2"), // gold - cream
		 Color.parseColor("#203040"),  // dark blue gray
		 Color.parseColor("#e0FFe0"),  // light green whiteish
		 Color.parseColor("#c0FFFF"),  // light blue whiteish
		 Color.parseColor("#FFFFc0")   // light yellow whiteish

		};

	//------------------------------------------------------------------------
	private String name;
	/**
	 * Slots 0 to 53 are text style colors; 54 is background, 55 title bar text, 56 player bar
	 * button text, 57 navigation bar button text, 58 to 65 four start/end gradient pairs (button,
	 * title, nav, player), 66 search target. Slots a theme's lines never reach stay 0.
	 */
	private int styleColor[] = new int[67];

	//------------------------------------------------------------------------
	public Theme(String name)
		{
		this.name = name;
		}

	//------------------------------------------------------------------------
	public static void setColorTheme(String themeName)
		{
		colorTheme = themeName;
		boolean found = false;

		// If the name is not found, the first loaded theme is chosen and the search repeats; with
		// an empty list the method returns without redrawing anything.
		while(!found)
			{
			for(int idx = 0;idx < Theme.theme.size();idx++)
				{
				if(colorTheme.equals(Theme.theme.get(idx).name))
					{
					Theme th = Theme.theme.get(idx);

					// Slots 0, 1 and 6 double as the plain text, selected text and normal verse
					// colors.
					colorText = th.styleColor[0];
					colorTextSelected = th.styleColor[1];
					colorVerseNormal = th.styleColor[6];
					for(int i = 0;i < 54;i++)
						BART.mainView.textStyle.setFontColor(i, th.styleColor[i]);
					// Declared outside the loop so it ends at 54 and the reads below continue from
					// the background slot onward.
					int idx1;
					for(idx1 = 0;idx1 < 54;idx1++)
						BART.mainViewLower.textStyle.setFontColor(idx1, th.styleColor[idx1]);
					colorBackground = th.styleColor[idx1++];
					// Uses the list position, not a style slot: the third theme (idx 2) gets the
					// third entry, while a sixth theme (idx 5) falls past the array and gets gray.
					if(idx < playerHighlightColor.length) colorPlayerHighlight = playerHighlightColor[idx];
					else colorPlayerHighlight = Color.parseColor("#c0c0c0");
					colorTitleBarText = th.styleColor[idx1++];
					colorPlayerBarButtonText = th.styleColor[idx1++];
					colorNavigationBarButtonText = th.styleColor[idx1++];
					btnGradientStart = th.styleColor[idx1++];
					btnGradientEnd = th.styleColor[idx1++];
					titleBtnGradientStart = th.styleColor[idx1++];
					titleBtnGradientEnd = th.styleColor[idx1++];
					navBtnGradientStart = th.styleColor[idx1++];
					navBtnGradientEnd = th.styleColor[idx1++];
					playerBtnGradientStart = th.styleColor[idx1++];
					playerBtnGradientEnd = th.styleColor[idx1++];
					colorSearchTarget = th.styleColor[idx1++];

					found = true;
					break;
					}
				}

			if(!found)
				{
				if(theme.size() > 0)
					{
					BART.debug("Theme " + colorTheme + " not found. Setting to " + theme.get(0).name);
					colorTheme = theme.get(0).name;
					// Restarts the search with the first theme's name, which matches on the next
					// pass, so the loop ends there.
					continue;
					}
				BART.debug("Error: No themes found to choose from");
				return;
				}
			}

		// Reached only after a theme was applied, so views and bars pick up the new colors.
		BART.mainView.reDraw();
		if(BART.bSplitLayout && BART.mainViewLower != null) BART.mainViewLower.reDraw();
		BART.titleBar.resetColors();
		BART.navigationBar.resetColors();
		BART.playerBar.resetColors();
		}

	//------------------------------------------------------------------------
	public static int getColor(int styleCode)
		{
		// Looks up the current theme by name each call; returns 0 when no theme has that name.
		// styleCode must be within 0 to 66.
		for(int idx = 0;idx < theme.size();idx++)
			{
			if(colorTheme.equals(theme.get(idx).name))
				{
				Theme th = theme.get(idx);
				return(th.styleColor[styleCode]);
				}
			}
		return 0;
		}

	//------------------------------------------------------------------------
	public static StateListDrawable makeButtonDrawable()
		{
		// Rounded 3 px corners and a 1 px black border; the title variant below has square corners
		// and a zero-width stroke.
		return makeSelector(btnGradientStart, btnGradientEnd, 3.0f, 1, Color.BLACK);
		}

	//------------------------------------------------------------------------
	public static StateListDrawable makeTitleButtonDrawable()
		{
		return makeSelector(titleBtnGradientStart, titleBtnGradientEnd, 0.0f, 0, 0);
		}

	//------------------------------------------------------------------------
	public static StateListDrawable makeNavButtonDrawable()
		{
		return makeSelector(navBtnGradientStart, navBtnGradientEnd, 0.0f, 1, Color.BLACK);
		}

	//------------------------------------------------------------------------
	public static StateListDrawable makePlayerButtonDrawable()
		{
		return makeSelector(playerBtnGradientStart, playerBtnGradientEnd, 0.0f, 1, Color.BLACK);
		}

	//------------------------------------------------------------------------
	private static StateListDrawable makeSelector(int color1, int color2, float crnrDim, int strkWidth, int strkColor)
		{
        StateListDrawable res = new StateListDrawable();
        // The unpressed state runs color1 at top to color2 at bottom; the pressed state swaps them
        // so the button appears inverted while held.
        res.addState(new int[]{-android.R.attr.state_pressed}, makeGradientBackground(color1, color2, crnrDim, strkWidth, strkColor));
        res.addState(new int[]{android.R.attr.state_pressed},  makeGradientBackground(color2, color1, crnrDim, strkWidth, strkColor));
        return res;
		}

	//------------------------------------------------------------------------
	public static StateListDrawable makeSpinnerDrawable()
		{
		// Same gradient colors as ordinary buttons, but square, borderless and with a drop-down
		// arrow drawn on the right.
		return makeSpinnerSelector(btnGradientStart, btnGradientEnd, 0.0f, 0, Color.BLACK);
		}

	//------------------------------------------------------------------------
	private static StateListDrawable makeSpinnerSelector(int color1, int color2, float crnrDim, int strkWidth, int strkColor)
		{
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{-android.R.attr.state_pressed}, makeSpinnerGradientBackground(color1, color2, crnrDim, strkWidth, strkColor));
        res.addState(new int[]{android.R.attr.state_pressed},  makeSpinnerGradientBackground(color2, color1, crnrDim, strkWidth, strkColor));
        return res;
		}

	//------------------------------------------------------------------------
	private static Drawable makeGradientBackground(int color1, int color2, float crnrDim, int strkWidth, int strkColor)
		{
        int[] colors = { color1, color2 };
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradient.setCornerRadius(crnrDim);
        gradient.setStroke(strkWidth, strkColor);

        return gradient;
		}

	//------------------------------------------------------------------------
	private static Drawable makeSpinnerGradientBackground(int color1, int color2, float crnrDim, int strkWidth, int strkColor)
		{
        int[] colors = { color1, color2 };
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradient.setCornerRadius(crnrDim);
        gradient.setStroke(strkWidth, strkColor);
        
        DisplayMetrics dm = new DisplayMetrics();
        BART.BARTActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Squares the scaled density, so at scaledDensity 2 the arrow is 20*4 = 80 px wide and 40
        // px high in a 100 px wide bitmap, leaving a 20 px right margin.
        float density = dm.scaledDensity*dm.scaledDensity;
        int w = (int)(20*density);
        int h = (int)(10*density);
        Bitmap bmp = Bitmap.createBitmap(w + (int)(5*density), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        // Alpha 0 makes the whole bitmap transparent so only the triangle shows over the gradient.
        paint.setARGB(0,  0x99, 0x1d, 0x1d);
        canvas.drawPaint(paint);
        Path path = new Path();
        // Triangle with its flat edge along the top and its point at the bottom center, i.e. a
        // downward arrow.
        path.moveTo(1, 1);
        path.lineTo(w, 1);
        path.lineTo(w/2, h);
        path.lineTo(1, 1);
        path.close();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);

        BitmapDrawable triangle = new BitmapDrawable(bmp);
        // Right gravity pins the arrow bitmap to the right edge unscaled; the layer drawable
        // paints the gradient first and the arrow over it.
        triangle.setGravity(Gravity.RIGHT);
        Drawable[] layers = { gradient, triangle};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
        }

	//------------------------------------------------------------------------
	public static void readThemes()
		{
		Theme th = null;
		try
			{
			InputStream in = BART.assets.open("themes.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;

			// A fresh list, so calling this again replaces themes instead of appending duplicates.
			theme = new ArrayList<Theme>();
			int colorNbr = 0;
			while((line = br.readLine()) != null)
				{
				String trimmedLine = line.trim();
				if(trimmedLine != null && !"".equals(trimmedLine))
					{
					// Splits at the first space into a key and the rest; a line with no space is
					// reported as unparsable.
					String[] split = trimmedLine.split(" ", 2);
					if(split.length == 2)
						{
						// A "Theme <name>" line starts a new theme and resets the color counter to
						// slot 0.
						if("Theme".equals(split[0]))
							{
							if("".equals(colorTheme))
								colorTheme = split[1];

							th = new Theme(split[1]);
							theme.add(th);
							colorNbr = 0;
							}
						else if(colorNbr < th.styleColor.length)
							{
							// Any key other than Theme is not examined; its value fills the next
							// slot in order, so line order in the file decides which color means
							// what.
							th.styleColor[colorNbr++] = Color.parseColor(split[1]);
							}
						else
							{
							// Colors beyond the 67 slots are reported and dropped; earlier slots
							// are kept.
							BART.debug("readThemes", "Theme: Too many style colors " + trimmedLine, Level.SEVERE);
							BART.msg("readThemes: Theme: Too many style colors " + trimmedLine);
							}
						}
					else
						{
						BART.debug("readThemes", "Failed to parse theme line " + trimmedLine, Level.SEVERE);
						BART.msg("readThemes: Failed to parse theme line " + trimmedLine);
						}
					}
				}
			in.close();
			}
		catch(IOException e)
			{
			BART.debug("readThemes", "IOException on themes.txt asset " + e, Level.SEVERE);
			BART.msg("IOException on themes.txt asset " + e);
			}
		}

	//------------------------------------------------------------------------
	public static int getAddColor(int c)
		{
		// Returns the same opaque gray whatever c is.
		return(Color.argb(0xff, 0xa0, 0xa0, 0xa0));
		}

	//------------------------------------------------------------------------
	public static String getThemeName(int idx)
		{
		// idx follows readThemes file order, from 0 to getNbrThemes() - 1.
		return theme.get(idx).name;
		}

	//------------------------------------------------------------------------
	public static int getNbrThemes()
		{
		// Zero until readThemes has loaded at least one theme.
		return theme.size();
		}
	}
