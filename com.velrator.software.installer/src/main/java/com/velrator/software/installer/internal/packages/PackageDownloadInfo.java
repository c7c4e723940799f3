/*
 * Download location, hash and size of a package, as read from catalog JSON, where non-null
 * "uri_nl" and "hash_nl" override the plain values. The local location is transient and is filled
 * in at runtime through setLocalLoc.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.internal.catalog.NlStringDeserializer;
import com.velrator.software.installer.packages.IPackageDownloadInfo;

public class PackageDownloadInfo implements IPackageDownloadInfo {
  @SerializedName("uri")
  private String fUri;
  @SerializedName("uri_nl")
  @JsonAdapter(NlStringDeserializer.class)
  private String fUriNl;
  @SerializedName("hash")
  private String fHash;
  @SerializedName("hash_nl")
  @JsonAdapter(NlStringDeserializer.class)
  private String fHashNl;
  @SerializedName("size")
  private Long fSize;
  /**
   * Transient, so it is always null after loading until setLocalLoc is called.
   */
  private transient String fLocalLoc;

  
  @Override
  public String getUri() {
    // The localized URI wins whenever it is non-null, so the hash returned by getHash should come
    // from the same choice.
    return fUriNl != null ? fUriNl : fUri;
  }
  
  public long getSize() {
    return fSize;
  }
  
  @Override
  public String getHash() {
    return fHashNl != null ? fHashNl : fHash;
  }

  @Override
  public String getLocalLoc() {
    return fLocalLoc;
  }

  @Override
  public void setLocalLoc(String osString) {
    this.fLocalLoc = osString;
  }

}
