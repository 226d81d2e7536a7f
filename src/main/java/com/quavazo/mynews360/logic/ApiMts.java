/*
 * Api client whose base URL and portal id are static values set by initialize, shared by all
 * instances and read by each constructor. That URL and a fixed key go to Api, and portal_id is
 * added as a default query parameter.
 */
package com.quavazo.mynews360.logic;

public final class ApiMts extends Api
{
  private static final String TAG = ":ApiMts:";

  private static String _apiPath;
  private static String _portalId;

  public static void initialize(String apiPath, String portalId)
  {
    _apiPath = apiPath;
    _portalId = portalId;
  }

  public ApiMts(String apiPath, int version, boolean encrypted, DownloadOptions dlOptions)
  {
    super(_apiPath, "MyNews360-Sports-Key-002", apiPath, version, encrypted, dlOptions);
    _additionalParams.addParam("portal_id", _portalId);
  }

  public ApiMts(String apiPath, boolean encrypted)
  {
    // Defaults to API version 1 and a fresh DownloadOptions.
    this(apiPath, 1, encrypted, null);
  }

  public ApiMts(String apiPath, int version, boolean encrypted)
  {
    this(apiPath, version, encrypted, null);
  }
}
