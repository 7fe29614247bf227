/*
 * Callback interface with one method that receives an int size value.
 */
package com.synoza.video.download;

public abstract interface DownloadProgressListener
{
  public abstract void onDownloadSize(int size);
}
