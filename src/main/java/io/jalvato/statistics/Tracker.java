/*
 * Keeps the user's identity (email, ID, phone, alias, attributes) and a device alias in memory and
 * in Config, reloading them when constructed, and turns each Event into a JSON request for the
 * EventQueue or for an immediate send. Every send path defers its work with device.once(FETCHED,
 * ...), so requests are built only once device info is fetched. The request builders read shared
 * state set elsewhere: userInfo, locationInfo, deviceAlias, the triggeredBy field and the static
 * wifiFuture. delayEvent, restoreEvent and deleteLastEvent share the static lastEvent, which holds
 * one request taken off the queue until it is put back or dropped.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.Constants;
import io.jalvato.R;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.deviceinfo.WifiFuture;
import io.jalvato.deviceinfo.WifiListProvider;
import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.DeepLinkSessionLaunchEvent;
import io.jalvato.statistics.events.Event;
import io.jalvato.statistics.page.LifecycleTracker;
import io.jalvato.statistics.page.PageInfoRegistry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {
  /**
   * Gets the parsed response body from call() when the response is not failed; anything it throws
   * is logged and swallowed there.
   */
  public interface EventCallback {
    void done(JSONObject obj) throws Exception;
  }

  public boolean isManual = false;
  /**
   * Static, so every Tracker shares it: wifiListFetch resets it and raises its count, and
   * makeEventRequestWithTime waits on it for up to 10000 ms.
   */
  public static WifiFuture wifiFuture = new WifiFuture();
  private Context context;
  private EventQueue queue;
  private LifecycleTracker lifecycleTracker;
  private PageInfoRegistry pageInfoRegistry;
  private DeviceInfo device;
  private SharedPreferences pref;
  /**
   * When true, hash returns a SHA-256 hex digest of email and phone; when false it returns them
   * unchanged.
   */
  private Boolean isUserInfoHashed = true;

  /**
   * Created lazily by any setter and passed to maybePut as "user" in every request; expireUser
   * sets it back to null.
   */
  private Param userInfo;
  private Param locationInfo;

  WifiListProvider wifiListProvider;
  /**
   * Static, so the request held by delayEvent outlives this instance until restoreEvent
   * re-enqueues it or deleteLastEvent drops it.
   */
  private static EventRequest lastEvent;
  /**
   * Either "user" or "sdk"; written into eventData as "triggeredBy" only when a LifecycleTracker
   * has been set.
   */
  private String triggeredBy = "sdk";
  /**
   * Set by restoreEvent when nothing is held, so a pending 2000 ms retry in delayEvent skips its
   * poll and resets the flag.
   */
  private Boolean cancelDelay = false;

  /**
   * Capped at 10 entries by the alias methods; userAttrs is capped at 100 and deviceAlias at 10.
   */
  HashMap<String,String> userAlias = new HashMap<>();
  HashMap<String,Object> userAttrs = new HashMap<>();
  HashMap<String,String> deviceAlias = new HashMap<>();

  /**
   * isUserInfoHashed must be read before setUserInfo runs, because hash reads it while the
   * saved email and phone are loaded.
   */
  public Tracker(Context context, PageInfoRegistry pageInfoRegistry, DeviceInfo device) {
    this.context = context;
    this.queue = EventQueue.getInstance(context);
    this.pageInfoRegistry = pageInfoRegistry;
    this.device = device;
    // Private preferences where saveLastEvent writes the last event's category and time.
    pref = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
    isUserInfoHashed = Config.getInstance().getHashedUserInfo();
    wifiListProvider = WifiListProvider.getInstance(context);
    queue.loadAndSend();
        /* load saved user info */
    setUserInfo();
    // Loads the saved device alias after user info, revalidating each entry.
    setDeviceAliasInfo();

  }

  /**
   * Until this is set, both request builders leave out session, page, triggeredBy and Wi-Fi
   * fields.
   */
  public void setLifecycleTracker(LifecycleTracker lifecycleTracker) {
    this.lifecycleTracker = lifecycleTracker;
  }

  /**
   * Null, empty and the literal "null" are rejected because "null" is the value expireUser stores
   * and setUserInfo uses as its default. userInfo gets the hashed value, while Config keeps the
   * raw email, which setUserInfo hashes again on the next load with the flag current then.
   */
  public void setUserEmail(String email) {
    if (email != null && !email.equals("null") && !email.isEmpty()) {
      if (userInfo == null) {
        userInfo = new Param();
      }
      String emailHashed = hash(email);
      userInfo.put("externalUserEmail", emailHashed);
      Config.getInstance().put("externalUserEmail", email);
      Config.getInstance().save();

    }

  }

  /**
   * The ID is stored unhashed both in userInfo and in Config.
   */
  public void setUserId(String userId) {

    if (userId != null && !userId.equals("null") && !TextUtils.isEmpty(userId)) {
      if (userInfo == null) {
        userInfo = new Param();
      }
      userInfo.put("externalUserID", userId);
      Config.getInstance().put("externalUserID", userId);
      Config.getInstance().save();
    }
  }

  /**
   * Same handling as setUserEmail: hashed in userInfo, raw in Config.
   */
  public void setUserPhoneNumber(String phoneNumber) {

    if (phoneNumber != null && !phoneNumber.equals("null") && !TextUtils.isEmpty(phoneNumber)) {
      if (userInfo == null) {
        userInfo = new Param();
      }
      String phoneNumberHashed = hash(phoneNumber);
      userInfo.put("externalUserPhone", phoneNumberHashed);
      Config.getInstance().put("externalUserPhone", phoneNumber);
      Config.getInstance().save();
    }

  }
  /**
   * Merges into the existing aliases instead of replacing them. The size check runs before each
   * entry and rejected entries do not count, so with 8 saved aliases and 5 valid new ones only the
   * first 2 are added. The whole map is written to Config even when nothing was added.
   */
  public void setUserAlias(HashMap<String,String> alias) {

    if(ObjectUtils.isEmpty(alias))
      return;

    if (userInfo == null) {
      userInfo = new Param();
    }

    for(Map.Entry<String,String> entry :alias.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if(userAlias.size()>=10){
        Logger.w("user-alias maximum size is 10. exceed data will be removed");
        break;
      }
      if(isUserAliasEntryValid(key,value)) {
        userAlias.put(key,value);
      }
    }
    userInfo.put("alias",userAlias);
    Config.getInstance().putObject("alias",userAlias);
    Config.getInstance().save();
  }
  /**
   * The size check comes before put, so once 10 aliases exist even an existing key cannot be given
   * a new value.
   */
  public void addUserAlias(String key,String value) {

    if(isUserAliasEntryValid(key,value)) {

      if (userInfo == null) {
        userInfo = new Param();
      }
      if (userAlias == null) {
        userAlias = new HashMap();
      }
      if(userAlias.size() >= 10) {
        Logger.w("user-alias\u2019 maximum size is 10. exceed data will be removed");
        return;
      }
      userAlias.put(key, value);
      userInfo.put("alias", userAlias);
      Config.getInstance().putObject("alias", userAlias);
      Config.getInstance().save();
    }
  }

  /**
   * Key and value may be up to 128 characters (only longer is rejected), and the key must start
   * with a lowercase letter followed by lowercase letters, digits or '_'. For example "user_1"
   * passes while "User", "1user" and "_user" fail.
   */
  private boolean isUserAliasEntryValid(String key,String value){

    if (key == null || key.equals("null") || TextUtils.isEmpty(key)) {
      Logger.w("key was not given!");
      return false;
    }
    if (value == null || value.equals("null") || TextUtils.isEmpty(value)) {
      Logger.w("value was not given!");
      return false;
    }
    if (key.length()>128 || value.length() > 128) {
      Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
      return false;
    }

    if(!key.matches("^[a-z][a-z0-9_]*$")) {
      Logger.w("key string must be consist with alphabet, digits, \u2018_\u2019");
      return false;
    }

    return true;
  }
  /**
   * Replaces all attributes: the map is cleared first, then filled until 100 valid entries are
   * kept and the rest are dropped. attributes must not be null, since its entrySet is read
   * directly.
   */
  public void setUserAttributes(Map<String,Object> attributes){

    if (userInfo == null) {
      userInfo = new Param();
    }
    userAttrs.clear();
    for(Map.Entry<String,Object> entry : attributes.entrySet()){

      if(userAttrs.size()>=100){
        Logger.w("\'user-attributes\' reached maximum size of data. (max : 100)");
        break;
      }
      if(isValidUserAttributesEntry(entry.getKey(),entry.getValue())) {
        userAttrs.put(entry.getKey(), entry.getValue());
      }
    }
    userInfo.put("attributes",userAttrs);
    Config.getInstance().putObject("attributes",userAttrs);
    Config.getInstance().save();
  }
  /**
   * Once 100 attributes exist the call returns, even for a key already present.
   */
  public void addUserAttribute(String key, Object value) {
    if (!isValidUserAttributesEntry(key,value))
      return;

    if (userInfo == null) {
      userInfo = new Param();
    }

    if(userAttrs.size()>=100) {
      Logger.w("\'user-attributes\' reached maximum size of data. (max : 100)");
      return;
    }
    userAttrs.put(key, value);
    userInfo.put("attributes", userAttrs);
    Config.getInstance().putObject("attributes", userAttrs);
    Config.getInstance().save();

  }
  /**
   * Fails without logging. The value must be a String or a type accepted by
   * ObjectUtils.isPrimitiveOrWrapper, and a String value may have up to 1024 characters. The key
   * follows the user-alias rules: up to 128 characters, starting with a lowercase letter.
   */
  private boolean isValidUserAttributesEntry(String key,Object value) {
    if(TextUtils.isEmpty(key) || key.equals("null")) {
      return false;
    }

    if(value == null){
      return false;
    }
    if (!ObjectUtils.isPrimitiveOrWrapper(value.getClass()) && value.getClass() != String.class){
      return false;
    }

    if (key.length() > 128) {
      return false;
    }
    if(!key.matches("^[a-z][a-z0-9_]*$")) {
      return false;
    }

    if(value instanceof String) {
      String v = (String)value;
      if (v.length() > 1024) {
        return false;
      }
    }

    return true;
  }
  /**
   * Rebuilds userInfo from Config; the "null" default means nothing was saved. Email and phone are
   * hashed again here, while alias and attributes are copied without revalidation.
   */
  private void setUserInfo() {

    String loadedExternalUserEmail = Config.getInstance().getString("externalUserEmail","null");
    String loadedExternalUserId = Config.getInstance().getString("externalUserID","null");
    String loadedExternalUserPhone = Config.getInstance().getString("externalUserPhone","null");
    HashMap loadedUserAlias = (HashMap)Config.getInstance().getObject("alias",null);
    Map loadedUserAttributes = (Map)Config.getInstance().getObject("attributes",null);

    if (loadedExternalUserEmail != null && !loadedExternalUserEmail.equals("null") && !loadedExternalUserEmail.isEmpty()) {
      if (userInfo == null) {userInfo = new Param();}
      String emailHashed = hash(loadedExternalUserEmail);
      userInfo.put("externalUserEmail", emailHashed);
    }
    if (loadedExternalUserId != null&& !loadedExternalUserId.equals("null") && !loadedExternalUserId.isEmpty()) {

      if (userInfo == null) {userInfo = new Param();}
      userInfo.put("externalUserID", loadedExternalUserId);

    }
    if (loadedExternalUserPhone != null && !loadedExternalUserPhone.equals("null") && !loadedExternalUserPhone.isEmpty()) {

      if (userInfo == null) {userInfo = new Param();}
      String phoneNumberHashed = hash(loadedExternalUserPhone);
      userInfo.put("externalUserPhone", phoneNumberHashed);

    }
    if(loadedUserAlias != null) {
      if(userInfo == null) {
        userInfo = new Param();
      }
      userInfo.put("alias",loadedUserAlias);
      userAlias.putAll(loadedUserAlias);
    }
    if(loadedUserAttributes != null) {

      if (userInfo == null) {
        userInfo = new Param();
      }

      userInfo.put("attributes",loadedUserAttributes);
      userAttrs.putAll(loadedUserAttributes);
    }

    // Added only here, so a later setIsUserInfoHashed does not change the "isClientSideHashed"
    // value already in userInfo.
    if (isUserInfoHashed != null) {
      if (userInfo == null) {userInfo = new Param();}
      userInfo.put("isClientSideHashed", isUserInfoHashed);
    }
  }
  /**
   * Merges into the existing device aliases with the same 10-entry cap as user aliases. Device
   * aliases stay out of userInfo; they are attached to each request's device data as "alias".
   */
  public void setDeviceAlias(HashMap<String,String> alias) {

    if(ObjectUtils.isEmpty(alias))
      return;
    if(deviceAlias==null){
      deviceAlias = new HashMap<>();
    }
    for(Map.Entry<String,String> entry :alias.entrySet()){
      String key = entry.getKey();
      String value = entry.getValue();
      if(deviceAlias.size()>=10){
        Logger.w("device-alias\u2019 maximum size is 10. exceed data will be removed");
        break;
      }
      if(isDeviceAliasEntryValid(key,value)) {
        deviceAlias.put(key, value);
      }
    }
    Config.getInstance().putObject("externalDeviceAlias", deviceAlias);
    Config.getInstance().save();
  }
  public void addDeviceAlias(String key, String value) {
    if(isDeviceAliasEntryValid(key, value)) {

      if(deviceAlias==null){
        deviceAlias = new HashMap<>();
      }
      if(deviceAlias.size() >= 10) {
        Logger.w("device-alias\u2019 maximum size is 10. exceed data will be removed");
        return;
      }
      deviceAlias.put(key,value);
      Config.getInstance().putObject("externalDeviceAlias", deviceAlias);
      Config.getInstance().save();
    }
  }

  /**
   * Saved entries that fail isDeviceAliasEntryValid are dropped, and loading stops at 10 entries.
   * Calling it again merges the saved map into the current one.
   */
  public void setDeviceAliasInfo() {
    HashMap loadedDeviceAlias = (HashMap)Config.getInstance().getObject("externalDeviceAlias",null);
    if(!ObjectUtils.isEmpty(loadedDeviceAlias)){
      if(deviceAlias==null){
        deviceAlias = new HashMap<>();
      }
      for(Object object :loadedDeviceAlias.entrySet()){
        Map.Entry<String,String> entry = (Map.Entry<String,String>)object;
        String key = entry.getKey();
        String value = entry.getValue();
        if(deviceAlias.size()>=10){
          Logger.w("device-alias\u2019 maximum size is 10. exceed data will be removed");
          break;
        }
        if(isDeviceAliasEntryValid(key, value)){
          deviceAlias.put(key,value);
        }
      }
    }
  }
  /**
   * Stricter than the user-alias check: key and value must be under 128 characters, so a
   * 128-character value passes for a user alias but fails here. The key may also start with '_'.
   */
  private boolean isDeviceAliasEntryValid(String key, String value){
    if (key == null || key.equals("null") || TextUtils.isEmpty(key)) {
      Logger.w("key was not given!");
      return false;
    }
    if (value == null || value.equals("null") || TextUtils.isEmpty(value)) {
      Logger.w("value was not given!");
      return false;
    }
    if (key.length()>=128 || value.length() >= 128) {
      Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
      return false;
    }
    if (!key.matches("^[a-z_][a-z0-9_]*$")) {
      Logger.w("key string must be consist with alphabet, digits, \u2018_\u2019");
      return false;
    }
    return true;
  }

  /**
   * Writes the "null" marker that setUserInfo and the setters treat as absent. The device alias is
   * left in place, and because userInfo becomes null, no isClientSideHashed flag goes out until a
   * setter creates userInfo again.
   */
  public void expireUser() {

    Config.getInstance().put("externalUserEmail","null");
    Config.getInstance().put("externalUserID","null");
    Config.getInstance().put("externalUserPhone","null");
    Config.getInstance().put("alias","null");
    Config.getInstance().put("attributes","null");

    userInfo = null;
    userAlias.clear();
    userAttrs.clear();
  }

  /**
   * Each byte becomes two lowercase hex digits: (b & 0xff) + 256 is in 256..511, so its hex form
   * has three digits starting with '1', and substring(1) drops that '1'. For example byte -1 gives
   * 511, "1ff", then "ff", and byte 10 gives 266, "10a", then "0a", so the result is 64
   * characters. The bytes come from the platform default charset, and the input is returned
   * unchanged if SHA-256 is unavailable.
   */
  public String hash(String string){
    if(!isUserInfoHashed) {
      return string;
    }
    try {

      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      sha256.update(string.getBytes());
      byte byteData[] = sha256.digest();
      StringBuffer sb = new StringBuffer();

      for (byte b : byteData)
        sb.append(Integer.toString((b & 0xff) + 256, 16).substring(1));

      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return string;
    }
  }

  /**
   * Replaces any earlier location; location must not be null. Later requests attach it to the
   * device data as "location".
   */
  public void setLocationData(Location location) {
    locationInfo = new Param()
        .put("latitude", location.getLatitude())
        .put("longitude", location.getLongitude())
        .put("altitude", location.getAltitude())
        .put("speed", location.getSpeed());
  }

  /**
   * Acts only on ACTION_VIEW intents that carry data. It records the URL, notifies the deeplink
   * callback if one is set, then sends a session-launch event when LifecycleTracker reports a
   * timeout and a plain launch event otherwise, both marked as SDK-triggered.
   */
  public void onNewIntent(Intent intent) {
    if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
      DeepLink.setDeeplinkUrl(intent.getDataString());
      if(DeepLink.deeplinkCallback != null){
        DeepLink.deeplinkCallback.TrackingLinkResponse(DeepLink.getDeeplinkUrl());
      }

      if(LifecycleTracker.getInstance().isTimeOut()){
        sendSDKEvent(new DeepLinkSessionLaunchEvent(intent.getDataString()));
      }
      else {
        sendSDKEvent(new DeepLinkLaunchEvent(intent.getDataString()));
      }
    }
  }

  /**
   * Unlike sendEvent0, it uses the batch endpoint, saves no last-event info, starts no Wi-Fi fetch
   * and does not capture triggeredBy. Its request therefore carries whatever value the field holds
   * when the deferred callback runs.
   */
  public void sendBatch(final Event event) {

    device.once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
      @Override
      public void call() {
        event.onBeforeSendingEvent();
        if (!event.canBeSent()) {
          return;
        }
        final EventRequest request = makeBatchRequest(event, System.currentTimeMillis());
        queue.enqueue(request);
        event.onAfterSendingEvent();
      }
    });
  }

  /**
   * Sends an event to JalvaTo.
   *
   * @param event the event to track
   */
  public void sendEvent(Event event) {
    // sendEvent0 keeps this value for its deferred callback, so a later sendSDKEvent does not
    // change the request built there.
    setTriggeredBy("user");
    sendEvent0(event);
  }

  public void sendSDKEvent(Event event){

    setTriggeredBy("sdk");
    sendEvent0(event);
  }

  /**
   * Work is deferred until device info is FETCHED, and onBeforeSendingEvent runs before canBeSent
   * so the event can update itself first.
   */
  private void sendEvent0(final Event event) {
    final String triggeredBy = getTriggeredBy();
    device.once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
      @Override
      public void call() {
        event.onBeforeSendingEvent();
        if (!event.canBeSent()) {
          return;
        }

        // event information to be kept for 'lastEvent'
        saveLastEvent(event);
        Logger.i("saveEvent : "+event.getCategory());
        // The fetch must start before makeEventRequest, which waits on wifiFuture when a
        // LifecycleTracker is set.
        if(device.isWifiTrackable) {
          wifiListFetch();
        }
        // The callback may run after other sends have changed the field, so the captured value is
        // written back just before the request reads it.
        setTriggeredBy(triggeredBy);
        final EventRequest request = makeEventRequest(event);
        queue.enqueue(request);
        event.onAfterSendingEvent();
      }
    });
  }

  private void setTriggeredBy(String triggeredBy) {
    this.triggeredBy = triggeredBy;
  }

  private String getTriggeredBy() {
    return this.triggeredBy;
  }

  /**
   * Removal is delegated to EventQueue.remove, and the outcome is only logged.
   */
  public void cancelSending(int eventCategory){
    if(!queue.remove(eventCategory)){
      Logger.w("Failed to cancel " + eventCategory);
      return;
    }
    Logger.i("Cancelled sending a %d event." , eventCategory);
  }
  public boolean cancelRecentSending(int eventCategory){
    return queue.removeRecentEvent(eventCategory);
  }
  /**
   * Removes a queued request of one fixed category through removeTopEvent.
   */
  public void cancelSendingBackgroundEvent(){
    if(!queue.removeTopEvent(9269)){
      Logger.d("No background event exist");
    }else{
      Logger.i("Cancelled sending a background event");
    }
  }
  public boolean cancelSendingShutDownEvent(){
    return queue.removeRecentEvent(9260);
  }
  /**
   * Sends at once with callAsync instead of queueing, and does not save last-event info. A failed
   * request goes to the local fail queue when there is no network, otherwise to the fail queue,
   * and the callback is not called. For a response that did not fail, the body is parsed and
   * handed to the callback, and parse errors or anything the callback throws are logged.
   * onAfterSendingEvent runs only when the response counts as a success.
   */
  public void call(final Event event, final EventCallback callback) {
    device.once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
      @Override
      public void call() {
        event.onBeforeSendingEvent();
        if (!event.canBeSent()) {
          return;
        }

        if(device.isWifiTrackable) {
          wifiListFetch();
        }
        final EventRequest request = makeEventRequest(event);
        request.callAsync(new ABRequest.Callback() {
          @Override
          public void done(ABRequest sentRequest, ABResponse response) {
            if (response.isFailed()) {
              if(response == ABResponse.ERROR_NO_NETWORK){
                queue.getLocalFailQueue().add(request);
                Logger.d("Internet is unstable - pending request. move to localRequestQueue");
              }else {
                queue.getFailQueue().add(request);
                Logger.e("Failed to sendEvent event.");
              }
              return;
            }

            try {
              final JSONObject obj = new JSONObject(response.body);
              callback.done(obj);
            } catch (JSONException e) {
              Logger.e("Failed to parse JSON.", e);
            } catch (Throwable e) {
              // Swallows any exception.
              Logger.wtf("An error occurred while processing event result.", e);
            }

            if (response.isSuccess()) {
              event.onAfterSendingEvent();
            }
          }
        });
      }
    });
  }

  /**
   * Only the batch builder calls updateLastAppInfoUpdateDate. It never waits for Wi-Fi data, and
   * its endpoint adds the category after the batch path.
   */
  private EventRequest makeBatchRequest(Event event, long eventTimestamp) {
    Logger.i("Event occurred : %s (%d)", event.getClass().getSimpleName(), event.getCategory());
    Param deviceInfo = device.serialize();
    deviceInfo.maybePut("location", locationInfo);
    deviceInfo.maybePut("alias", deviceAlias);
    Config.getInstance().updateLastAppInfoUpdateDate();
    final String endpoint = Constants.getHost() + "/api/v2/apps/" + JalvaTo.appId + "/events/batch/mobile-app/" + event.getCategory();
    // A platform resource left empty falls back to "native".
    String platform = context.getResources().getString(R.string.co_ab180_jalvato_platform);
    if(platform.isEmpty())
      platform = "native";
    final Param merged = new Param()
            .put("eventUUID", UUID.randomUUID())
            .put("eventTimestamp", eventTimestamp)
            .put("sdkVersion", "M_A_v1.8.1")
            .put("sdkDevelopmentPlatform", platform)
            .put("app", getApplicationData())
            .put("device", deviceInfo)
            .maybePut("user",userInfo);

    final Param eventData = event.getEventData();
    // Session, page and trigger fields are added only when a LifecycleTracker is set.
    if(lifecycleTracker!=null) {

      eventData.put("sessionID", Config.getInstance().getSessionId());
      eventData.put("sessionTimeOut", String.valueOf(JalvaTo.getLifecycleTime()));
      eventData.put("exActiveStatus", lifecycleTracker.getPreviousSessionStatus());
      eventData.put("page", pageInfoRegistry.getCurrentPageData());
      eventData.put("triggeredBy",getTriggeredBy());

    }
    merged.put("eventData", eventData);
    return new EventRequest(event.getCategory(), merged, endpoint);
  }

  /**
   * For the two categories tested here, the timestamp comes from getInitTime instead of the
   * current time.
   */
  private EventRequest makeEventRequest(Event event) {
    if(event.getCategory() == 9161 || event.getCategory() == 9163) {
      return makeEventRequestWithTime(event, JalvaTo.getInitTime());
    }else {
      return makeEventRequestWithTime(event, System.currentTimeMillis());
    }
  }

  /**
   * When a LifecycleTracker is set and Wi-Fi is trackable, this blocks the calling thread for up
   * to 10000 ms waiting for the Wi-Fi list. A null or empty list is left out.
   */
  private EventRequest makeEventRequestWithTime(Event event, long eventTimestamp) {
    Logger.i("Event occurred : %s (%d)", event.getClass().getSimpleName(), event.getCategory());
    Param deviceInfo = device.serialize();
    deviceInfo.maybePut("location", locationInfo);
    deviceInfo.maybePut("alias", deviceAlias);
    final String endpoint = getEventEndPoint(event.getCategory());
    String platform = context.getResources().getString(R.string.co_ab180_jalvato_platform);
    if(platform.isEmpty())
      platform = "native";
    final Param merged = new Param()
        .put("eventUUID", UUID.randomUUID())
        .put("eventTimestamp", eventTimestamp)
        .put("sdkVersion", "M_A_v1.8.1")
        .put("sdkDevelopmentPlatform", platform)
        .put("app", getApplicationData())
        .put("device", deviceInfo)
        .maybePut("user",userInfo);

    final Param eventData = event.getEventData();
    if(lifecycleTracker!=null) {

      eventData.put("sessionID", Config.getInstance().getSessionId());
      eventData.put("sessionTimeOut", String.valueOf(JalvaTo.getLifecycleTime()));
      eventData.put("exActiveStatus", lifecycleTracker.getPreviousSessionStatus());
      eventData.put("page", pageInfoRegistry.getCurrentPageData());
      eventData.put("triggeredBy",getTriggeredBy());
      if(device.isWifiTrackable) {
        List wifiList = wifiFuture.await(10000L);
        if(wifiList != null && wifiList.size() >0){
          eventData.put("wifiSignals", wifiList);
        }
      }
    }
    merged.put("eventData", eventData);
    return new EventRequest(event.getCategory(), merged, endpoint);
  }

  private Param getApplicationData() {
    return new Param()
        .put("version", device.appVersion)
        .put("versionCode", device.appVersionCode)
        .put("packageName", device.packageName);
  }

  /**
   * The time saved is the current time plus 1000 ms; for example, a send at t stores t + 1000. The
   * two values are written by separate apply calls.
   */
  private void saveLastEvent(Event event) {
    pref.edit().putInt("lastEventCategory", event.getCategory()).apply();
    pref.edit().putLong("lastEventTime", System.currentTimeMillis()+1000).apply();
  }
  /**
   * The future is cleared and its count raised before the provider runs on the executor, so a
   * builder that waits afterwards waits on this fetch.
   */
  private void wifiListFetch() {
    wifiFuture.clear();
    wifiFuture.addCount();
    JalvaToExecutor.run(new Runnable() {
      public void run() {
        wifiListProvider.fetchWifiList();
      }
    });
  }
  /**
   * Category 9161 gets the v3.1 path, for example host + "/api/v3.1/apps/" + app ID +
   * "/events/mobile-app/9161"; all others get the v2 path.
   */
  private String getEventEndPoint(int eventCategory){
    if(eventCategory == 9161) {
      return Constants.getHost() + "/api/v3.1/apps/" + JalvaTo.appId + "/events/mobile-app/" + eventCategory;
    }else {
      return Constants.getHost() + "/api/v2/apps/" + JalvaTo.appId + "/events/mobile-app/" + eventCategory;
    }
  }


  /**
   * Takes one request off the queue into lastEvent and returns its category, or 0 when the queue
   * is empty. When empty, it schedules one more poll after 2000 ms; that result does not change
   * this return value, but it may fill lastEvent later. If that later poll also finds nothing,
   * reading eventCategory throws a NullPointerException, which is caught and logged.
   */
  public int delayEvent() {
    lastEvent = queue.pollEvent();
    if(lastEvent == null) {
      JalvaToExecutor.runAfterTime(2000, new Runnable() {
        @Override
        public void run() {
          if (cancelDelay) {
            Logger.d("Cancle Delay");
            cancelDelay = false;
          } else {
            try {
              lastEvent = queue.pollEvent();
              Logger.i("waiting delay Event : " + lastEvent.eventCategory);
            } catch (NullPointerException e) {
              Logger.i("Nullpoint Exception", e);
            } catch (Exception e){
              Logger.w("Exception is occured on delayEvent", e);
            }
          }
        }
      });
    }
    if(lastEvent == null){
      Logger.i("no delay Event");
      return 0;
    }
    Logger.i("delay Event : " + lastEvent.eventCategory);
    return lastEvent.eventCategory;
  }
  /**
   * When nothing is held, cancelDelay is set; if no retry is pending, the flag stays set and skips
   * the retry of the next empty delayEvent.
   */
  public void restoreEvent() {
    if(lastEvent == null){
      cancelDelay = true;
      Logger.i("no event for restore");
    } else {
      queue.enqueue(lastEvent);
      Logger.i("restore Event : " + lastEvent.eventCategory);
      lastEvent = null;
    }
  }
  public void deleteLastEvent() {
    lastEvent = null;
  }

  public boolean isLastEventAvailable() {
    return (lastEvent !=null);
  }

  /**
   * Saved through Config and applied by later hash calls only; hashes already in userInfo are not
   * recomputed.
   */
  public void setIsUserInfoHashed(Boolean value) {
    isUserInfoHashed = value;
    Config.getInstance().setHashedUserInfo(isUserInfoHashed);
  }

  private HashMap trackingLinkParser(String deferredLink) {
    HashMap<String, String> result = new HashMap<String, String>();
    try {
      if (deferredLink.contains("?")) {
        deferredLink = deferredLink.substring(deferredLink.indexOf('?') + 1);
        if (deferredLink.contains("&")) {
          String[] parameters = deferredLink.split("&");
          if (parameters.length > 0) {
            for (String parameter : parameters) {
              String[] keyValue = parameter.split("=");
              // For "b=1=2" the value stored is "1"; text after the second '=' is dropped.
              result.put(keyValue[0], keyValue[1]);
            }
          } else {
            throw new Exception("There ins no key,even There is '&' query : " + deferredLink);
          }
        } else {
          if (deferredLink.contains("=")) {
            String[] keyValue = deferredLink.split("=");
            result.put(keyValue[0], keyValue[1]);
          } else {
            throw new Exception("There is no key, even There is '?' query : " + deferredLink);
          }
        }
      }
    } catch (Exception e) {
      Logger.e("DeferrerdLink is not matched with Format.", e);
    }
    return result;
  }
}
