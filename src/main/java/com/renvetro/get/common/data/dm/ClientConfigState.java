/*
 * Holds one client's connection configuration as a lookup state: service, credentials, API fields,
 * pool sizes, query and cache timeouts, and retry counts. Many numeric getters return a class
 * default in place of an unset stored value, some only on zero and some on zero or below. The
 * service string is wrapped in a PriorityService, which is built on the first read or rebuilt on
 * each set, and the current service is read under that object's read lock. Both string forms mask
 * the password.
 */
package com.renvetro.get.common.data.dm;

import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.utils.PriorityService;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import org.nakedobjects.applib.annotation.Hidden;
import org.nakedobjects.applib.annotation.Optional;

/**
 * Client configuration: service, credentials, API settings, timeouts and retry counts.
 */
public class ClientConfigState extends LookupState
{
  /**
   * Left out of XStream serialization, so a deserialized instance starts with this field unset,
   * and getService builds it again from the stored service string.
   */
  @XStreamOmitField
  private PriorityService priorityService = null;

  /**
   * Returns null until getService or setService has created the wrapper.
   */
  @Hidden
  public PriorityService getPriorityService()
  {
    return this.priorityService;
  }

  public String getService()
  {
    // The wrapper is built here from the raw service string, which covers instances that were
    // never given a service through setService or were restored from XML.
    if (this.priorityService == null)
      priorityService = new PriorityService(this.service);
    try
    {
      // The current service is read under the wrapper's own read lock; the unlock in the finally
      // block releases it even if getCurrentService throws.
      this.priorityService.getLock().readLock().lock();
      return this.priorityService.getCurrentService();
    }
    finally
    {
      this.priorityService.getLock().readLock().unlock();
    }
  }

  public void setService(String service)
  {
    this.service = service;
    // Each set builds a new wrapper, so any state held by the previous PriorityService is
    // discarded, not carried over.
    this.priorityService = new PriorityService(this.service);
  }

  @Optional
  public String getUserName()
  {
    return userName;
  }

  @Optional
  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  @Optional
  public String getPwd()
  {
    return pwd;
  }

  @Optional
  public void setPwd(String pwd)
  {
    this.pwd = pwd;
  }

  public String getTransportId()
  {
    return transportId;
  }

  public void setTransportId(String transportId)
  {
    this.transportId = transportId;
  }

  
  /**
   * Defaults to "common" unless setContext replaces it.
   */
  private String context = "common";
  private String processID;
  private String service;

  private String userName;
  private String pwd;
  /**
   * Kept as a string, with "false" as its default, not as a boolean; callers must parse it
   * themselves.
   */
  private String useInternString = "false";

  private String transportId;

  /**
   * Timeout for ad-hoc query
   */
  private long adhocQryTimeOut;

  /**
   * Timeout for pre-cache query
   */
  private long precacheQryTimeOut;

  /**
   * For pool
   */
  private int minSvcNum; 
  /**
   * Both pool bounds read as their defaults (1 and 5) only when they are exactly zero; nothing
   * here checks that min does not exceed max.
   */
  private int maxSvcNum; 

  /**
   * Disable L1 cache
   */
  private boolean isL1CacheDisabled = false;

  /**
   * Retry count for a single invocation
   */
  private int retryCount;
  
  /**
  * Retry count for the whole operation
  */
  private int wholeRetryCount;
  
  /**
   * Second level cache (L2) timeout for cache-based query
   */
  private long l2CacheTimeOut;
  
  /**
   * Second level cache (L2) timeout for pre-cache query
   */
  private long l2PreCacheTimeOut;


  /**
   * By default, 5 times
   */
  public static final int DEFAULT_ONE_RETRY_COUNT = 5;
  
  /**
   * By default, 3 times 
   */
  public static final int DEFAULT_WHOLE_RETRY_COUNT = 3;
  

  /**
   * By default, one service 
   */
  public static final int DEFAULT_MIN_NUM = 1;
  
  /**
   * By default, 5 services   
   */
  public static final int DEFAULT_MAX_NUM = 5;
  
  
  /**
   * The pre-cache L2 getter falls back to this value, while the ad-hoc L2 default below is used by
   * getL2CacheTimeOut.
   */
  public static final int DEFAULT_CACHE_L2_TIMEOUT = 20000;

  public static final int DEFAULT_ADHOC_L2_TIMEOUT = 15000;
  
  public static final int DEFAULT_CACHE_DB_TIMEOUT = 1200000;

  public static final int DEFAULT_ADHOC_DB_TIMEOUT = 15000;

  public long getL2PreCacheTimeOut()
  {
    // Zero or negative both fall back; a stored -1 returns 20000.
    if (l2PreCacheTimeOut<= 0)
    {
      return DEFAULT_CACHE_L2_TIMEOUT;
    }
    return l2PreCacheTimeOut;
  }

  public void setL2PreCacheTimeOut(long l2PreCacheTimeOut)
  {
    this.l2PreCacheTimeOut = l2PreCacheTimeOut;
  }
  
  public boolean isL1CacheDisabled()
  {
    return isL1CacheDisabled;
  }

  public void setL1CacheDisabled(boolean isL1CacheDisabled)
  {
    this.isL1CacheDisabled = isL1CacheDisabled;
  }
  
  public int getMinSvcNum()
  {
    // Only an exact zero falls back; a stored -2 is returned as -2.
    if (minSvcNum == 0)
    {
      return DEFAULT_MIN_NUM;
    }
    return minSvcNum;
  }
  
  public void setMinSvcNum(int minSvcNum)
  {
    this.minSvcNum = minSvcNum;
  }
  
  public int getMaxSvcNum()
  {
    if (maxSvcNum == 0)
    {
      return DEFAULT_MAX_NUM;
    }
    return maxSvcNum;
  }
  
  public void setMaxSvcNum(int maxSvcNum)
  {
    this.maxSvcNum = maxSvcNum;
  }

  
  // API implementation specific fields
  private String clientId;
  private String apiHost;
  private String apiLocation;
  private String apiVersion;
  private String clientDL;
  private String configFileContent;
  private String fidUsed;


  public String getProcessID()
  {
    return processID;
  }

  public void setProcessID(String processID)
  {
    this.processID = processID;
  }

  @Optional
  public String getApiHost()
  {
    return apiHost;
  }

  @Optional
  public void setApiHost(String apiHost)
  {
    this.apiHost = apiHost;
  }

  @Optional
  public String getApiLocation()
  {
    return apiLocation;
  }

  @Optional
  public void setApiLocation(String apiLocation)
  {
    this.apiLocation = apiLocation;
  }

  public String getClientId()
  {
    return clientId;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  @Override
  public String toString()
  {
    // Prints the raw stored timeouts, so an unset timeout shows 0 and not its default; the pool
    // sizes, retry counts and L2 timeouts are not printed. The password shows "****" when set and
    // "null" when unset.
    return "ClientConfigState [apiHost=" + apiHost + ", apiLocation=" + apiLocation + ", apiVersion=" + apiVersion + ", clientDL=" + clientDL + ", clientId=" + clientId + ", configFileContent=" + configFileContent + ", context=" + context + ", fidUsed=" + fidUsed + ", processID=" + processID + ", pwd=" + (pwd == null ? null : "****") + ", service=" + service
 + ", transportId=" + transportId
 + ", userName=" + userName 
 + ", ad-hocQuery TimeOut " + adhocQryTimeOut
 + ", pre-cacheQuery TimeOut " + precacheQryTimeOut
 + ", useInternString " + useInternString
 + ", isL1CacheDisabled " + isL1CacheDisabled
 + "]";
  }
  
  public String toStringSmall()
  {
    // Same as toString except that configFileContent is left out.
    return "ClientConfigState [apiHost=" + apiHost + ", apiLocation=" + apiLocation + ", apiVersion=" + apiVersion + ", clientDL=" + clientDL + ", clientId=" + clientId + ", context=" + context + ", fidUsed=" + fidUsed + ", processID=" + processID + ", pwd=" + (pwd == null ? null : "****") + ", service=" + service
 + ", transportId=" + transportId
 + ", userName=" + userName 
 + ", ad-hocQuery TimeOut " + adhocQryTimeOut
 + ", pre-cacheQuery TimeOut " + precacheQryTimeOut
 + ", useInternString " + useInternString
 + ", isL1CacheDisabled " + isL1CacheDisabled
 + "]";
  }
  
  @Optional
  public String getApiVersion()
  {
    return apiVersion;
  }

  @Optional
  public void setApiVersion(String apiVersion)
  {
    this.apiVersion = apiVersion;
  }

  @Optional
  public String getClientDL()
  {
    return clientDL;
  }

  @Optional
  public void setClientDL(String clientDL)
  {
    this.clientDL = clientDL;
  }

  @Optional
  public String getConfigFileContent()
  {
    return configFileContent;
  }

  @Optional
  public void setConfigFileContent(String configFileContent)
  {
    this.configFileContent = configFileContent;
  }

  @Optional
  public String getFidUsed()
  {
    return fidUsed;
  }

  @Optional
  public void setFidUsed(String fidUsed)
  {
    this.fidUsed = fidUsed;
  }

  public String getContext()
  {
    return context;
  }

  public void setContext(String context)
  {
    this.context = context;
  }

  /**
   * Writes precacheQryTimeOut; the getter below applies the default, but toString shows the stored
   * value.
   */
  public void setPrecacheTimeOut(long precacheTimeOut)
  {
    this.precacheQryTimeOut = precacheTimeOut;
  }
  
  public long getPrecacheTimeOut()
  {
    // Only an exact zero selects the 1200000 default; a negative stored value passes through
    // unchanged.
    if (this.precacheQryTimeOut == 0L)
      return DEFAULT_CACHE_DB_TIMEOUT; // Default 20 minutes
    else
      return this.precacheQryTimeOut;
  }

  public void setAdhocTimeOut(long adhocTimeOut)
  {
    this.adhocQryTimeOut = adhocTimeOut;
  }
  
  public long getAdhocTimeOut()
  {
    // As with the pre-cache timeout, a negative value is returned as stored.
    if (this.adhocQryTimeOut == 0L)
      return DEFAULT_ADHOC_DB_TIMEOUT; // default 15 seconds
    else
      return this.adhocQryTimeOut;
  }
  
  public String getUseInternString()
  {
    return useInternString;
  }

  public void setUseInternString(String useInternString)
  {
    this.useInternString = useInternString;
  }

  @Optional
  public int getRetryCount()
  {
    // An exact zero gives 5; unlike getWholeRetryCount, a negative count is returned unchanged, so
    // -1 stays -1.
    if (retryCount == 0)
    {
      return DEFAULT_ONE_RETRY_COUNT;
    }
    return retryCount;
  }

  @Optional
  public void setRetryCount(int retryCount)
  {
    this.retryCount = retryCount;
  }
  
  public long getL2CacheTimeOut()
  {
    // Falls back to the ad-hoc L2 default of 15000, not to the pre-cache L2 default of 20000; a
    // stored 0 or -5 both give 15000.
    if (l2CacheTimeOut <= 0)
    {
      return DEFAULT_ADHOC_L2_TIMEOUT;
    }
    return l2CacheTimeOut;
  }

  @Optional
  public void setL2CacheTimeOut(long l2CacheTimeOut)
  {
    this.l2CacheTimeOut = l2CacheTimeOut;
  }
  
  public int getWholeRetryCount()
  {
    // Zero or negative gives 3; for example, a stored -1 reads as 3.
    if (wholeRetryCount <= 0)
    {
      return DEFAULT_WHOLE_RETRY_COUNT;
    }
    return wholeRetryCount;
  }

  public void setWholeRetryCount(int wholeRetryCount)
  {
    this.wholeRetryCount = wholeRetryCount;
  }
  
}
