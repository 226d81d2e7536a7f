/*
 * Base for HTTP API clients: it assembles the base URL, an optional api/vN/ path prefix and a
 * query string, encrypting the query with TripleDes plus a fresh ts timestamp when encryption is
 * on. Each URL build also writes a cache key into the DownloadOptions that omits the timestamp,
 * and every download method rebuilds the URL before handing it to Download. Subclasses seed
 * _additionalParams with defaults, which are merged into the query only where the caller set no
 * value of the same name.
 */
package com.quavazo.mynews360.logic;

import java.util.Calendar;

public abstract class Api
{
  private static final String TAG = ":Api:";

  protected String _baseUrl;
  protected String _apiPath;
  protected int _version;
  protected boolean _encrypted;
  protected QueryBuilder _queryBuilder;
  protected QueryBuilder _additionalParams;
  protected String _encryptionKey;
  protected DownloadOptions _dlOptions;

  protected Api(String baseUrl, String encryptionKey, String apiPath, int version, boolean encrypted, DownloadOptions dlOptions)
  {
    // A base URL for which Utils.isNEW is true is replaced by the AppMts URL when AppMts is
    // enabled, otherwise by the App360 URL.
    if (Utils.isNEW(baseUrl))
    {
      if (AppMts.isEnabled())
      {
        baseUrl = AppMts.getUrl();
      }
      else
      {
        baseUrl = App360.getUrl();
      }
    }

    _queryBuilder = new QueryBuilder();
    _additionalParams = new QueryBuilder();
    _baseUrl = Utils.formatUrl(baseUrl);
    _encryptionKey = encryptionKey;
    _apiPath = apiPath;
    _version = version;
    _encrypted = encrypted;
    _dlOptions = dlOptions != null ? dlOptions : new DownloadOptions();
  }

  public String getBaseUrl()
  {
    return _baseUrl;
  }

  /**
   * Strips leading slashes and trailing question marks, prefixes api/vN/ for positive versions and
   * ensures a trailing slash: "/news/list?" with version 2 gives "api/v2/news/list/", and with
   * version 0 gives "news/list/".
   */
  protected static String buildPath(String path, int version)
  {
    StringBuilder pathBuilder = new StringBuilder();

    //Build the rest of the path
    //We don't want the name separated by /
    while (path.startsWith("/"))
    {
      path = path.substring(1);
    }
    while (path.endsWith("?"))
    {
      path = path.substring(0, path.length() - 1);
    }

    //Add the api and build version
    if (version > 0)
    {
      pathBuilder.append("api/v" + version + "/");
    }

    //Add the path
    pathBuilder.append(path);
    if (!path.endsWith("/"))
    {
      pathBuilder.append("/");
    }

    return pathBuilder.toString();
  }

  private boolean contentsSensitive()
  {
    //Placeholder. No contents are currently treated as sensitive.
    return false;
  }

  private String buildParams(boolean forCache)
  {
    if (!_queryBuilder.hasParams() && !_additionalParams.hasParams())
    {
      return "";
    }

    // Defaults are copied into _queryBuilder itself, so they stay there for later builds and never
    // replace a value the caller added.
    for (String key : _additionalParams.getKeys())
    {
      if (!_queryBuilder.containsKey(key))
      {
        _queryBuilder.addParams(key, _additionalParams.getParams(key));
      }
    }

    // The cache form is always the plain query without ts, even for encrypted APIs, so repeated
    // requests share one cache key.
    if (forCache)
    {
      _queryBuilder.removeParams("ts");
      return "?" + _queryBuilder.toString();
    }

    //If the data is sensitive, set encrypted to true
    if (!_encrypted && this.contentsSensitive())
    {
      _encrypted = true;
    }

    String result = "";
    if (_encrypted)
    {
      // Windows ticks of the current time make each encrypted query, and so each URL, differ from
      // call to call.
      _queryBuilder.overwriteParams("ts", String.valueOf(Utils.getWindowsTicks(Calendar.getInstance()))); //Add a fresh time-stamp
      // Base64 output may contain '/' and line breaks, so slashes are percent-encoded and breaks
      // removed to keep it a single query value.
      result = "?" + TripleDes.encryptToBase64(_queryBuilder.toString(), _encryptionKey).replace("/", "%2F").replace("\r", "").replace("\n", "").trim();
    }
    else
    {
      result = "?" + _queryBuilder.toString();
    }

    return result;
  }

  public String buildFullUrl()
  {
    String base = _baseUrl + buildPath(_apiPath, _version);

    // Order matters: the cache key starts as the bare base, buildParams(false) may add ts, and
    // buildParams(true) then removes ts before its query is appended to the key.
    _dlOptions.CacheString = base;

    String result = base + buildParams(false);

    //Cache string used for caching. We don't want the time-stamp to be in the cache key.
    _dlOptions.CacheString += buildParams(true);

    return result;
  }

  public String buildFullURLNoVersion()
  {
    String base = _baseUrl + buildPath(_apiPath, 0);

    _dlOptions.CacheString = base;

    String result = base + buildParams(false);

    //Cache string used for caching. We don't want the time-stamp to be in the cache key.
    _dlOptions.CacheString += buildParams(true);

    return result;
  }

  public Api addParam(String name, Number newValue)
  {
    // String.valueOf turns a null Number into the text "null".
    return addParam(name, String.valueOf(newValue));
  }

  public Api addParam(String name, String newValue)
  {
    _queryBuilder.addParam(name, newValue);
    return this;
  }

  public void overrideEncryptionKey(String newKey)
  {
    // Setting a key also forces encryption on for later builds.
    _encryptionKey = newKey;
    _encrypted = true;
  }

  public void setDlOptions(DownloadOptions dlOptions)
  {
    _dlOptions = dlOptions != null ? dlOptions : new DownloadOptions();
  }

  public byte[] download()
  {
    return Download.stream(buildFullUrl(), _dlOptions);
  }

  public byte[] downloadWithoutAPIVersion()
  {
    //Base URL + Path (no version)
    return Download.stream(buildFullURLNoVersion(), _dlOptions);
  }

  public <T> T downloadAsJackson(iJackson jacksonator)
  {
    return Download.streamAsJackson(jacksonator, buildFullUrl(), _dlOptions);
  }

  public JsonArray downloadAsJsonArray()
  {
    return Download.streamAsJsonArray(buildFullUrl(), _dlOptions);
  }

  public JsonObject downloadAsJsonObject()
  {
    return Download.streamAsJsonObject(buildFullUrl(), _dlOptions);
  }

  public void cacheData(String xmlData_NOT_JSON)
  {
    // getBytes uses the platform default charset; the data is stored under the URL and cache key
    // built at this moment.
    Download.cacheData(buildFullUrl(), _dlOptions, xmlData_NOT_JSON.getBytes());
  }

  @Override
  public boolean equals(Object o)
  {
    // Any Api subclass can match, since only instanceof Api is checked and objects are compared by
    // the shared fields alone.
    if (o == null || !(o instanceof Api))
    {
      return false;
    }

    Api f = (Api) o;
    if (!Utils.safeEquals(_queryBuilder, f._queryBuilder))
    {
      return false;
    }
    if (!Utils.safeEquals(_additionalParams, f._additionalParams))
    {
      return false;
    }
    if (!Utils.safeEquals(_baseUrl, f._baseUrl))
    {
      return false;
    }
    if (!Utils.safeEquals(_encryptionKey, f._encryptionKey))
    {
      return false;
    }
    if (!Utils.safeEquals(_apiPath, f._apiPath))
    {
      return false;
    }
    if (_version != f._version)
    {
      return false;
    }
    if (_encrypted != f._encrypted)
    {
      return false;
    }
    if (!Utils.safeEquals(_dlOptions, f._dlOptions))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Folds in the same eight fields that equals compares, treating nulls as 0; integer overflow
    // just wraps.
    int hash = -1677996055;
    hash = (hash + ((_queryBuilder != null) ? _queryBuilder.hashCode() : 0)) * 6818771;
    hash = (hash + ((_additionalParams != null) ? _additionalParams.hashCode() : 0)) * 6818771;
    hash = (hash + ((_baseUrl != null) ? _baseUrl.hashCode() : 0)) * 6818771;
    hash = (hash + ((_encryptionKey != null) ? _encryptionKey.hashCode() : 0)) * 6818771;
    hash = (hash + ((_apiPath != null) ? _apiPath.hashCode() : 0)) * 6818771;
    hash = (hash + _version) * 6818771;
    hash = (hash + (_encrypted ? 1 : 0)) * 6818771;
    hash = hash + (_dlOptions != null ? _dlOptions.hashCode() : 0);
    return hash;
  }
}
