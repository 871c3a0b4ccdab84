/*
 * Connects the Evo layer to an XML web service for sign-in, booking, cancelling and reading the
 * current booking. Every action first calls validateLogin with the stored username and password to
 * obtain a user token and id. It then posts a second body built by EvoRequests and reads a Success
 * flag from the reply with XPath. The password lives both in a field and in preferences under
 * evo_password; EvoLoginTask writes it and signOut clears both. Selecting a placemark opens the
 * sign-in dialog, which leads through EvoLoginTask to bookPlacemark.
 */
package com.calvalio.TAT.data.evo;

import android.content.Context;
import android.support.v4.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.data.ApiResponse;
import com.calvalio.TAT.data.BaseOnlineSource;
import com.calvalio.TAT.data.HttpException;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EvoPlacemarkService extends CarActionablePlacemarkService {
    private static EvoPlacemarkService instance;
    /**
     * Read from preferences when the single instance is built, so a password saved in an earlier
     * session is reused; it stays null until one is saved.
     */
    String password = super.getPreferences().getString("evo_password", null);

    public static EvoPlacemarkService getInstance(Context context) {
        // Creation is unsynchronized, and the first caller's context is kept for the process
        // lifetime.
        if (instance == null) {
            instance = new EvoPlacemarkService(context);
        }
        return instance;
    }

    private EvoPlacemarkService(Context context) {
        super(context, "evo");
    }

    @Override
    public void signOut(MapLayer mapLayer) {
        super.signOut(mapLayer);
        // Both the preference and the field must be cleared; otherwise a later instance would
        // reload the password at construction.
        super.getPreferences().edit().remove("evo_password").apply();
        this.password = null;
    }

    @Override
    public void onPlacemarkSelected(MapLayer mapLayer, LatLng latLng, MapLayerPlacemark mapLayerPlacemark) {
        // The listener carries this placemark, so a successful sign-in goes on to book it.
        showSignInDialog(new EvoLoginListener(this, mapLayer, mapLayerPlacemark), mapLayer);
    }

    @Override
    protected CarActionablePlacemarkService.CarActionStatus reserveVehicle(MapLayer mapLayer, MapLayerPlacemark mapLayerPlacemark) {
        BaseOnlineSource api = new BaseOnlineSource(getContext(), true);
        api.setContentType("text/xml");
        try {
            // Each booking needs a fresh token and id; null means the credentials were rejected
            // and the method falls through to ERROR.
            Pair<String, String> userInfo = validateLogin(api);
            if (userInfo != null) {
                ApiResponse result = api.post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx", EvoRequests.createBookingBody(userInfo.first, userInfo.second, mapLayerPlacemark.getId()));
                if (result.getStatusCode() == 200) {
                    Document document = result.toDocument();
                    // Only Success text equal to true, in any case, counts; a missing element
                    // evaluates to an empty string and gives ERROR, as does a non-200 status or
                    // any exception.
                    if ("true".equalsIgnoreCase(XPathFactory.newInstance().newXPath().evaluate("//CreateBookingResult/Success", document))) {
                        return CarActionablePlacemarkService.CarActionStatus.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionablePlacemarkService.CarActionStatus.ERROR;
    }

    @Override
    protected CarActionablePlacemarkService.CarActionStatus cancelReservation(MapLayerPlacemark mapLayerPlacemark) {
        BaseOnlineSource api = new BaseOnlineSource(getContext(), true);
        api.setContentType("text/xml");
        try {
            Pair<String, String> userInfo = validateLogin(api);
            if (userInfo != null) {
                ApiResponse result = api.post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx", EvoRequests.cancelBookingBody(userInfo.first, userInfo.second, mapLayerPlacemark.getId()));
                if (result.getStatusCode() == 200) {
                    Document document = result.toDocument();
                    if ("true".equalsIgnoreCase(XPathFactory.newInstance().newXPath().evaluate("//CancelBookingResult/Success", document))) {
                        // The local model is reset to unreserved only after the server confirms;
                        // on any failure it is left unchanged.
                        mapLayerPlacemark.getModelInfo().setReservedUntil(0L);
                        mapLayerPlacemark.getModelInfo().setBookingId(null);
                        return CarActionablePlacemarkService.CarActionStatus.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionablePlacemarkService.CarActionStatus.ERROR;
    }

    @Override
    protected List<MapLayerPlacemark> loadReservedPlacemarks(int layerColour) {
        BaseOnlineSource api = new BaseOnlineSource(getContext(), true);
        api.setContentType("text/xml");
        // Returned empty rather than null on every failure, so callers cannot tell an error from
        // having no booking.
        List<MapLayerPlacemark> placemarks = new ArrayList<>();
        try {
            Pair<String, String> userInfo = validateLogin(api);
            if (userInfo != null) {
                ApiResponse result = api.post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx", EvoRequests.currentBookingBody(userInfo.first, userInfo.second));
                if (result.getStatusCode() == 200) {
                    Document document = result.toDocument();
                    XPathFactory xPathFactory = XPathFactory.newInstance();
                    // Only the first CurrentBooking node is read, so at most one placemark is
                    // returned, coloured with layerColour.
                    Node node = (Node) xPathFactory.newXPath().evaluate("//CurrentBooking", document, XPathConstants.NODE);
                    if (node != null) {
                        placemarks.add(MapLayerPlacemark.CreateEvoVehicle(super.getContext(), xPathFactory, node, layerColour));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return placemarks;
    }

    /**
     * Logs in with the stored credentials and returns the user token and user id, or null if the login fails.
     */
    Pair<String, String> validateLogin(BaseOnlineSource api) throws HttpException, IOException, XPathExpressionException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        // Uses the base service's username and the password field, either of which may be null
        // before sign-in; exceptions reach the caller unchanged.
        ApiResponse result = api.post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx", EvoRequests.validateLoginBody(super.getUsername(), this.password));
        if (result.getStatusCode() == 200) {
            Document document = result.toDocument();
            XPathFactory xPathFactory = XPathFactory.newInstance();
            if ("true".equalsIgnoreCase(xPathFactory.newXPath().evaluate("//ValidateLoginResult/Success", document))) {
                // Example: a reply with Success TRUE, UserToken abc and UserId 42 gives the pair
                // (abc, 42); first is the token and second the id, the order the other requests
                // pass them in.
                return new Pair<>(xPathFactory.newXPath().evaluate("//ValidateLoginResult/Content/UserToken", document), xPathFactory.newXPath().evaluate("//ValidateLoginResult/Content/UserId", document));
            }
        }
        // Both non-200 responses and Success values other than true end here.
        return null;
    }
}
