/*
 * Reads back a routing request stored in SharedPreferences as Base64 text of a Java-serialized
 * RoutingRequest, and removes the entry once it is stale or unreadable.
 */
package com.calvalio.TAT.util;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;

import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingRequest;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Date;

public class RoutingRequestCache {
    public static RoutingRequest loadRoutingRequest(SharedPreferences prefs, String key){
        byte[] data=prefs.getString(key,"").getBytes();
        try {
            // A missing key yields "" and so no bytes, returning null without touching prefs.
            if(data.length!=0){
                ByteArrayInputStream bis=new ByteArrayInputStream(data);
                Base64InputStream base64Stream=new Base64InputStream(bis, Base64.DEFAULT);
                ObjectInputStream stream=new ObjectInputStream(base64Stream);
                RoutingRequest req=(RoutingRequest)stream.readObject();
                stream.close();
                base64Stream.close();
                bis.close();
                boolean isOk=false;
                long now=new Date().getTime();
                for(RoutingItinerary itinerary:req.getItineraries()){
                    // The request is kept if any itinerary ends after three minutes ago. With now
                    // at 1,000,000 ms the cutoff is 820,000, so an end of 850,000 keeps it; an
                    // empty itinerary list removes it.
                    if(itinerary.getEndTime()>(now-3*60*1000)){
                        isOk=true;
                        break;
                    }
                }
                if(isOk)
                    return req;
                else
                    prefs.edit().remove(key).apply();
            }
        } catch (Exception e) {
            prefs.edit().remove(key).apply();
            e.printStackTrace();
        }
        return null;
    }
}
