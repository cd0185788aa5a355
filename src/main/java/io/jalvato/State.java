package io.jalvato;

import android.text.TextUtils;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade for developers to SET user's state or context.
 */
public class State {

  /**
   * Set new user id
   *
   * @param userId user's id
   */
  public void setUserID(String userId) {
    // Null and empty ids are ignored. Before a tracker exists, the id is kept in Config under
    // "externalUserID".
    if (userId == null || userId.equals("")) {
      return;
    }

    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().setUserId(userId);
    } else {
      Config.getInstance().put("externalUserID", userId);
    }
  }

  /**
   * Sets an email as a member attribute for user identification.
   *
   * You can use this to distinguish your users from other users. If set, the value is stored in
   * SDK.
   *
   * @param email user's email
   */
  public void setUserEmail(String email) {
    if (email == null || email.equals("")) {
      return;
    }

    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().setUserEmail(email);
    } else {
      Config.getInstance().put("externalUserEmail", email);
    }
  }

  /**
   * Sets an phone as a member attribute for user identification.
   *
   * You can use this to distinguish your users from other users. If set, the value is stored in
   * SDK.
   *
   * @param phone user's phone
   */
  public void setUserPhone(String phone) {
    if (phone == null || phone.equals("")) {
      return;
    }

    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().setUserPhoneNumber(phone);
    } else {
      Config.getInstance().put("externalUserPhone", phone);
    }
  }

  /**
   * To show records with same user's state or context, this interface can help developers to tag
   * different user's state to event
   *
   * @param data Alias' attributes and values, both of them should be String.
   */
  public void setUserAlias(HashMap<String, String> data) {
    if (ObjectUtils.isEmpty(data)) {
      return;
    }

    // With a tracker present, the data goes to it without the size and entry checks below.
    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().setUserAlias(data);
    } else {
      HashMap<String, String> correctedData = correctUserAlias(data);
      Config.getInstance().putObject("alias", correctedData);
    }
  }

  /**
   * To show records with same user's state or context, this interface can help developers to add one
   * by one different user's state to event
   *
   * @param attribute key of user's attributes
   * @param value value of user's attributes
   */
  public void addUserAlias(String attribute, String value) {
    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().addUserAlias(attribute, value);
    } else {
      HashMap<String, String> addUserAliasData = (HashMap<String, String>) Config.getInstance().getObject("alias", null);
      if (addUserAliasData == null) {
        addUserAliasData = new HashMap<>();
      }

      // The entry is checked only after the stored map is read, so an invalid entry leaves Config
      // untouched.
      if (!isUserAliasEntryValid(attribute, value)) {
        return;
      }
      // At 10 stored entries every put is dropped, including an update to a key already present.
      if (addUserAliasData.size() < 10) {
        addUserAliasData.put(attribute, value);
        Config.getInstance().putObject("alias", addUserAliasData);
      }
    }
  }

  /**
   * Helper method for correcting user-alias
   *
   * @param data user-aliases input by user
   * @return corrected user-aliases
   */
  private HashMap<String, String> correctUserAlias(HashMap<String, String> data) {
    HashMap<String, String> correctedData = new HashMap<>();

    for (Map.Entry<String, String> entry : data.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();

      if (correctedData.size() >= 10) {
        Logger.w("user-alias’ maximum size is 10. exceed data will be removed");
        return correctedData;
      } else if (isUserAliasEntryValid(key, value)) {
        correctedData.put(key, value);
      }
    }
    return correctedData;
  }

  /**
   * user-alias entry validation check helper method
   *
   * @param key user-alias key
   * @param value user-alias value
   * @return true if valid
   */
  private boolean isUserAliasEntryValid(String key, String value) {
    if (key == null || key.equals("null") || TextUtils.isEmpty(key)) {
      Logger.w("key was not given!");
      return false;
    } else if (value == null || value.equals("null") || TextUtils.isEmpty(value)) {
      Logger.w("value was not given!");
      return false;
    } else if (key.length() >= 128 || value.length() >= 128) {
      Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
      return false;
    } else if (!key.matches("[0-9a-zA-Z_]*")) {
      Logger.w("key string must be consist with alphabet, digits, ‘_’");
      return false;
    } else {
      return true;
    }
  }

  /**
   * To show records with same user's state or context, this interface can help developers to tag
   * different user's state to event
   *
   * @param data Alias' attributes and values, both of them should be String.
   */
  public void setDeviceAlias(HashMap<String, String> data) {
    if (ObjectUtils.isEmpty(data)) {
      return;
    }

    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().setDeviceAlias(data);
    } else {
      HashMap<String, String> correctedData = correctDeviceAlias(data);
      Config.getInstance().putObject("externalDeviceAlias", correctedData);
    }
  }

  /**
   * To show records with same user's state or context, this interface can help developers to add one
   * by one different user's state to event
   *
   * @param attribute key of user's attributes
   * @param value value of user's attributes
   */
  public void addDeviceAlias(String attribute, String value) {
    if (JalvaTo.getTracker() != null) {
      JalvaTo.getTracker().addDeviceAlias(attribute, value);
    } else {
      // Same rules as addUserAlias, but stored under "externalDeviceAlias" and checked with the
      // stricter device key pattern.
      HashMap<String, String> addDeviceAliasData = (HashMap<String, String>) Config.getInstance().getObject("externalDeviceAlias", null);
      if (addDeviceAliasData == null) {
        addDeviceAliasData = new HashMap<>();
      }

      if (!isDeviceAliasEntryValid(attribute, value)) {
        return;
      }
      if (addDeviceAliasData.size() < 10) {
        addDeviceAliasData.put(attribute, value);
        Config.getInstance().putObject("externalDeviceAlias", addDeviceAliasData);
      }
    }
  }

  /**
   * Helper method for correcting device-alis
   *
   * @param data device-aliases input by user
   * @return corrected device-aliases
   */
  private HashMap<String, String> correctDeviceAlias(HashMap<String, String> data) {
    HashMap<String, String> correctedData = new HashMap<>();

    for (Map.Entry<String, String> entry : data.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();

      if (correctedData.size() >= 10) {
        Logger.w("device-alias maximum size is 10. exceed data will be removed");
        return correctedData;
      } else if (isDeviceAliasEntryValid(key, value)) {
        correctedData.put(key, value);
      }
    }

    return correctedData;
  }

  /**
   * device-alias entry validation check helper method
   *
   * @param key device-alias key
   * @param value device-alias value
   * @return true if valid
   */
  private boolean isDeviceAliasEntryValid(String key, String value) {
    if (key == null || key.equals("null") || TextUtils.isEmpty(key)) {
      Logger.w("key was not given!");
      return false;
    } else if (value == null || value.equals("null") || TextUtils.isEmpty(value)) {
      Logger.w("value was not given!");
      return false;
    } else if (key.length() >= 128 || value.length() >= 128) {
      Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
      return false;
    }  else if (!key.matches("^[a-z_][a-z0-9_]*$")) {
      Logger.w("key string must be consist with alphabet, digits, ‘_’");
      return false;
    } else {
      return true;
    }
  }

}
