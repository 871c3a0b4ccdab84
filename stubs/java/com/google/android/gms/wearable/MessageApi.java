package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for Google Play services' MessageApi (not served in a version that fits): a message sent
 * to a node reaches that node's listener service, found in the app's manifest by the BIND_LISTENER
 * action. The first listener service is this device's (the local node), any later one the paired
 * watch's (the peer node). A node without a listener service drops the message.
 */
public class MessageApi {
    private static final HashMap<String, WearableListenerService> services = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing, while Play services' sendMessage returns a PendingResult<SendMessageResult>
     * to await or to set a callback on.
     */
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        boolean toLocal = Wearable.LOCAL_NODE.getId().equals(nodeId);
        // An unknown node id is dropped without any sign; Play services reports the failure in the
        // SendMessageResult's status.
        if (!toLocal && !Wearable.PEER_NODE.getId().equals(nodeId))
            return;
        final MessageEvent event = new MessageEvent(path, data, toLocal ? Wearable.PEER_NODE.getId() : Wearable.LOCAL_NODE.getId());

        Context context = client.getContext().getApplicationContext();
        Intent intent = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(context.getPackageName());
        List<ResolveInfo> found = new ArrayList<>(context.getPackageManager().queryIntentServices(intent, 0));
        // in the manifest's order, which the package manager's answer does not keep
        final List<String> declared = new ArrayList<>();
        try {
            for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services)
                declared.add(service.name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(found, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                return Integer.compare(order(declared, a), order(declared, b));
            }
        });
        for (int i = 0; i < found.size(); i++) {
            if ((i == 0) != toLocal)
                continue;
            final Context appContext = context;
            final String name = found.get(i).serviceInfo.name;
            // Delivered later on the main thread, as Play services calls the service on its own.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    service(appContext, name).onMessageReceived(event);
                }
            });
        }
    }

    /** A service added while the app runs (not in the manifest) comes after those declared. */
    private static int order(List<String> declared, ResolveInfo info) {
        int index = declared.indexOf(info.serviceInfo.name);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * The service stays created once made, as a running service does.
     */
    private static WearableListenerService service(Context context, String name) {
        WearableListenerService service = services.get(name);
        if (service == null) {
            try {
                service = (WearableListenerService) Class.forName(name).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create wearable listener service " + name, e);
            }
            service.attach(context);
            services.put(name, service);
        }
        return service;
    }
}
