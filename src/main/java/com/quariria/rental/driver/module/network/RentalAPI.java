package com.quariria.rental.driver.module.network;

import com.quariria.rental.driver.model.rental.request.RentalLocation;
import com.quariria.rental.driver.model.rental.response.RentalInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface RentalAPI {
  /**
   * 대여운전자 서버 설정정보를 반환함
   * @return RentalInfo
   */
  @GET("v2/systems/infos/summary/")
  Call<RentalInfo> getRentalInfo();

  /**
   * 실시간 위치 전송
   * @param location 위치정보
   * @return Response
   */
  @POST("v2/accounts/location/trace")
  Call<Void> postLocation(@Body RentalLocation location);

}
