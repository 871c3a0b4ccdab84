package com.calvalio.TAT.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.calvalio.TAT.R;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo.LayoutType;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TransitBitmaps {
	/**
	 * Keyed by (layout, icon name), then by dot color, then by fill progress, so one icon can hold
	 * a bitmap for each color and level.
	 */
	static Map<Pair<MapLayerAnnotationInfo.LayoutType, String>, SparseArray<SparseArray<Bitmap>>> bitmapCache = new HashMap<Pair<MapLayerAnnotationInfo.LayoutType, String>, SparseArray<SparseArray<Bitmap>>>();
	
	/**
	 * Holds three layers per layout: shadow, outer shading, inner color band; filled once by
	 * loadLayoutBitmaps.
	 */
	private static Map<LayoutType, Bitmap[]> layoutBitmaps = new HashMap<MapLayerAnnotationInfo.LayoutType, Bitmap[]>(); 
	
	public static String getAvatarUrl(String avatarId) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(1);
		// The scale is formatted with at most one fraction digit and a point, whatever the device
		// locale.
		return "https://api.example/v3/avatars/" + avatarId + "?scale=" + nf.format(TransitLib.getImageScale());
	}
	
	/**
	 * interpolates between two colors. Colors are AARRGGBB.
	 * @param fraction - fraction of color 2 to include. 0 gives color1, 1 gives color2.
	 */
	public static int interpolateColor(int color1, int color2, float fraction) {
		// The alpha is shifted down without its sign, so an opaque color gives 255.
		int a1 = (color1 & 0xFF000000) >>> 24;
		int a2 = (color2 & 0xFF000000) >>> 24; 
		int r1 = (color1 & 0x00FF0000) >> 16;
		int r2 = (color2 & 0x00FF0000) >> 16; 
		int g1 = (color1 & 0x0000FF00) >> 8;
		int g2 = (color2 & 0x0000FF00) >> 8;
		int b1 = color1 & 0x000000FF;
		int b2 = color2 & 0x000000FF;
		a1 = (int)(a1 + fraction * (a2 - a1));
		r1 = (int)(r1 + fraction * (r2 - r1));
		g1 = (int)(g1 + fraction * (g2 - g1));
		b1 = (int)(b1 + fraction * (b2 - b1));
		
		// Parts are added rather than ORed; each is 0..255 after interpolation when fraction is
		// within 0..1, so they do not overlap.
		return (a1 << 24) + (r1 << 16) + (g1 << 8) + b1;
	}
	
	/**
	 * Builds a dot bitmap of the given color
	 * @param dotColor color
	 * @param context Context the bitmap is drawn for
	 * @return a new dot bitmap
	 */
	public static Bitmap getDotBitmap(int dotColor, Context context) {
		return PinBitmapFactory.createPinBitmap(dotColor, context);
	}
	
	/**
	 * Creates a bitmapDescriptor of a dot of the given dotColor. This uses the device DIP density
	 * to determine the size.
	 * @param dotColor the key of the icon - what dotColor the icon is
	 * @param res the resources used to get colors and dimensions
	 * @return a bitmapDescriptor that can be passed to a GoogleMap
	 */
	public static BitmapDescriptor createDotIcon(int dotColor, Resources res) 
	{
		return createDotIconScaled(dotColor, res, false);
	}
	
	/**
	 * Creates a bitmapDescriptor of a dot of the given dotColor. This uses the device DIP density
	 * to determine the size.
	 * @param dotColor the key of the icon - what dotColor the icon is
	 * @param res the resources used to get colors and dimensions
	 * @param useHighlightColor true to swap the dot colors. Increases the size of the bitmapDescriptor
	 * @return a bitmapDescriptor that can be passed to a GoogleMap
	 */
	public static BitmapDescriptor createDotIconScaled(int dotColor, Resources res, boolean useHighlightColor) 
	{
		// A highlighted dot is drawn 1.5 times larger, e.g. a 10px dimension becomes 15px.
		final float scaleMultiplier = (useHighlightColor ? 1.5f : 1); 
		
		int outerRadius = Math.round(res.getDimension(R.dimen.white_dot_size) * scaleMultiplier);
		int innerRadius = Math.round(res.getDimension(R.dimen.color_dot_size) * scaleMultiplier);
		// The bitmap side is the full outer dimension, so the outer circle's radius is half of it.
		Bitmap bitmap = Bitmap.createBitmap(outerRadius, outerRadius, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		final int center = (outerRadius / 2);
		
		Paint backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(useHighlightColor ? Color.WHITE : dotColor);
		canvas.drawCircle(center, center, center, backgroundPaint);
		
		backgroundPaint.setColor(useHighlightColor ? dotColor : Color.WHITE);
		// Drawn second so the inner circle sits over the outer one; the colors swap when
		// highlighted.
		canvas.drawCircle(center, center, (innerRadius / 2f), backgroundPaint);
		
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
	
	/**
	 * Converts a vector icon to a bitmap to be used in the map
	 * @param drawable the icon to create the bitmap from
	 * @param iconColor the color for the icon
	 * @param context Context used for resources and themes
	 * @return The bitmap of the icon
	 */
	public static Bitmap createVehicleIcon(Drawable drawable, int iconColor, Context context) 
	{
		Resources res = context.getResources();
		
		int imageSize = res.getDimensionPixelSize(R.dimen.vehicle_image_size);
		int iconPadding = imageSize / 3;
		// Extra height below the circle leaves room for the downward shadow offset of 4.
		int shadowPadding = (int) DisplayUnits.dipToPx(4, context); 
		
		// The bitmap used for displaying, with room for the shadow
		Bitmap displayIcon = Bitmap.createBitmap(
				imageSize + iconPadding*2,
				imageSize + iconPadding*2 + shadowPadding,
				Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(displayIcon);
		final int center = imageSize/2 + iconPadding;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// Draw shadow
		canvas.drawColor(Color.TRANSPARENT);
		paint.setColor(0x3F000000);
		paint.setShadowLayer(0.1f, 0, 4, ContextCompat.getColor(context, R.color.shadow_color));
		// Radius center-2 keeps the anti-aliased edge and shadow inside the bitmap; the white
		// circle at center-3 leaves a thin rim of the shadow color.
		canvas.drawCircle(center, center, center-2, paint);
		
		// Draw background around icon
		paint.setShadowLayer(0f, 0, 0, Color.TRANSPARENT);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(center, center, center-3, paint);
		
		// Draw icon
		Rect iconBounds;
		if (drawable instanceof BitmapDrawable) {
			// Adjust bounds for BitmapDrawables to fit shadow
			int iconWidth = drawable.getMinimumWidth();
			int iconHeight = drawable.getMinimumHeight();
			int l = (displayIcon.getWidth()-iconWidth)/2;
			// The shadow padding is subtracted so the bitmap icon centers on the circle, not on
			// the whole bitmap.
			int t = (displayIcon.getHeight()-iconHeight-shadowPadding)/2;
			iconBounds = new Rect(l, t, l + iconWidth, t + iconHeight);
		} else {
			// Use default bounds for other drawables
			iconBounds = new Rect(
					iconPadding, 
					iconPadding, 
					iconPadding + imageSize, 
					iconPadding + imageSize);
		}
		
		// Draw actual drawable on a bitmap of the icon
		if (drawable != null) {
			drawable.setBounds(iconBounds);
			// SRC_IN keeps the drawable's alpha and replaces its color with iconColor.
			drawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
			drawable.draw(canvas);
		}
		return displayIcon;
	}
	
	/**
	 * Renders the pin for the given layout and icon into a bitmap and caches it
	 * @param context Context the bitmap is made in
	 * @param images pair of layout type and icon name
	 * @param levelStep the fill level of the pin, or -1 if the level is not drawn
	 * @param dotColor the color of the pin
	 * @param iconColor the color of the icon
	 * @param hasTransparentCheckmark true if the checkmark should be drawn
	 * @param doOnLoad If the image isn't loaded yet, it's loaded in background. Once it is loaded, performs the action from this callback.
	 * @return the rendered bitmap
	 */
	private static Bitmap renderPlacemarkBitmap(Context context, 
			Pair<MapLayerAnnotationInfo.LayoutType, String> images, 
			int levelStep,
			final int dotColor, 
			int iconColor,
			boolean hasTransparentCheckmark, 
			final Loader.OnLoadCompleteListener<Bitmap> doOnLoad)
	{
		// The color map for this key is created here too, so the caching at the end always finds
		// it.
		SparseArray<SparseArray<Bitmap>> cachedColors = bitmapCache.get(images);
		if (cachedColors == null) {
			cachedColors = new SparseArray<SparseArray<Bitmap>>();
			bitmapCache.put(images, cachedColors);
		}
			
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		// The shade is the dot color moved 10% toward black.
		final int dotShadeColor = TransitBitmaps.blendColor(dotColor, Color.BLACK, 0.1F); 
		
		
		PorterDuffColorFilter shadeFilter = new PorterDuffColorFilter(dotShadeColor, PorterDuff.Mode.SRC_IN);
		PorterDuffColorFilter dotFilter = new PorterDuffColorFilter(dotColor, PorterDuff.Mode.SRC_IN);
		PorterDuffColorFilter iconFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		Bitmap[] layouts = layoutBitmaps.get(images.first);
		
		Pair<Boolean, Bitmap> icons = RouteImageUtility.loadMapLayerPair(context, images, 
				new Loader.OnLoadCompleteListener<Bitmap>() {
			@Override
			public void onLoadComplete(Loader<Bitmap> loader, Bitmap image) {
				// clear cached bitmaps for these images
				bitmapCache.get(images).clear();
				if (doOnLoad != null) doOnLoad.onLoadComplete(loader,  image);
			}
		});
		
		final Bitmap iconBitmap = icons.second;
		
		int bmpWidth = icons.second.getWidth();
		int bmpHeight = icons.second.getHeight();
		
		
		final float density = DisplayUnits.dipToPx(1, context);
		
		float iconOffset = 0;
		if (layouts != null) {
			bmpWidth = Math.max(bmpWidth, layouts[0].getWidth());
			bmpHeight = Math.max(bmpHeight, layouts[0].getHeight());
			// Centers the icon horizontally when the layout bitmap is wider.
			iconOffset = (bmpWidth - icons.second.getWidth()) / 2f;
		}
		
		// Width is at least 32px; a narrower image is centered by the translate below.
		Bitmap bmp = Bitmap.createBitmap(Math.max(32, bmpWidth), bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		
		// if icon is too narrow, shift canvas to center image
		if (bmpWidth < 32) {
			canvas.translate((32-bmpWidth)/2, 0); 
		}
		
		if (images.first == LayoutType.DEFAULT || layouts == null) {
			// draw image
			canvas.drawBitmap(iconBitmap, iconOffset, 0, paint);
		} else {
			// draw outer shadow
			canvas.drawBitmap(layouts[0], 0, 0, paint);
			// draw shading
			paint.setColorFilter(shadeFilter);
			// Layer order matters: shadow, shade, band, then icon, each drawn over the last.
			canvas.drawBitmap(layouts[1], 0, 0, paint);
			
			// draw color band
			paint.setColorFilter(dotFilter);
			canvas.drawBitmap(layouts[2], 0, 0, paint);
				
			// draw image
			paint.setColorFilter(iconFilter);
			canvas.drawBitmap(iconBitmap, iconOffset, 0, paint);
				
			// color image
			if (levelStep >= 0) {
				canvas.save();
				// Clips to the top part of the pin; higher progress gives a lower edge. E.g.
				// progress 5 keeps 32-1-15.5 = 15.5 dp, progress 10 keeps none, so the swapped
				// colors fill the pin from the bottom as the level rises.
				canvas.clipRect(0, 0, canvas.getWidth(), (32f-1f - 3.1f*levelStep)*density);
				paint.setColorFilter(iconFilter);
				canvas.drawBitmap(layouts[2], 0, 0, paint);
				paint.setColorFilter(dotFilter);
				canvas.drawBitmap(iconBitmap, iconOffset, 0, paint);
				canvas.restore();
			}
		}
		
		if (hasTransparentCheckmark) {
			// draw checkmark
			Bitmap checkmark = RouteImageUtility.loadMapLayerImage(context, "__checkmark", null).second;
			canvas.drawBitmap(checkmark, 0, 0, null);
		}
			
		// cache bitmap
		if (cachedColors.get(dotColor) == null) {
			cachedColors.put(dotColor, new SparseArray<Bitmap>());
		}
		// Stored under the progress actually drawn, which is -1 for layouts without a level.
		cachedColors.get(dotColor).put(levelStep, bmp);
		return bmp;
	}
	
	/**
	 * Loads any layout images
	 * @param res resources to decode the images from
	 */
	private static void loadLayoutBitmaps(Resources res) {
		// Runs only while the map is empty, so the resources are decoded once per process.
		if (layoutBitmaps.size() == 0) {
			layoutBitmaps.put(
					LayoutType.LEVEL, 
					new Bitmap[] {
							BitmapFactory.decodeResource(res, R.drawable.bike_pin_shadow),
							BitmapFactory.decodeResource(res, R.drawable.bike_pin_outer),
							BitmapFactory.decodeResource(res, R.drawable.bike_pin_inner)
					});
			layoutBitmaps.put(
					LayoutType.PIN,
					new Bitmap[] {
							BitmapFactory.decodeResource(res, R.drawable.car_pin_shadow),
							BitmapFactory.decodeResource(res, R.drawable.car_pin_outer),
							BitmapFactory.decodeResource(res, R.drawable.car_pin_inner)
					});
			layoutBitmaps.put(
					LayoutType.RESERVE,
					new Bitmap[] {
							BitmapFactory.decodeResource(res, R.drawable.car_pin_reserved_shadow),
							BitmapFactory.decodeResource(res, R.drawable.car_pin_reserved_outer),
							BitmapFactory.decodeResource(res, R.drawable.car_pin_reserved_inner)
					});
		}
	}
	
	/**
	 * Creates an icon representing a placemark
	 * @param placemark the placemark to create the icon for
	 * @param context Context the icon is made in
	 * @param isHighlighted true to draw the icon in its highlighted colors
	 * @param doOnLoad called once a background-loaded image is available
	 * @return a cached or newly rendered placemark icon
	 */
	public static Bitmap createPlacemarkIcon(MapLayerPlacemark placemark, Context context, boolean isHighlighted, Loader.OnLoadCompleteListener<Bitmap> doOnLoad) {
		loadLayoutBitmaps(context.getResources());
		// The level is scaled to tenths and rounded up, e.g. 0.34 gives 4.
		final int levelStep = (int) Math.ceil(10.0*placemark.getAnnotationInfo().getLevel());

		final int dotColor = isHighlighted ? 0xffbababa : placemark.getAnnotationInfo().getColor();
		final int iconColor = isHighlighted ? Color.WHITE : placemark.getAnnotationInfo().getIconColor();
		final String icon = placemark.getAnnotationInfo().getIcon();
		final boolean hasTransparentCheckmark = placemark.getModelInfo().isReserved();
		
		LayoutType layout = LayoutType.DEFAULT;
		// The first supported layout that has layer bitmaps is picked; otherwise DEFAULT is used.
		for (LayoutType supportedLayout : placemark.getAnnotationInfo().getSupportedLayouts()) {
			if (layoutBitmaps.keySet().contains(supportedLayout)) {
				layout = supportedLayout;
				break;
			}
		}
		
		int progress = levelStep;
		// A nonzero level always shows at least step 1. The else branch runs only when the level
		// is at most 0, where it caps the step at 9.
		if (placemark.getAnnotationInfo().getLevel() > 0) {
			progress = Math.max(levelStep, 1);
		} else if (placemark.getAnnotationInfo().getLevel() < 1) {
			progress = Math.min(levelStep, 9);
		}
	
		
		// Collapsing progress to -1 lets non-level layouts share one cache entry per color.
		if (layout != LayoutType.LEVEL) {
			// level is not being used - to reduce bitmap count, use -1
			progress = -1;
		}
		
		// An empty icon name is keyed as "empty".
		Pair<LayoutType, String> images = new Pair<MapLayerAnnotationInfo.LayoutType, String>(layout, CharSequenceUtils.isEmpty(icon) ? "empty" : icon);
		
		SparseArray<SparseArray<Bitmap>> cachedColors = bitmapCache.get(images);
		if (cachedColors == null) {
			cachedColors = new SparseArray<SparseArray<Bitmap>>();
			bitmapCache.put(images, cachedColors);
		} else if (cachedColors.get(dotColor) != null && cachedColors.get(dotColor).get(progress) != null) {
			return cachedColors.get(dotColor).get(progress);					
		}
		return renderPlacemarkBitmap(context, images, progress, dotColor, iconColor, hasTransparentCheckmark, doOnLoad);
	}
	
	/**
	 * Creates a service shield bitmap
	 * @param route the service to draw the shield for
	 * @param textSize the text size
	 * @param context Context used for resources and fonts
	 * @return a bitmapDescriptor of the shield
	 */
	public static BitmapDescriptor createServiceShieldIcon(NearbyService route, int textSize, Context context) {
		final float measuredText[] = new float[2];
		float textPadding = textSize/5f;
		float shieldPadding = textPadding/2.0f;
		float cornerRadius = context.getResources().getDimension(R.dimen.shield_border_radius);
		
		String text = "";
		if (route instanceof NearbyRoute) {
			text = ((NearbyRoute) route).getShortName();
		}

		Paint txtPaint = new Paint();
		txtPaint.setAntiAlias(true);
		txtPaint.setTextSize(textSize);
		txtPaint.setTypeface(FontUtil.getTypeface(context));
		// Measures the text width into measuredText[0], limited to 100 times the text size.
		txtPaint.breakText(text, true, 100*textSize, measuredText);
		
		
		Bitmap r = Bitmap.createBitmap(
				(int) (measuredText[0] + 2*(textPadding + shieldPadding)), 
				(int) ((2*(textPadding + shieldPadding)) + textSize + 2), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(r);
		canvas.drawColor(Color.TRANSPARENT);
		
		// draw outer shield
		RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight()-2);
		txtPaint.setShadowLayer(0.1f, 0, 2, ContextCompat.getColor(context, R.color.shadow_color));
		txtPaint.setColor(Color.WHITE);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, txtPaint);
		
		// draw inner shield
		txtPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		rect = new RectF(shieldPadding, shieldPadding, canvas.getWidth()-shieldPadding, canvas.getHeight() - shieldPadding - 2);
		txtPaint.setColor(route.getColor());
		canvas.drawRoundRect(rect, cornerRadius/2, cornerRadius/2, txtPaint);
		txtPaint.setColor(route.getTextColor());
		
		// draw text along the middle
		float x = ((float)canvas.getWidth() - measuredText[0]) / 2f;
		// Subtracting descent and ascent, which is negative, centers the text's baseline
		// vertically in the shield area above the shadow strip.
		float y = ((float)canvas.getHeight() - 2 - txtPaint.descent() - txtPaint.ascent()) / 2f;
		txtPaint.setShadowLayer(0.1f, 0, route.getTextShadowOffset(), route.getShadowColor());
		
		canvas.drawText(text, (int)x, (int)y, txtPaint);
		return BitmapDescriptorFactory.fromBitmap(r);
	}
	
	/**
	 * Creates a route shield bitmap from the route's logos
	 * @param logos the logos to draw in the shield
	 * @param route the route the shield is for
	 * @param maxHeight the maximum height of the logos
	 * @param context Context used for resources
	 * @return a bitmapDescriptor of the shield, or null if there are no logos
	 */
	public static BitmapDescriptor createRouteShieldIcon(List<Bitmap> logos, NearbyRoute route, int maxHeight, Context context) 
	{
		// With no logos there is nothing to size from, so no descriptor is made.
		if (logos.size() == 0) return null;
		
		int height = Math.min(maxHeight, logos.get(0).getHeight());
		
		int totalWidth = 0;
		for (Bitmap logo : logos) {
			if (totalWidth > 0) {
				totalWidth += 4;
			}
			// Each logo is scaled to the common height with integer math, with 4px between logos,
			// e.g. 40x20 at height 10 gives 20.
			totalWidth += (logo.getWidth()*height)/logo.getHeight();
		}
				
		
		float textPadding = maxHeight/5f;
		float shieldPadding = textPadding/2.0f;
		float cornerRadius = context.getResources().getDimension(R.dimen.shield_border_radius);
		
		Paint txtPaint = new Paint();
		txtPaint.setAntiAlias(true);
		txtPaint.setDither(true);
		
		Bitmap r = Bitmap.createBitmap(
				(int) (totalWidth + (2*(textPadding + shieldPadding))), 
				(int) (height + (2*(textPadding + shieldPadding)) + 2), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(r);
		canvas.drawColor(Color.TRANSPARENT);
		
		// draw outer shield
		RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight()-2);
		txtPaint.setShadowLayer(0.1f, 0, 2, ContextCompat.getColor(context, R.color.shadow_color));
		txtPaint.setColor(Color.WHITE);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, txtPaint);

		// draw inner shield
		txtPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		rect = new RectF(shieldPadding, shieldPadding, canvas.getWidth()-shieldPadding, canvas.getHeight() - shieldPadding - 2);
		txtPaint.setColor(route.getColor());
		canvas.drawRoundRect(rect, cornerRadius/2, cornerRadius/2, txtPaint);
		
		// draw logos along the middle
		txtPaint.setColorFilter(new PorterDuffColorFilter(route.getTextColor(), PorterDuff.Mode.SRC_IN));
		txtPaint.setFilterBitmap(true);

		
		float x = shieldPadding + textPadding;
		float y = shieldPadding + textPadding;
		for (Bitmap logo : logos) {
			
			// Each logo is drawn scaled to the common height, into the width counted above.
			int width = (logo.getWidth()*height)/logo.getHeight();
			canvas.drawBitmap(logo, null, new RectF(x, y, x + width, y + height), txtPaint);
			x += 4 + width;
		}

		return BitmapDescriptorFactory.fromBitmap(r);
	}
	
	/**
	 * Create an icon of a directional arrow
	 * @param color the color of the bitmapDescriptor
	 * @param rotationAngle the angle to rotate by
	 * @param res in order to have a dimension resource
	 * @return a directional arrow icon
	 */
	public static BitmapDescriptor createDirectionArrowIcon(int color, float rotationAngle, Resources res)
	{
		final float scale = res.getDimensionPixelSize(R.dimen.direction_arrow_size);
		final float arrowWidth = 3.5f*scale/5;
		final float borderWidth = arrowWidth/3;
		
		final Paint arrowPaint = new Paint();
		arrowPaint.setDither(true);
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setStrokeJoin(Paint.Join.ROUND);
		arrowPaint.setStrokeCap(Paint.Cap.ROUND);
		arrowPaint.setAntiAlias(true);
		
		// The canvas is six arrow units square and rotates about its center, so any angle stays
		// inside.
		final Bitmap arrowBitmap = Bitmap.createBitmap((int) (6*scale), (int) (6*scale), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(arrowBitmap);
		
		canvas.drawColor(Color.TRANSPARENT);
		canvas.rotate(rotationAngle, 3*scale, 3*scale);
		
		final Path path = new Path();
		path.moveTo(2*scale, 3*scale);
		path.lineTo(3*scale, 2*scale);
		path.lineTo(3*scale, 5*scale);
		// The path goes back up the shaft so one stroke draws both heads and the shaft.
		path.lineTo(3*scale, 2*scale);
		path.lineTo(4*scale, 3*scale);
		
		arrowPaint.setColor(Color.WHITE);
		// The white border stroke is wider by borderWidth on each side and drawn first, leaving a
		// rim around the colored stroke.
		arrowPaint.setStrokeWidth(arrowWidth + 2*borderWidth);
		canvas.drawPath(path, arrowPaint);
		
		arrowPaint.setColor(color);
		arrowPaint.setStrokeWidth(arrowWidth);
		canvas.drawPath(path, arrowPaint);
		
		return BitmapDescriptorFactory.fromBitmap(arrowBitmap);
	}

	
	public static int blendColor(int color1, int color2, float fv) {
		// Alpha is taken with a sign-extending shift, so opaque colors give a negative value; the
		// shift back by 24 restores the byte.
		int a = color1 >> 24;
		int r = (color1 >> 16) & 0xFF;
		int g = (color1 >> 8) & 0xFF;
		int b = color1 & 0xFF;
		int a2 = (color2 >> 24) - a;
		int r2 = ((color2 >> 16) & 0xFF) - r;
		int g2 = ((color2 >> 8) & 0xFF) - g;
		int b2 = (color2 & 0xFF) - b;
		a = a + (int)(a2*fv);
		r = r + (int)(r2*fv);
		g = g + (int)(g2*fv);
		b = b + (int)(b2*fv);
		
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static Bitmap createCircularBitmap(Context context, Bitmap bitmap, int dotColor, int imageColor) {
		Resources res = context.getResources();
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        // From API 11 the output takes the system large notification icon size; the source bitmap
        // is centered in it without scaling.
        if (Build.VERSION.SDK_INT >= 11) {
        	imageWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        	imageHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        }
        float halfWidth = imageWidth / 2f;
        float halfHeight = imageHeight / 2f;
        float radius = Math.min(halfWidth, halfHeight);
        Bitmap output = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        p.setColor(dotColor);
        canvas.drawCircle(halfWidth, halfHeight, radius, p);
        float left = (float) (output.getWidth() - bitmap.getWidth()) / 2f;
        float top = (float) (output.getHeight() - bitmap.getHeight()) / 2f;
        
        // SRC_IN recolors the image to imageColor and keeps its alpha.
        p.setColorFilter(new PorterDuffColorFilter(imageColor, PorterDuff.Mode.SRC_IN));
        
        canvas.drawBitmap(bitmap, left, top, p);
        return output;
	}

	
}
