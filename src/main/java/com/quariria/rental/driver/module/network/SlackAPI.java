package com.quariria.rental.driver.module.network;

import com.quariria.rental.driver.model.rental.request.SlackDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SlackAPI {
  /**
   * 슬랙 메시지 전송
   * @param body SlackDTO
   * @return Void
   */
  @POST("v2/slack/send")
  Call<Void> report(@Body SlackDTO body);
}
