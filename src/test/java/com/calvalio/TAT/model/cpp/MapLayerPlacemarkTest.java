/*
 * Checks how map-layer placemarks are built. They come from each vehicle provider's reservation
 * answer, either JSON or a parsed XML document, and from the long constructor used for placemarks
 * from the core. Each factory turns an answer into an id, a title and subtitle, supported layouts
 * and reservation info, or returns null when the answer has no vehicle. The second test also
 * checks that a layer makes itself the parent of its placemarks, and that placemarks compare by
 * id.
 */
package com.calvalio.TAT.model.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo.LayoutType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

@RunWith(RobolectricTestRunner.class)
public class MapLayerPlacemarkTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reservedCarsAreReadFromEachProvidersAnswer() throws Exception {
        // Expiry is set ten and a half minutes ahead, so the subtitle's whole minutes stay at 10
        // while the test runs.
        long until = System.currentTimeMillis() + 10 * 60_000L + 30_000L;
        MapLayerPlacemark car2go = MapLayerPlacemark.CreateCar2GoVehicle(context, new JSONObject(
                "{\"bookingId\":\"b1\",\"vehicle\":{\"vin\":\"V1\",\"fuel\":8550,\"position\":{\"latitude\":45.5,\"longitude\":-73.6}},"
                        + "\"reservationTime\":{\"timeInMillis\":" + until + "}}"), 0xff0000ff);
        assertEquals("V1", car2go.getId());
        // The fuel value 8550 shows as 85%, so the hundredths are dropped rather than rounded up.
        assertEquals("car2go: 85%", car2go.getAnnotationInfo().getTitle());
        assertEquals(context.getString(R.string.expires_in_min, 10L), car2go.getAnnotationInfo().getSubtitle());
        // A reserved vehicle offers the reserve layout before the pin.
        assertEquals(Arrays.asList(LayoutType.RESERVE, LayoutType.PIN), car2go.getAnnotationInfo().getSupportedLayouts());
        assertTrue(car2go.getModelInfo().isReserved());
        assertEquals(-73.6, car2go.getLongitude(), 0);
        // An empty answer has no vehicle, so the factory returns null instead of throwing.
        assertNull(MapLayerPlacemark.CreateCar2GoVehicle(context, new JSONObject("{}"), 0));

        // Here providerID is a number, while the next answer gives it as a string; both are read,
        // and this one's end text is parsed into the milliseconds asserted below.
        MapLayerPlacemark twist = MapLayerPlacemark.CreateEveryrideVehicle(context, new JSONObject(
                "{\"bookingID\":\"7\",\"dateEnd\":\"2030-01-01 12:00:00\",\"vehicle\":{\"providerID\":400,\"plates\":\"AB123\","
                        + "\"virtualRentalID\":\"R9\",\"geoLat\":\"0\",\"geoLng\":\"12.5\"}}"), 0);
        assertEquals("AB123", twist.getId());
        assertEquals("400", twist.getModelInfo().getModelId());
        assertEquals(1893495600000L, twist.getModelInfo().getReservedUntil());
        // For this answer, whose latitude is "0", the placemark has no position.
        assertNull(twist.getPosition());
        MapLayerPlacemark enjoy = MapLayerPlacemark.CreateEveryrideVehicle(context, new JSONObject(
                "{\"vehicle\":{\"providerID\":\"210\",\"plates\":\"CD456\",\"virtualRentalID\":\"R9\",\"geoLat\":\"45.1\",\"geoLng\":\"7.6\"}}"), 0);
        // With this provider the id comes from the virtual rental id rather than the plates.
        assertEquals("R9", enjoy.getId());
        assertEquals(45.1, enjoy.getLatitude(), 0);

        // The Date field uses the /Date(ms)/ form, and the reservation lasts 1,800,000 ms (30
        // minutes) after that instant.
        MapLayerPlacemark automobile = MapLayerPlacemark.CreateAutomobileVehicle(context, new JSONObject(
                "{\"Id\":\"A1\",\"Name\":\"Leaf 3\",\"ModelName\":\"LEAF\",\"Date\":\"\\/Date(1700000000000)\\/\"}"), 0, 0);
        assertEquals(1700000000000L + 1_800_000L, automobile.getModelInfo().getReservedUntil());
        // The icon name is built from the lower-cased model name plus a reserved suffix, so LEAF
        // becomes pin-icon-leaf-reserved.
        assertEquals("pin-icon-leaf-reserved", automobile.getAnnotationInfo().getIcon());

        // The unreadable Date element does not stop the placemark from being built; Vehicule/Id
        // becomes the booking id, and the plate is appended to the reserved-vehicle title.
        String xml = "<r><Vehicule><Id>E7</Id><LicensePlate>EVO1</LicensePlate><Position><Lat>49.2</Lat><Lon>-123.1</Lon></Position></Vehicule>"
                + "<Date>bad</Date></r>";
        MapLayerPlacemark evo = MapLayerPlacemark.CreateEvoVehicle(context, XPathFactory.newInstance(),
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())), 0);
        assertEquals("E7", evo.getModelInfo().getBookingId());
        assertEquals(context.getString(R.string.reserved_vehicle) + ": EVO1", evo.getAnnotationInfo().getTitle());
        assertEquals(-123.1, evo.getLongitude(), 0);
    }

    @Test
    public void placemarksFromTheCoreCarTheirLayoutsActionsAndLayer() {
        // The layout list is pipe-separated and unknown names such as "nope" are dropped; action
        // arguments are pipe-split the same way, so "a|b" gives a and b.
        MapLayerPlacemark station = new MapLayerPlacemark("s1", "Station", 45.5, -73.6, "pin-bike", "3 bikes", 0.3, "Station",
                0xff00ff00, -1, 0.5, 0xff000000, 2, -4, "LEVEL|PIN|nope", null, "m", "Bike", -1,
                new MapLayerAction[]{new MapLayerAction("unlock", "Unlock", "a|b")});
        assertEquals(Arrays.asList(LayoutType.LEVEL, LayoutType.PIN), station.getAnnotationInfo().getSupportedLayouts());
        assertEquals(0.3, station.getAnnotationInfo().getLevel(), 0);
        assertEquals(-4, station.getAnnotationInfo().getCenterOffsetY());
        assertFalse(station.getModelInfo().isReserved());
        assertEquals(Arrays.asList("a", "b"), station.getModelInfo().getActions().get(0).getArgs());
        assertEquals("Station", station.asPlacemark().getName());

        // Building the layer makes it the parent of each placemark it is given, and with these
        // arguments it reports itself as cached.
        MapLayer layer = new MapLayer(4, "Bikes", "bixi", new MapLayerPlacemark[]{station}, 60, 14, 12, 1, 0, null, null);
        assertTrue(station.getParent() == layer);
        assertTrue(layer.isCached());
        // Equality goes by id alone: a bare placemark with only the id "s1" equals the fully built
        // station.
        MapLayerPlacemark same = new MapLayerPlacemark();
        same.setId("s1");
        assertEquals(station, same);
    }
}
