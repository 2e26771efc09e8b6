/*
 * Builds a full HTML document by joining a header asset, a body string and a footer asset. The
 * constructors default to the standard header and footer names and to an empty body.
 * getDocumentContent reads both assets again on each call, and a null or unreadable asset adds an
 * empty string.
 */
package com.syrira.android.model;

import android.content.res.AssetManager;

import com.syrira.android.SyriraApp;

import java.io.IOException;
import java.io.InputStream;

public class HtmlPage
{
  private String mHeaderAssetName;
  private String mFooterAssetName;
  private String mBodyContent;

  /**
   * Package-private; it gives an empty body between the standard header and footer.
   */
  HtmlPage()
  {
    mHeaderAssetName = "header_standard.html";
    mFooterAssetName = "footer_standard.html";
    mBodyContent = "";
  }

  public HtmlPage(String bodyContent)
  {
    mHeaderAssetName = "header_standard.html";
    mFooterAssetName = "footer_standard.html";
    mBodyContent = bodyContent;
  }

  public HtmlPage(String headerAssetName, String footerAssetName, String bodyContent)
  {
    mHeaderAssetName = headerAssetName;
    mFooterAssetName = footerAssetName;
    mBodyContent = bodyContent;
  }

  public String getHeaderAssetName()
  {
    return mHeaderAssetName;
  }

  public void setHeaderAssetName(String headerAsset)
  {
    mHeaderAssetName = headerAsset;
  }

  public String getFooterAssetName()
  {
    return mFooterAssetName;
  }

  public void setFooterAssetName(String footerAsset)
  {
    mFooterAssetName = footerAsset;
  }

  public String getBodyContent()
  {
    return mBodyContent;
  }

  public void setBody(String bodyContent)
  {
    mBodyContent = bodyContent;
  }

  public String getDocumentContent()
  {
    String headerContent = getHtmlAssetText(mHeaderAssetName);
    String footerContent = getHtmlAssetText(mFooterAssetName);

    // The body is inserted as given, with no escaping.
    return headerContent + mBodyContent + footerContent;
  }

  /**
   * Assets are looked up under the "html/" folder. A null name returns an empty string without
   * opening anything. An IOException is logged and an empty string is returned.
   */
  public String getHtmlAssetText(String assetName)
  {
    String assetString = "";

    if (assetName == null)
    {
      return assetString;
    }

    AssetManager am = SyriraApp.getContext().getAssets();
    try
    {
      // Names are resolved under the "html/" folder of the app's assets.
      InputStream is = am.open("html/" + assetName);
      // The buffer is sized from available() and filled by a single read.
      int length = is.available();
      byte[] data = new byte[length];
      is.read(data);
      is.close();
      // Bytes are decoded with the platform default charset.
      assetString = new String(data);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    return assetString;
  }
}
