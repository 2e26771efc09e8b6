/*
 * Turns a post's HTML into a DOM tree whose top-level children are either plain content or tagged
 * article items. The HTML is parsed leniently with TagSoup. Each ArticleItem's XPath matches are
 * then rewritten, stamped with the item name and a processed flag, and hoisted up by splitting
 * their ancestors. The result is a flat sequence that ArticleItem can turn into views one by one.
 * Static helpers also serialize nodes, route WebView and span link clicks through
 * MashConstants.handleLink, turn HTML into trimmed clickable spans, and load images, animating
 * GIFs and sizing views to the image's aspect ratio.
 */
package com.syrira.android.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.util.constants.MashConstants;
import com.syrira.android.util.helpers.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p/>
 * This class processes the content of a {@link Post}, organizing various
 * {@link Element}s as appropriate.  It also provides utility methods for
 * manipulating DOM content.
 */
public class ArticleProcessor {

    public static final String MASH_PREFIX = "syrira_app_";
    /**
     * Prefixed names keep the wrapper tag and marker attributes from colliding with names in the
     * post's HTML.
     */
    public static final String TAG_ARTICLE = MASH_PREFIX + "article";
    /**
     * Holds an ArticleItem constant name; getArticleItem reads it back with valueOf.
     */
    public static final String ATTR_ITEM = MASH_PREFIX + "item";
    public static final String ATTR_PROCESSED = MASH_PREFIX + "processed";

    /**
     * One no-op chrome client instance is shared by every WebView that prepWebView sets up.
     */
    private static final WebChromeClient BLANK_CLIENT = new WebChromeClient();

    private ArticleProcessor() {

        // inhibit construction
    }

    /**
     * Process the post.
     *
     * @param post
     * @throws SAXException
     */
    public static Document process(Post post) throws SAXException {
        // Wrapping gives the fragment a single enclosing element, even when the post HTML has
        // several top-level nodes.
        String content = "<" + TAG_ARTICLE + ">" + post.getContentHtml() + "</" + TAG_ARTICLE + ">";
        return process(content);
    }

    public static Document process(String contentXml) throws SAXException {
        Document origDoc = toDocument(contentXml);
        process(origDoc);

        return origDoc;
    }

    /**
     * Modifies the document in place. Each item's query runs against the whole document, after the
     * rewrites of all earlier items.
     */
    public static void process(Document origDoc) {
        ArticleItem[] articleItems = ArticleItem.values();
        for (ArticleItem item : articleItems) {
            NodeList matchingNodes = findMatches(item, origDoc);
            int len = matchingNodes == null ? 0 : matchingNodes.getLength();
            for (int i = 0; i < len; i++) {
                Element match = (Element) matchingNodes.item(i);
                //prevents us from processing an element where an already-processed ancestor contains it.
                Node n = match;
                boolean isProcessed = false;
                // Walks from the match itself up to, but not including, the root element. A match
                // that is already processed, or lies inside a processed element, is skipped.
                while (n.getParentNode() != match.getOwnerDocument()) {
                    if (n instanceof Element) {
                        //check if this element is already processed.
                        Element attrTarget = (Element) n;
                        if (attrTarget.hasAttribute(ATTR_PROCESSED)) {
                            isProcessed = true;
                            break;
                        }
                    }
                    n = n.getParentNode();
                }
                if (isProcessed) {
                    continue;
                }
                // process may return a replacement such as a wrapper, so tagging, hoisting and
                // flagging apply to the returned element.
                match = item.process(match);
                ArticleProcessor.putArticleItem(match, item);
                ArticleProcessor.moveToTop(match);
                // The flag is set on the hoisted element, so later matches inside it, such as a
                // generic blockquote inside a tweet wrapper, are skipped.
                match.setAttribute(ATTR_PROCESSED, "true");
            }
        }
    }

    /**
     * Utility to allow for safe handling of the {@link XPathExpressionException}.
     *
     * @param item
     * @param n
     * @return
     */
    public static NodeList findMatches(ArticleItem item, Node n) {
        try {
            // Returns null instead of throwing on evaluation failure; process treats a null result
            // as zero matches.
            return (NodeList) item.exp.evaluate(n, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
        }
        return null;
    }

    public static Document toDocument(String xmlStr) throws SAXException {
        // Use a TagSoup Parser
        XMLReader reader = new Parser();
        // With namespace handling off, elements carry plain tag names, so the unprefixed XPath
        // queries in ArticleItem match them.
        reader.setFeature("http://xml.org/sax/features/namespaces", false);
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

        // Output to a org.w3c.dom.Document
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMResult dom = new DOMResult();

            InputSource src = new org.xml.sax.InputSource(new StringReader(xmlStr));

            // The identity transform feeds TagSoup's SAX events into a DOM, giving a well-formed
            // tree even from malformed HTML.
            transformer.transform(new SAXSource(reader, src), dom);

            return (Document) dom.getNode();
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Take a {@link Node} as target, and use {@link #upOneLevel(Node)} to move it up
     * until it reaches the top of the tree.
     * @param n
     */
    public static void moveToTop(Node n) {
        // Each false result means n moved up one level; the loop ends once n's parent is the
        // document's root element.
        while (!upOneLevel(n)) {
            //loop
        }
    }

    /**
     * Move the given {@link Node} up one level in the given {@link org.w3c.dom.Document}
     * @param n
     * @return true if the node is at (or has attempted to get to) the top of the document
     */
    public static boolean upOneLevel(Node n) {
        // Splits the parent around n and puts n between the halves. Example: grandparent G holds
        // parent P with children a, n, b. G then holds P' with a, then n, then P'' with b, and P
        // is removed. P' and P'' are shallow copies of P, so attributes are kept. Empty halves are
        // dropped.
        boolean reachedTop = false;
        Node parent = n.getParentNode();
        Node grandParent = parent.getParentNode();
        // n's parent is the root element, or is detached, so n is left in place and true is
        // returned.
        if (grandParent == null || grandParent == n.getOwnerDocument()) {
            reachedTop = true;
        } else {
            // A parent whose only child is n is simply replaced by n, and the parent is discarded.
            if (parent.getChildNodes().getLength() == 1) {
                grandParent.replaceChild(n, parent);
            } else {
                Node before = parent.cloneNode(false);
                Node after = parent.cloneNode(false);

                Node tmp = before;
                NodeList children = parent.getChildNodes();
                // the child list is live: moved children leave it, so only step past the target node
                for (int i = 0; i < children.getLength(); ) {
                    Node child = children.item(i);
                    if (child == n) {
                        // Children after n go to the after copy; n stays in the live list, which
                        // is why the index only advances past n.
                        tmp = after;
                        i++;
                    } else {
                        tmp.appendChild(child);
                    }
                }

                if (before.hasChildNodes())
                    grandParent.insertBefore(before, parent);

                // Inserting before the original parent keeps n in the parent's former position,
                // between the before and after copies.
                grandParent.insertBefore(n, parent);

                if (after.hasChildNodes())
                    grandParent.insertBefore(after, parent);

                grandParent.removeChild(parent);
            }
        }

        return reachedTop;
    }

    public static void putArticleItem(Node n, ArticleItem item) {
        if (n instanceof Element) {
            Element e = (Element) n;
            e.setAttribute(ATTR_ITEM, item.name());
        }
    }

    public static ArticleItem getArticleItem(Node n) {
        if (n instanceof Element) {
            Element e = (Element) n;
            if (e != null && e.hasAttribute(ATTR_ITEM)) {
                String s = e.getAttribute(ATTR_ITEM);
                // valueOf throws IllegalArgumentException if the attribute holds a name that is
                // not an ArticleItem constant.
                return ArticleItem.valueOf(s);
            }
        }
        return null;
    }

    public static void removeArticleItem(Node n) {
        if (n instanceof Element) {
            ((Element) n).removeAttribute(ATTR_ITEM);
        }
    }

    /**
     * Serializes the node and its subtree with an identity transform and no XML declaration, ready
     * to embed in an HTML page.
     */
    public static String nodeToString(Node n) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(n), new StreamResult(writer));
            return writer.getBuffer().toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Element createDiv(Node n) {
        // Creates a p element, owned by n's document but not yet attached; ArticleItem uses it to
        // wrap embeds together with their script.
        return n.getOwnerDocument().createElement("p");
    }

    public static void prepWebView(WebView wv) {
        prepWebView(wv, null);
    }

    public static void prepWebView(WebView wv, final Runnable onLoad) {
        // Replaces any existing clients on the view.
        wv.setWebChromeClient(BLANK_CLIENT);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MashConstants.handleLink(view.getContext(), url);
                // Every navigation is handed to handleLink and reported as handled, so the WebView
                // never loads the link itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onLoad may be null; when given, it runs each time a page finishes loading.
                if (onLoad != null) {
                    onLoad.run();
                }
            }
        });
    }

    public static void linksToSpans(final SpannableStringBuilder builder) {
        // The spans are fetched into an array before any change, so replacing them in the loop
        // does not affect iteration.
        URLSpan[] spans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (URLSpan span : spans) {
            final int start = builder.getSpanStart(span);
            final int end = builder.getSpanEnd(span);
            final int flags = builder.getSpanFlags(span);
            final String url = span.getURL();

            ClickableSpan clickSpan = new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    widget.playSoundEffect(SoundEffectConstants.CLICK);
                    MashConstants.handleLink(widget.getContext(), url);
                }
            };
            // The click span takes the URL span's exact range and flags, then the original is
            // removed. The link behaves the same but is not underlined, plays a click sound and
            // goes through handleLink.
            builder.setSpan(clickSpan, start, end, flags);
            builder.removeSpan(span);
        }
    }

    public static void limitEndLinebreaks(SpannableStringBuilder builder) {
        // Removes every trailing newline, not just extras. For example, "abc\n\n" becomes "abc";
        // an empty builder is left unchanged.
        while (builder.length() >= 1) {
            int i = builder.length() - 1;
            if (builder.charAt(i) == '\n') {
                builder.delete(i, i + 1);
            } else {
                //no more linebreaks at the end of the text to trim off.
                break;
            }
        }
    }

    public static CharSequence toSpans(Node n) {
        return toSpans(nodeToString(n));
    }

    @SuppressWarnings("deprecation")
    public static CharSequence toSpans(String str) {
        if (str == null) {
            return "";
        }
        // Html.fromHtml renders paragraphs with trailing newlines, which the trim below removes
        // before links are converted.
        Spanned fromHtml = Html.fromHtml(str);
        SpannableStringBuilder builder = new SpannableStringBuilder(fromHtml);
        limitEndLinebreaks(builder);
        linksToSpans(builder);
        return builder;
    }

    public static boolean isImage(String src) {
        if (src == null) return false;

        // The MIME type comes only from the URL's extension, so a .png URL gives image/png and a
        // URL without an extension gives false.
        String ext = MimeTypeMap.getFileExtensionFromUrl(src);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        return mime != null && mime.contains("image");
    }

    public static void displayImage(final ImageView iv, final String src) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(src);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // A gif extension takes the animated path; any other or unknown type goes to the static
        // image loader.
        if (mime != null && mime.endsWith("gif")) {
            displayImageGif(iv, src);
        } else {
            displayImageStatic(iv, src);
        }
    }

    public static void displayImageStatic(final ImageView iv, final String src) {
        ImageLoader.getInstance().displayImage(src, iv, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
                // Posted so the view's width is read after layout. Example: an 800×400 bitmap in a
                // 360-wide view sets the height to round(400/800×360) = 180.
                view.post(new Runnable() {

                    @Override
                    public void run() {
                        float w = loadedImage.getWidth();
                        float h = loadedImage.getHeight();
                        int imageH = Math.round(h / w * view.getWidth());
                        if (w > 0 && h > 0) {
                            ViewUtil.setHeight(view, imageH);
                        }
                    }
                });
            }

        });
    }

    public static void displayImageGif(final ImageView iv, final String src) {
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                GifAnimationDrawable d;
                try {
                    // The stream is downloaded and decoded on the AsyncTask's background thread;
                    // any failure yields null.
                    d = new GifAnimationDrawable(new URL(src).openStream(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    d = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    d = null;
                }
                return d;
            }

            @Override
            protected void onPostExecute(final Drawable result) {
                if (result == null) {
                    // If GIF decoding failed, the same URL is loaded through the static image
                    // loader instead.
                    displayImageStatic(iv, src);
                } else {
                    iv.setImageDrawable(result);
                    iv.post(new Runnable() {
                        @Override
                        public void run() {
                            float w = result.getIntrinsicWidth();
                            float h = result.getIntrinsicHeight();
                            // Scales the height to the view width. Example: a 400×300 GIF in a
                            // 200-wide view gets height round(300/400×200) = 150.
                            int imageH = Math.round(h / w * iv.getWidth());
                            if (w > 0 && h > 0) {
                                ViewUtil.setHeight(iv, imageH);
                            }
                        }
                    });
                }
            }
        }.execute();
    }
}
