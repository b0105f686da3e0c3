/*
 * Declares the three blocking GET calls of the sign-in service. Retrofit turns each method into a
 * request whose arguments become the named query parameters, and Gson maps the JSON reply to the
 * return type.
 */
package pl.prilatro.obvolor.portal.network;

import pl.prilatro.obvolor.portal.models.GenerateMobileCodeResponse;
import pl.prilatro.obvolor.portal.models.GenerateUidResponse;
import pl.prilatro.obvolor.portal.models.MobileAuthResponse;

import retrofit.http.GET;
import retrofit.http.Query;

public interface MmApiConnector {
  @GET("/GenerateUid")
  GenerateUidResponse generateUid(@Query("id") String msisdn, @Query("pin") String pin);

  @GET("/GenerateMobileCode")
  GenerateMobileCodeResponse generateMobileCode(@Query("id") String id, @Query("client_id") String clientId);

  @GET("/MobileAuth")
  MobileAuthResponse mobileAuth(@Query("commid") String commid, @Query("ping") String ping);
}
