/*
 * Keeps sharing-service layers on a Google map in sync. Layer arrays arrive through handleMessage,
 * replace equal layers in the list, get the stored per-service override placemarks merged back in,
 * and are indexed by a text key made of the layer id followed by the placemark id. Below zoom 15,
 * placemarks are drawn by a MapTileProvider overlay and a CircleTileProvider overlay; from zoom
 * 15, or near filter points, they become markers limited to the visible region. Camera moves are
 * debounced into run, and markers that leave view are hidden and pooled for reuse. resume must be
 * called before anything is drawn, because drawing is skipped while inactive.
 */
package com.calvalio.TAT.layer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.data.automobile.AutomobileService;
import com.calvalio.TAT.data.car2go.Car2GoService;
import com.calvalio.TAT.data.e.enjoy.EnjoyDataSource;
import com.calvalio.TAT.data.e.twist.TwistDataSource;
import com.calvalio.TAT.data.evo.EvoPlacemarkService;
import com.calvalio.TAT.data.login.LoginDataSource;
import com.calvalio.TAT.data.pbsc.PbscAccount;
import com.calvalio.TAT.data.pogo.PogoPlacemarkService;
import com.calvalio.TAT.data.reservauto.ReservautoService;
import com.calvalio.TAT.data.reservautoalt.ReservautoAltService;
import com.calvalio.TAT.data.sync.DefaultSourceSingleton;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.TransitBitmaps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object serves as the camera, marker-click and info-window listener, the services'
 * MapLayerListener, the icon Loader listener and the Runnable posted for debounced camera work.
 */
public class MapLayerController implements Handler.Callback, Loader.OnLoadCompleteListener<Bitmap>,
		GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
		MapLayerListener, Runnable
{
	/**
	 * Counts refresh calls. At 10, every non-default service handler gets refreshLayer and the
	 * count resets. handleMessage sets it to 20 when there are no layers or only Uber, so the next
	 * refresh runs that pass.
	 */
	private int refreshCount;
	private TransitActivity activity;
	private GoogleMap map;
	private List<MapLayer> layers = new ArrayList<>();

	/**
	 * Pairs the circle provider with its overlay so new layers can be passed in and the tile cache
	 * cleared. It is null while the list is empty or Uber-only, and after setFilterBounds or the
	 * alert path of resume removes it.
	 */
	private Pair<CircleTileProvider, TileOverlay> tileOverlayPair;

	private TileOverlay tileOverlay;
	/**
	 * Created on the constructing thread, so run is posted to that thread's looper; the controller
	 * must be built on a looper thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Keyed by layer id followed by placemark id as text; for example, layer 4 and placemark "a7"
	 * give "4a7".
	 */
	private Map<String, MapLayerPlacemark> placemarksByKey = new HashMap<>();
	/**
	 * keyByMarker and markerByKey hold the same marker-to-key links and are always changed
	 * together.
	 */
	private Map<Marker, String> keyByMarker = new HashMap<>();
	private Map<String, Marker> markerByKey = new HashMap<>();
	/**
	 * Per service id, placemarks merged into every later layer of that service: reserved vehicles
	 * from onActionStatusChanged and lists pushed through onLayerEvent.
	 */
	private Map<String, List<MapLayerPlacemark>> overridePlacemarks = new HashMap<>();

	/**
	 * Hidden markers that are still on the map; addMarker hands these out before it creates any
	 * new marker.
	 */
	private List<Marker> recycledMarkers = new ArrayList<>();
	/**
	 * When this is set, markers show at any zoom but only closer than 200 by
	 * DistanceUtils.distanceBetween to one of these points, and no tile overlays are built.
	 */
	private List<LatLng> filterBounds;
	private Map<String, BaseMapLayer> serviceHandlers = new HashMap<>();
	private List<LayerUpdateListener> updateListeners = new ArrayList<>();
	/**
	 * Set by resume and cleared by pause; while it is false, updateMarkers, updateTileOverlays and
	 * the redraw in onLayerEvent do nothing.
	 */
	private boolean active;
	private LatLng lastCenter;

	public GoogleMap getMap()
	{
		return this.map;
	}

	public MapLayerController(TransitActivity activity)
	{
		this.activity = activity;

		this.map = this.activity.getMap();

		// Registered as their MapLayerListener, so status changes and layer events reach
		// onActionStatusChanged and onLayerEvent.
		Car2GoService.getInstance(this.activity).addListener(this);
		AutomobileService.getInstance(this.activity).addListener(this);
		ReservautoService.getInstance(this.activity).addListener(this);
		ReservautoAltService.getInstance(this.activity).addListener(this);
		PogoPlacemarkService.getInstance(this.activity).addListener(this);
		EvoPlacemarkService.getInstance(this.activity).addListener(this);
		TwistDataSource.getInstance(this.activity).addListener(this);
		EnjoyDataSource.getInstance(this.activity).addListener(this);

		// Any service id not listed here, including a null one, is served by this ActionMapLayer
		// through getServiceHandler.
		this.serviceHandlers.put("__default", new ActionMapLayer(this.activity));
		this.serviceHandlers.put("car2go", Car2GoService.getInstance(activity));
		this.serviceHandlers.put("automobile", AutomobileService.getInstance(activity));
		this.serviceHandlers.put("communauto", ReservautoService.getInstance(activity));
		this.serviceHandlers.put("vrtucar", DefaultSourceSingleton.getInstance(activity));
		this.serviceHandlers.put("communauto-paris", LoginDataSource.getInstance(activity));
		this.serviceHandlers.put("carsharehfx", ReservautoAltService.getInstance(activity));
		this.serviceHandlers.put("pogo", PogoPlacemarkService.getInstance(activity));
		this.serviceHandlers.put("evo", EvoPlacemarkService.getInstance(activity));
		this.serviceHandlers.put("pbsc", PbscAccount.getInstance(activity));
		this.serviceHandlers.put("twist", TwistDataSource.getInstance(activity));
		this.serviceHandlers.put("enjoy", EnjoyDataSource.getInstance(activity));

		TransitLib.getInstance(this.activity).registerCallback(17, this);
	}

	public List<MapLayer> getLayers()
	{
		return this.layers;
	}

	public Map<String, BaseMapLayer> getServiceHandlers()
	{
		return this.serviceHandlers;
	}

	@Override
	public synchronized void onCameraChange(CameraPosition pos)
	{
		if (pos != null)
		{
			if ((pos.zoom < 15.0F) && (this.filterBounds == null) && (this.keyByMarker != null))
			{
				for (Marker m : this.keyByMarker.keySet())
					if (m != null) m.setVisible(false);
			}
			this.handler.removeCallbacks(this);
			this.handler.postDelayed(this, 100L);
		}
	}

	@Override
	public void run()
	{
		// Markers are only shown when zoomed in close enough or when filtering around given points
		boolean showPlacemarks = (this.map.getCameraPosition().zoom >= 15.0F) || (this.filterBounds != null);

		for (Marker m : this.keyByMarker.keySet())
			if (m != null) m.setVisible(showPlacemarks);

		// Without refresh, updateMarkers only recycles markers that left the view and adds markers
		// for newly visible placemarks.
		if (showPlacemarks) updateMarkers(false);

		LatLng center = this.map.getCameraPosition().target;
		// The first run only records the center. Later runs force a sharing-system update once the
		// center has moved more than 100000 by DistanceUtils.distanceBetween, and then measure
		// from the new center.
		if (this.lastCenter != null)
		{
			if (DistanceUtils.distanceBetween(this.lastCenter, center) > 100000.0F)
			{
				this.lastCenter = center;
				TransitLib.getInstance(this.activity).updateSharingSystems(true);
			}
		}
		else this.lastCenter = center;
	}

	/**
	 * When service alerts are flagged, layers whose id equals a disabled system's id are dropped,
	 * the circle overlay is discarded and markers are rebuilt. A forced update is then requested
	 * and the flag is cleared. Otherwise a synthetic camera change restores the markers that pause
	 * recycled.
	 */
	public void resume()
	{
		this.active = true;
		this.map.setOnMarkerClickListener(this);
		this.map.setOnInfoWindowClickListener(this);

		TransitLib app = TransitLib.getInstance(this.activity);
		if (app.isServiceAlertsEnabled())
		{
			for (SharingSystem sys : app.getSharingSystems())
			{
				if (!sys.isEnabled())
				{
					Iterator<MapLayer> it = this.layers.iterator();
					while (it.hasNext())
					{
						if (it.next().getId() == sys.getId()) it.remove();
					}
				}
			}
			if (this.tileOverlay != null) this.tileOverlay.clearTileCache();
			if (this.tileOverlayPair != null)
			{
				this.tileOverlayPair.second.remove();
				this.tileOverlayPair = null;
			}
			clearMarkers();
			updateMarkers(false);
			this.lastCenter = this.map.getCameraPosition().target;
			app.updateSharingSystems(true);

			app.setServiceAlertsEnabled(false);
		}
		else
		{
			if (this.map != null) onCameraChange(this.map.getCameraPosition());
			if (this.tileOverlayPair != null) this.tileOverlayPair.second.setVisible(true);
		}

		if ((this.tileOverlay != null) && (this.filterBounds == null)) this.tileOverlay.setVisible(true);
	}

	/**
	 * Recycles every marker and hides both overlays without removing them, so resume can show them
	 * again.
	 */
	public void pause()
	{
		this.active = false;
		this.map.setOnMarkerClickListener(null);
		this.map.setOnInfoWindowClickListener(null);
		clearMarkers();
		if (this.tileOverlayPair != null) this.tileOverlayPair.second.setVisible(false);
		if (this.tileOverlay != null) this.tileOverlay.setVisible(false);
	}

	/**
	 * Each call updates markers and requests a sharing-system update, forced only when the list is
	 * empty or Uber-only; in that case lastCenter is reset to the current target.
	 */
	public void refresh()
	{
		this.refreshCount += 1;

		if (isUberOnly()) this.lastCenter = this.map.getCameraPosition().target;

		TransitLib.getInstance(this.activity).updateSharingSystems(isUberOnly());

		updateMarkers(false);
		// Example: calls 1 to 9 only update. Call 10 asks every layer with a service id and a
		// non-default handler to refreshLayer, and then the count returns to 0.
		if (this.refreshCount >= 10)
		{
			Iterator<MapLayer> it;
			MapLayer layer;
			BaseMapLayer baseMapLayer;
			for (it = this.layers.iterator(); it.hasNext();)
			{
				layer = it.next();
				if (layer.getServiceId() != null)
				{
					baseMapLayer = getServiceHandler(layer);
					if (baseMapLayer != this.serviceHandlers.get("__default")) baseMapLayer.refreshLayer(layer);
				}
			}
			this.refreshCount = 0;
		}
	}

	@Override
	public synchronized boolean handleMessage(Message msg)
	{
		if ((msg == null) || (msg.obj == null))
		{
			if ((msg != null) && (this.tileOverlayPair != null)) this.tileOverlayPair.second.clearTileCache();
			return true;
		}
		if (isUberOnly()) this.refreshCount = 20;
		if ((msg.obj instanceof MapLayer[]))
		{
			// The key index is rebuilt from the arriving layers only; updateMarkers then recycles
			// any marker whose key disappeared.
			this.placemarksByKey.clear();
			MapLayer[] newLayers = (MapLayer[])msg.obj;
			for (MapLayer layer : newLayers)
			{
				// Removing and then adding replaces an equal older layer with the new object and
				// moves it to the end of the list.
				this.layers.remove(layer);

				this.layers.add(layer);
				// Overrides are removed first so that equal placemarks from the service data are
				// replaced, not duplicated.
				if ((layer.getServiceId() != null) && (this.overridePlacemarks.get(layer.getServiceId()) != null))
				{
					List<MapLayerPlacemark> placemarks = this.overridePlacemarks.get(layer.getServiceId());
					if (placemarks != null) layer.getPlacemarks().removeAll(placemarks);
					layer.getPlacemarks().addAll(this.overridePlacemarks.get(layer.getServiceId()));
				}
				for (MapLayerPlacemark placemark : layer.getPlacemarks())
					this.placemarksByKey.put(placemark.getParent().getId() + placemark.getId(), placemark);
			}
			if (this.filterBounds == null) updateTileOverlays();
			// A refresh of true redraws the icon, snippet and flatness of markers that stay on
			// screen.
			updateMarkers(true);

			for (LayerUpdateListener listener : this.updateListeners) listener.onUpdate();
		}
		return true;
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		String key = this.keyByMarker.get(marker);

		MapLayerPlacemark placemark = null;
		MapLayer layer = null;
		if (key != null) placemark = this.placemarksByKey.get(key);
		if (placemark != null) layer = placemark.getParent();
		if (layer != null)
		{
			StatsTracker.getInstance(this.activity).trackPlacemarkTap(placemark, layer);

			AnalyticsTracker.getInstance(this.activity).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_tap_annotation, layer.getName());
		}
		marker.showInfoWindow();
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker)
	{
		String key = this.keyByMarker.get(marker);

		MapLayerPlacemark placemark = null;
		MapLayer layer = null;
		if (key != null) placemark = this.placemarksByKey.get(key);
		if (placemark != null) layer = placemark.getParent();
		if (layer != null)
		{
			BaseMapLayer handler = getServiceHandler(layer);
			if (handler.shouldShow(layer, placemark)) handler.showMenu(this.activity, layer, placemark);
		}
	}

	@Override
	public void onActionStatusChanged(MapLayer layer, MapLayerPlacemark placemark, CarActionablePlacemarkService.CarActionStatus status)
	{
		if (placemark != null)
		{
			if ((status == CarActionablePlacemarkService.CarActionStatus.ERROR) && (!placemark.getModelInfo().isReserved()))
			{
				Toast.makeText(this.activity, R.string.error_reserve_vehicle, 0).show();
			}
			else
			{
				String key = layer.getId() + placemark.getId();

				Marker marker = this.markerByKey.get(key);
				if (marker != null)
				{
					Bitmap bmp = TransitBitmaps.createPlacemarkIcon(placemark, this.activity, layer.isCached(), this);
					if (bmp != null) marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
				}
				if (this.overridePlacemarks.get(layer.getServiceId()) == null) this.overridePlacemarks.put(layer.getServiceId(), new ArrayList());
				if (placemark.getModelInfo().isReserved()) this.overridePlacemarks.get(layer.getServiceId()).add(placemark);
				else this.overridePlacemarks.get(layer.getServiceId()).remove(placemark);
			}
		}
	}

	@Override
	public void onLayerEvent(MapLayer layer, Object eventData)
	{
		if ((eventData instanceof List))
		{
			List<MapLayerPlacemark> last = this.overridePlacemarks.put(layer.getServiceId(), (List)eventData);
			for (MapLayer existingLayer : this.layers)
			{
				if (existingLayer.equals(layer))
				{
					if (last != null) existingLayer.getPlacemarks().removeAll(last);
					existingLayer.getPlacemarks().removeAll(this.overridePlacemarks.get(layer.getServiceId()));
					existingLayer.getPlacemarks().addAll(this.overridePlacemarks.get(layer.getServiceId()));
					for (MapLayerPlacemark placemark : this.overridePlacemarks.get(layer.getServiceId()))
					{
						this.placemarksByKey.put(placemark.getParent().getId() + placemark.getId(), placemark);
					}
				}
			}
			if (this.active) updateMarkers(true);
		}
	}

	/**
	 * Markers are cleared and both overlays are removed; the next layer message rebuilds the
	 * overlays only if the filter is then null. An empty list hides every marker.
	 */
	public void setFilterBounds(List<LatLng> filterBounds)
	{
		this.filterBounds = filterBounds;

		clearMarkers();
		if (this.tileOverlayPair != null)
		{
			this.tileOverlayPair.second.remove();
			this.tileOverlayPair = null;
		}
		if (this.tileOverlay != null)
		{
			this.tileOverlay.remove();
			this.tileOverlay = null;
		}
		updateMarkers(false);
	}

	/**
	 * Markers that are off screen or whose key maps to no placemark are hidden, pooled and
	 * unlinked, and the iterator's remove keeps the loop valid. With refresh, the rest are
	 * redrawn, and an info window that was open is reopened. addMarkers then fills the gaps.
	 */
	private synchronized void updateMarkers(boolean refresh)
	{
		if (this.active)
		{
			LatLngBounds visibleBounds = this.map.getProjection().getVisibleRegion().latLngBounds;

			Iterator<Marker> it = this.keyByMarker.keySet().iterator();
			while (it.hasNext())
			{
				Marker marker = it.next();
				if (marker != null)
				{
					String key = this.keyByMarker.get(marker);

					MapLayerPlacemark placemark = null;
					if (key != null) placemark = this.placemarksByKey.get(key);
					if ((!visibleBounds.contains(marker.getPosition())) || (placemark == null))
					{
						marker.setVisible(false);
						this.recycledMarkers.add(marker);
						it.remove();
						this.markerByKey.remove(key);
					}
					else if (refresh)
					{
						boolean showInfo = marker.isInfoWindowShown();

						MapLayer layer = placemark.getParent();

						BaseMapLayer handler = getServiceHandler(layer);

						marker.setIcon(BitmapDescriptorFactory.fromBitmap(TransitBitmaps.createPlacemarkIcon(placemark, this.activity, layer.isCached(), this)));

						marker.setSnippet(getSubtitle(layer, placemark));
						marker.setFlat(!handler.shouldShow(layer, placemark));
						if (showInfo) marker.showInfoWindow();
					}
				}
			}
			addMarkers(visibleBounds);
		}
	}

	private synchronized void addMarkers(LatLngBounds bounds)
	{
		if ((this.map.getCameraPosition().zoom < 15.0F) && (this.filterBounds == null)) return;
		for (MapLayer mapLayer : this.layers)
			addLayerMarkers(bounds, mapLayer);
	}

	/**
	 * Adds a marker for each placemark of the layer that has no marker yet, passes the filter and
	 * lies in the bounds; a null bounds skips the region check.
	 */
	private void addLayerMarkers(LatLngBounds bounds, MapLayer mapLayer)
	{
		BaseMapLayer handler = getServiceHandler(mapLayer);

		MarkerOptions opts = new MarkerOptions();

		StringBuilder strBuilder = new StringBuilder();

		float density = DisplayUnits.dipToPx(1.0F, this.activity);

		strBuilder.append(mapLayer.getId());
		// The builder keeps the layer id prefix and is cut back to it for each placemark, giving
		// "712", then "7", then "79" for layer 7.
		int keyLength = strBuilder.length();
		for (MapLayerPlacemark placemark : mapLayer.getPlacemarks())
		{
			if (strBuilder.length() > keyLength) strBuilder.delete(keyLength, strBuilder.length());
			strBuilder.append(placemark.getId());
			String key = strBuilder.toString();
			if (this.markerByKey.get(key) == null)
			{
				if ((isNearFilterBounds(placemark)) &&
						((bounds == null) || (bounds.contains(placemark.getPosition()))))
				{
					Bitmap bmp = TransitBitmaps.createPlacemarkIcon(placemark, this.activity, mapLayer.isCached(), this);
					if (bmp != null)
					{
						// Center offsets in dp become pixels and then a fraction of the bitmap
						// around its middle, with Y negated. Example: offset X 10 dp, density 2
						// and width 80 px give 10*2/80+0.5 = 0.75.
						float anchorX = placemark.getAnnotationInfo().getCenterOffsetX() * density / bmp.getWidth() + 0.5F;
						float anchorY = -placemark.getAnnotationInfo().getCenterOffsetY() * density / bmp.getHeight() + 0.5F;

						opts.title(placemark.getAnnotationInfo().getTitle())
								.position(placemark.getPosition())
								.snippet(getSubtitle(mapLayer, placemark))
								.flat(!handler.shouldShow(mapLayer, placemark))
								.anchor(anchorX, anchorY)
								.icon(BitmapDescriptorFactory.fromBitmap(bmp));

						Marker marker = addMarker(opts);
						if (marker != null)
						{
							this.keyByMarker.put(marker, key);
							this.markerByKey.put(key, marker);
						}
					}
				}
			}
		}
	}

	/**
	 * Markers stay on the map, hidden, and go to the pool; both link maps are emptied.
	 */
	private synchronized void clearMarkers()
	{
		for (Marker marker : this.keyByMarker.keySet())
		{
			marker.setVisible(false);
			this.recycledMarkers.add(marker);
		}
		this.keyByMarker.clear();
		this.markerByKey.clear();
	}

	/**
	 * The pool is used first-in-first-out. A recycled marker gets each option field copied over
	 * and is made visible; an empty pool makes a new map marker.
	 */
	private Marker addMarker(MarkerOptions opts)
	{
		Marker retMarker;
		if (this.recycledMarkers.size() == 0) retMarker = this.map.addMarker(opts);
		else
		{
			// Reuse a hidden marker instead of creating a new one
			retMarker = this.recycledMarkers.remove(0);
			if (opts.getIcon() != null) retMarker.setIcon(opts.getIcon());
			retMarker.setAnchor(opts.getAnchorU(), opts.getAnchorV());
			retMarker.setPosition(opts.getPosition());
			retMarker.setTitle(opts.getTitle());
			retMarker.setSnippet(opts.getSnippet());
			retMarker.setFlat(opts.isFlat());
			retMarker.setVisible(true);
		}
		return retMarker;
	}

	/**
	 * The base overlay is created once. The circle overlay is created when non-Uber layers exist,
	 * has its cache cleared when updateLayers reports a change, and is removed once the list is
	 * empty or Uber-only.
	 */
	private synchronized void updateTileOverlays()
	{
		if (!this.active) return;

		float dp = DisplayUnits.dipToPx(1.0F, this.activity);
		if (this.tileOverlay == null)
		{
			MapTileProvider tp = new MapTileProvider(this.activity, dp);
			TileOverlayOptions opts = new TileOverlayOptions().tileProvider(tp);
			this.tileOverlay = this.map.addTileOverlay(opts);
		}
		if (this.tileOverlayPair == null)
		{
			if (!isUberOnly())
			{
				CircleTileProvider tp = new CircleTileProvider(dp);
				tp.updateLayers(this.layers);
				TileOverlayOptions opts = new TileOverlayOptions().tileProvider(tp);
				TileOverlay circleOverlay = this.map.addTileOverlay(opts);

				this.tileOverlayPair = new Pair(tp, circleOverlay);
			}
		}
		else
		{
			CircleTileProvider tp = this.tileOverlayPair.first;
			if (!isUberOnly())
			{
				if (tp.updateLayers(this.layers)) this.tileOverlayPair.second.clearTileCache();
			}
			else
			{
				this.tileOverlayPair.second.remove();
				this.tileOverlayPair = null;
			}
		}
	}

	/**
	 * Example: [] and [uber] give true, as does [UBER] because case is ignored; [uber, evo] gives
	 * false.
	 */
	private boolean isUberOnly()
	{
		return (this.layers.size() == 0) || ((this.layers.size() == 1) && ("uber".equalsIgnoreCase(this.layers.get(0).getServiceId())));
	}

	private BaseMapLayer getServiceHandler(MapLayer mapLayer)
	{
		BaseMapLayer ret = this.serviceHandlers.get(mapLayer.getServiceId());
		if (ret == null) ret = this.serviceHandlers.get("__default");
		return ret;
	}

	/**
	 * For cached layers, the subtitle becomes the last update time, or an empty string when no
	 * time is stored.
	 */
	private String getSubtitle(MapLayer layer, MapLayerPlacemark placemark)
	{
		String subtitle = placemark.getAnnotationInfo().getSubtitle();
		if (layer.isCached())
		{
			if (layer.getLastUpdate() > 0L)
			{
				// Shows times to the minute, in relative wording for up to three days (259200000
				// ms).
				CharSequence lastUpdatedTime = DateUtils.getRelativeDateTimeString(this.activity, layer.getLastUpdate(), 60000L, 259200000L, 262144);
				subtitle = this.activity.getString(R.string.updated_on_date, new Object[] { lastUpdatedTime.toString() });
			}
			else
			{
				subtitle = "";
			}
		}
		return subtitle;
	}

	@Override
	public void onLoadComplete(Loader<Bitmap> loader, Bitmap picture)
	{
		if (picture != null) updateMarkers(true);
	}

	private boolean isNearFilterBounds(MapLayerPlacemark placemark)
	{
		// With no filter every placemark passes; an empty filter list lets none pass.
		if (this.filterBounds != null)
		{
			for (LatLng coord : this.filterBounds)
			{
				if (DistanceUtils.distanceBetween(coord, placemark.getPosition()) < 200.0F) return true;
			}
			return false;
		}
		return true;
	}

	public MapLayer findLayerById(int layerId)
	{
		for (MapLayer layer : this.layers)
		{
			if (layer.getId() == layerId) return layer;
		}
		return null;
	}

	public void addUpdateListener(LayerUpdateListener listener)
	{
		this.updateListeners.add(listener);
	}

	public void removeUpdateListener(LayerUpdateListener listener)
	{
		this.updateListeners.remove(listener);
	}
}
