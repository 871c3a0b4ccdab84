/*
 * Stand-in for the app's native transit core, libtransitBgtfs.so (not available): each native
 * method of data/TransitLib and of the loaders is forwarded to the static method of the same name
 * of the Java stand-in engine, stubs/java/transitbgtfs/Core, which does the work. The class is
 * looked up through the loader of the class whose native method runs.
 */
#include <jni.h>

#define CORE(name, sig) \
    jclass c = (*env)->FindClass(env, "transitbgtfs/Core"); \
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig)

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_onLaunch(JNIEnv *env, jobject self, jstring docsPath, jstring cachePath, jfloat scale, jstring osVersion, jstring appBuild, jstring deviceModel, jstring installId, jstring appName, jstring language, jstring configuration, jstring timeZone, jstring timeZoneAbbreviation, jboolean use24HourFormat) {
    CORE("onLaunch", "(Ljava/lang/String;Ljava/lang/String;FLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V");
    (*env)->CallStaticVoidMethod(env, c, m, docsPath, cachePath, scale, osVersion, appBuild, deviceModel, installId, appName, language, configuration, timeZone, timeZoneAbbreviation, use24HourFormat);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_data_TransitLib_isValid(JNIEnv *env, jobject self) {
    CORE("isValid", "()Z");
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_data_TransitLib_isInSupportedRegion(JNIEnv *env, jobject self) {
    CORE("isInSupportedRegion", "()Z");
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_data_TransitLib_isFlagship(JNIEnv *env, jobject self) {
    CORE("isFlagship", "()Z");
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_onResume(JNIEnv *env, jobject self) {
    CORE("onResume", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_data_TransitLib_sendDebugInfo(JNIEnv *env, jobject self) {
    CORE("sendDebugInfo", "()Z");
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT jobject JNICALL Java_com_calvalio_TAT_data_TransitLib_renderTile(JNIEnv *env, jobject self, jint x, jint y, jfloat zoom) {
    CORE("renderTile", "(IIF)Lcom/calvalio/TAT/layer/MapLayerRenderer;");
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, x, y, zoom);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_data_TransitLib_getTransitModes(JNIEnv *env, jobject self) {
    CORE("getTransitModes", "()[Lcom/calvalio/TAT/model/cpp/TransitMode;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_toggleTransitMode(JNIEnv *env, jobject self, jint modeId, jboolean enabled, jint position) {
    CORE("toggleTransitMode", "(IZI)V");
    (*env)->CallStaticVoidMethod(env, c, m, modeId, enabled, position);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_data_TransitLib_getLegalInfos(JNIEnv *env, jobject self) {
    CORE("getLegalInfos", "()[Lcom/calvalio/TAT/model/cpp/LegalItem;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_data_TransitLib_hasServiceAlerts(JNIEnv *env, jobject self) {
    CORE("hasServiceAlerts", "()Z");
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_data_TransitLib_getAllRoutes(JNIEnv *env, jobject self, jboolean refresh) {
    CORE("getAllRoutes", "(Z)[Lcom/calvalio/TAT/model/cpp/TransitGroup;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, refresh);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_data_TransitLib_getSearchHistory(JNIEnv *env, jobject self) {
    CORE("getSearchHistory", "()[Lcom/calvalio/TAT/model/cpp/Placemark;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_accessingLobby(JNIEnv *env, jobject self, jlong routeRef) {
    CORE("accessingLobby", "(J)V");
    (*env)->CallStaticVoidMethod(env, c, m, routeRef);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_setAllRouteFavorite(JNIEnv *env, jobject self, jlong routeRef, jboolean favorite) {
    CORE("setAllRouteFavorite", "(JZ)V");
    (*env)->CallStaticVoidMethod(env, c, m, routeRef, favorite);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_data_TransitLib_chatSupported(JNIEnv *env, jobject self) {
    CORE("chatSupported", "()Z");
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_appDidChangeLocation(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble accuracy, jboolean moving) {
    CORE("appDidChangeLocation", "(DDDZ)V");
    (*env)->CallStaticVoidMethod(env, c, m, latitude, longitude, accuracy, moving);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_userDidChangeLocation(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble accuracy, jdouble speed, jlong timestamp) {
    CORE("userDidChangeLocation", "(DDDDJ)V");
    (*env)->CallStaticVoidMethod(env, c, m, latitude, longitude, accuracy, speed, timestamp);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_updateSharingSystems(JNIEnv *env, jobject self, jboolean force) {
    CORE("updateSharingSystems", "(Z)V");
    (*env)->CallStaticVoidMethod(env, c, m, force);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_data_TransitLib_getSharingSystems(JNIEnv *env, jobject self) {
    CORE("getSharingSystems", "()[Lcom/calvalio/TAT/model/cpp/SharingSystem;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_toggleSharingSystem(JNIEnv *env, jobject self, jint systemId, jboolean enabled) {
    CORE("toggleSharingSystem", "(IZ)V");
    (*env)->CallStaticVoidMethod(env, c, m, systemId, enabled);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_removePlacemark(JNIEnv *env, jobject self, jint placemarkId) {
    CORE("removePlacemark", "(I)V");
    (*env)->CallStaticVoidMethod(env, c, m, placemarkId);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_placemarkSelected(JNIEnv *env, jobject self, jint placemarkId, jint favoriteType) {
    CORE("placemarkSelected", "(II)V");
    (*env)->CallStaticVoidMethod(env, c, m, placemarkId, favoriteType);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_newPlacemarkSelected(JNIEnv *env, jobject self, jstring name, jdouble latitude, jdouble longitude, jstring address, jstring locality, jstring subLocality, jstring country, jstring countryCode, jint feedId, jint routeId, jint favoriteType, jboolean realLocation, jboolean matchStopCode, jstring stopCode, jstring image) {
    CORE("newPlacemarkSelected", "(Ljava/lang/String;DDLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIZZLjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, name, latitude, longitude, address, locality, subLocality, country, countryCode, feedId, routeId, favoriteType, realLocation, matchStopCode, stopCode, image);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_initMapOverlays(JNIEnv *env, jobject self) {
    CORE("initMapOverlays", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jstring JNICALL Java_com_calvalio_TAT_data_TransitLib_getDisabledTransitMode(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude) {
    CORE("getDisabledTransitMode", "(DD)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, latitude, longitude);
}

JNIEXPORT jstring JNICALL Java_com_calvalio_TAT_data_TransitLib_getTimeZone(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude) {
    CORE("getTimeZone", "(DD)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, latitude, longitude);
}

JNIEXPORT jstring JNICALL Java_com_calvalio_TAT_data_TransitLib_getClosestStop(JNIEnv *env, jobject self, jint feedId, jdouble latitude, jdouble longitude, jint routeId) {
    CORE("getClosestStop", "(IDDI)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, feedId, latitude, longitude, routeId);
}

JNIEXPORT jobject JNICALL Java_com_calvalio_TAT_data_TransitLib_getOneJoke(JNIEnv *env, jobject self) {
    CORE("getOneJoke", "()Lcom/calvalio/TAT/model/cpp/Joke;");
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jobject JNICALL Java_com_calvalio_TAT_data_TransitLib_searchStop(JNIEnv *env, jobject self, jstring query) {
    CORE("searchStop", "(Ljava/lang/String;)Lcom/calvalio/TAT/model/cpp/SearchResults;");
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, query);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_data_TransitLib_getRoutes(JNIEnv *env, jobject self, jintArray routeIds, jdouble latitude, jdouble longitude) {
    CORE("getRoutes", "([IDD)[Lcom/calvalio/TAT/model/cpp/NearbyRoute;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, routeIds, latitude, longitude);
}

JNIEXPORT jstring JNICALL Java_com_calvalio_TAT_data_TransitLib_getDebugInfo(JNIEnv *env, jobject self) {
    CORE("getDebugInfo", "()Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_onClose(JNIEnv *env, jobject self, jboolean finalizing) {
    CORE("onClose", "(Z)V");
    (*env)->CallStaticVoidMethod(env, c, m, finalizing);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_getImage(JNIEnv *env, jobject self, jstring imageName, jint size, jboolean tinted, jobject callback) {
    CORE("getImage", "(Ljava/lang/String;IZLcom/calvalio/TAT/data/ImageCallback;)V");
    (*env)->CallStaticVoidMethod(env, c, m, imageName, size, tinted, callback);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_data_TransitLib_hasSeenLobby(JNIEnv *env, jobject self) {
    CORE("hasSeenLobby", "()Z");
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_onFinalize(JNIEnv *env, jobject self, jlong ref) {
    CORE("onFinalize", "(J)V");
    (*env)->CallStaticVoidMethod(env, c, m, ref);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_data_TransitLib_downloadComplete(JNIEnv *env, jclass self, jstring file, jboolean success) {
    CORE("downloadComplete", "(Ljava/lang/String;Z)V");
    (*env)->CallStaticVoidMethod(env, c, m, file, success);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_NearbyRouteLoader_pushContext(JNIEnv *env, jclass self) {
    CORE("pushContext", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_NearbyRouteLoader_popContext(JNIEnv *env, jclass self) {
    CORE("popContext", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_NearbyRouteLoader_setHasSeenNearbyTutorial(JNIEnv *env, jclass self) {
    CORE("setHasSeenNearbyTutorial", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jobject JNICALL Java_com_calvalio_TAT_loader_NearbyRouteLoader_findRoutesNearLocation(JNIEnv *env, jobject self, jboolean includeInactives) {
    CORE("findRoutesNearLocation", "(Z)Lcom/calvalio/TAT/model/cpp/NearbyResult;");
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, includeInactives);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_loader_NearbyRouteLoader_updateRoutesNearLocation(JNIEnv *env, jobject self, jint latitudeE6, jint longitudeE6) {
    CORE("updateRoutesNearLocation", "(II)[Lcom/calvalio/TAT/model/cpp/NearbyService;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, latitudeE6, longitudeE6);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_loader_ScheduleLoader_fetchSchedules(JNIEnv *env, jobject self, jlong routeRef, jlong routeItem, jlong stop) {
    CORE("fetchSchedules", "(JJJ)[Lcom/calvalio/TAT/model/cpp/RouteSchedule;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, routeRef, routeItem, stop);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_loader_ScheduleLoader_loadMoreSchedules(JNIEnv *env, jobject self, jlong routeRef) {
    CORE("loadMoreSchedules", "(J)[Lcom/calvalio/TAT/model/cpp/RouteSchedule;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, routeRef);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_ScheduleLoader_addObserver(JNIEnv *env, jclass self) {
    CORE("addObserver", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_ScheduleLoader_removeObserver(JNIEnv *env, jclass self) {
    CORE("removeObserver", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_ScheduleLoader_updateSchedule(JNIEnv *env, jclass self, jlong routeRef) {
    CORE("updateSchedule", "(J)V");
    (*env)->CallStaticVoidMethod(env, c, m, routeRef);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_loader_ItineraryLoader_updateVehicleLocation(JNIEnv *env, jclass self, jlong routeRef, jlong routeItem) {
    CORE("updateVehicleLocation", "(JJ)Z");
    return (*env)->CallStaticBooleanMethod(env, c, m, routeRef, routeItem);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_loader_ItineraryLoader_loadItineraries(JNIEnv *env, jclass self, jlong routeRef, jlong scheduleItem) {
    CORE("loadItineraries", "(JJ)[Lcom/calvalio/TAT/model/cpp/MapItinerary;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, routeRef, scheduleItem);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_getAlerts(JNIEnv *env, jobject self, jlong routeRef) {
    CORE("getAlerts", "(J)[Lcom/calvalio/TAT/model/cpp/ServiceAlert;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, routeRef);
}

JNIEXPORT jlong JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_getAlertsSyncAt(JNIEnv *env, jobject self) {
    CORE("getAlertsSyncAt", "()J");
    return (*env)->CallStaticLongMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_transitionServiceAlerts(JNIEnv *env, jclass self, jstring toView, jstring fromView, jint fromIndex) {
    CORE("transitionServiceAlerts", "(Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->CallStaticVoidMethod(env, c, m, toView, fromView, fromIndex);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_markGlobalAlertsAsRead(JNIEnv *env, jclass self) {
    CORE("markGlobalAlertsAsRead", "()V");
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jstring JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_getCurrentSelectedHours(JNIEnv *env, jclass self) {
    CORE("getCurrentSelectedHours", "()Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jint JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_getColorForSeverity(JNIEnv *env, jclass self, jint severity) {
    CORE("getColorForSeverity", "(I)I");
    return (*env)->CallStaticIntMethod(env, c, m, severity);
}

JNIEXPORT jint JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_subscriptionTypeForRouteSubscribedForPush(JNIEnv *env, jclass self, jlong routeRef) {
    CORE("subscriptionTypeForRouteSubscribedForPush", "(J)I");
    return (*env)->CallStaticIntMethod(env, c, m, routeRef);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_subscribeRouteForPush(JNIEnv *env, jclass self, jstring toView, jstring fromView, jlong routeRef, jint subscriptionType, jobject callback) {
    CORE("subscribeRouteForPush", "(Ljava/lang/String;Ljava/lang/String;JILcom/calvalio/TAT/data/RoutePushCallback;)Z");
    return (*env)->CallStaticBooleanMethod(env, c, m, toView, fromView, routeRef, subscriptionType, callback);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_loader_ServiceAlertLoader_unsubscribeRouteForPush(JNIEnv *env, jclass self, jlong routeRef, jobject callback) {
    CORE("unsubscribeRouteForPush", "(JLcom/calvalio/TAT/data/RoutePushCallback;)Z");
    return (*env)->CallStaticBooleanMethod(env, c, m, routeRef, callback);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvalio_TAT_loader_NotificationLoader_getNotifications(JNIEnv *env, jobject self) {
    CORE("getNotifications", "()[Lcom/calvalio/TAT/model/cpp/Notification;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_NotificationLoader_subscribeToChat(JNIEnv *env, jclass self, jstring topicId, jstring topicCategory, jlong routeRef, jstring title, jobject listener) {
    CORE("subscribeToChat", "(Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Lcom/calvalio/TAT/loader/SubscriptionListener;)V");
    (*env)->CallStaticVoidMethod(env, c, m, topicId, topicCategory, routeRef, title, listener);
}

JNIEXPORT jboolean JNICALL Java_com_calvalio_TAT_loader_NotificationLoader_isSubscribedToChat(JNIEnv *env, jclass self, jlong id, jstring topicId) {
    CORE("isSubscribedToChat", "(JLjava/lang/String;)Z");
    return (*env)->CallStaticBooleanMethod(env, c, m, id, topicId);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_NotificationLoader_unsubscribeToChat(JNIEnv *env, jclass self, jlong id, jstring topicId, jobject listener) {
    CORE("unsubscribeToChat", "(JLjava/lang/String;Lcom/calvalio/TAT/loader/SubscriptionListener;)V");
    (*env)->CallStaticVoidMethod(env, c, m, id, topicId, listener);
}

JNIEXPORT void JNICALL Java_com_calvalio_TAT_loader_NotificationLoader_unsubscribeToChatById(JNIEnv *env, jclass self, jint id, jstring topicId, jobject listener) {
    CORE("unsubscribeToChatById", "(ILjava/lang/String;Lcom/calvalio/TAT/loader/SubscriptionListener;)V");
    (*env)->CallStaticVoidMethod(env, c, m, id, topicId, listener);
}
