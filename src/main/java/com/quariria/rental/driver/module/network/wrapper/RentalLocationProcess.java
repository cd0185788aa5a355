/*
 * Sends the device's current position to the rental server for the player whose UUID and type are
 * stored in RentalPreference.
 */
package com.quariria.rental.driver.module.network.wrapper;

import android.content.Context;
import android.location.Location;

import com.quariria.rental.driver.CompleteListener;
import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.model.rental.request.RentalLocation;
import com.quariria.rental.driver.module.network.NetworkService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RentalLocationProcess {
  public static void uploadLocation(Context context, Location location) {
    String uuid = RentalPreference.getInstance(context).getPlayerUUID();
    String playerType = RentalPreference.getInstance(context).getPlayerType();

    // Nothing is sent unless both a stored UUID and a player type exist.
    if (playerType == null || uuid == null) {
      return;
    }

    // The upload result is ignored here; the empty listener only satisfies uploadLocationTrace's
    // signature.
    uploadLocationTrace(location, uuid, playerType, new CompleteListener<Boolean>() {
      @Override
      public void onComplete(Boolean isSuccessful) {
      }
    });
  }

  static void uploadLocationTrace(Location location, String uuid, String playerType, CompleteListener<Boolean> listener) {
    RentalLocation rentalLocation = new RentalLocation(uuid, playerType, location.getLatitude(), location.getLongitude());
    // enqueue runs the request asynchronously, and NetworkService's callback executor delivers the
    // listener calls on the main thread.
    NetworkService.getInstance().getRentalAPI().postLocation(rentalLocation).enqueue(new Callback<Void>() {
      @Override
      public void onResponse(Call<Void> call, Response<Void> response) {
        // A non-2xx HTTP status reports false, the same as a network failure in onFailure.
        listener.onComplete(response.isSuccessful());
      }

      @Override
      public void onFailure(Call<Void> call, Throwable t) {
        listener.onComplete(false);
      }
    });
  }

}
