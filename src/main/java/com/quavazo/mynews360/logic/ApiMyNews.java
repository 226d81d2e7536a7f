/*
 * Api client whose base URL is read from App360.getUrlMyNews once, when the class is first
 * initialized, so App360 must be ready by then. Each instance adds the current publisher_id as a
 * default query parameter.
 */
package com.quavazo.mynews360.logic;

public final class ApiMyNews extends Api
{
  private static final String TAG = ":ApiMyNews:";
  private static final String MNOTG_API_PATH = App360.getUrlMyNews();

  public ApiMyNews(String apiPath, int version, boolean encrypted, DownloadOptions dlOptions)
  {
    super(MNOTG_API_PATH, "MyNews360-Portal-Key-001", apiPath, version, encrypted, dlOptions);
    _additionalParams.addParam("publisher_id", App360.getPublisherId());
  }

  public ApiMyNews(String apiPath, boolean encrypted, DownloadOptions dlOptions)
  {
    // Version defaults to 1.
    this(apiPath, 1, encrypted, dlOptions);
  }

  public ApiMyNews(String apiPath, boolean encrypted)
  {
    this(apiPath, 1, encrypted, null);
  }
}
