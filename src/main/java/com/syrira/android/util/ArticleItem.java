/*
 * Maps each kind of embedded article content to an XPath that finds it, an optional DOM rewrite,
 * and the Android view class that renders it. ArticleProcessor walks the constants in declaration
 * order, rewrites and tags each match, and hoists it to the top level. Later, onSetView reads the
 * tag back to pick or reuse a view and fill it from the element. The order matters: an element
 * claimed by an earlier constant, or nested inside one, is skipped by later ones. So TWITTER and
 * INSTAGRAM blockquotes are taken before generic BLOCKQUOTE, and figure images before IMAGE_PLAIN.
 */
package com.syrira.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syrira.android.model.HtmlPage;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.constants.MashConstants;
import com.syrira.android.view.WebViewEx;
import com.syrira.android.view.article.BlockquoteView;
import com.syrira.android.view.article.FigureView;
import com.syrira.android.view.article.GalleryView;
import com.syrira.android.view.article.NextUpView;

import java.lang.reflect.Constructor;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public enum ArticleItem {

    TWITTER("//blockquote[@class='twitter-tweet']") {
        @Override
        public Element process(Element e) {
            // Returns a new wrapper element, not e, so the caller tags and hoists the wrapper
            // along with the tweet's script.
            return appendScriptTag(e);
        }
    },

    INSTAGRAM("//blockquote[@class='instagram-media']") {
        @Override
        public Element process(Element e) {
            return appendScriptTag(e);
        }
    },

    FACEBOOK("//div[@*='fb-root']") {
        @Override
        public Element process(Element e) {
            Element nextElem;

            // After wrapping, e refers to the wrapper, so the sibling search below starts after
            // the wrapper and any script already moved into it.
            e = appendScriptTag(e);

            nextElem = getNextElemIfMatch(e, "div");
            // A following fb-post div is moved inside the wrapper, so the root marker, its script
            // and the post stay together as one item.
            if (nextElem != null && "fb-post".equalsIgnoreCase(nextElem.getAttribute("class"))) {
                e.appendChild(nextElem);
            }

            return e;
        }
    },

    /**
     * Uses the default process and view class, so the match is rendered as HTML in a web view.
     */
    STORIFY("//div[@class='storify']"),

    EMBED("//object | //iframe | //video | //canvas"),

    GALLERY("//div[@class='content-gallery']") {
        @Override
        public Class<? extends View> getViewClass() {
            return GalleryView.class;
        }
    },

    NEXT_UP("//div[@class='viral-next-up']") {
        @Override
        public Element process(Element e) {
            // Text and comment nodes between the two are skipped, so only the nearest element
            // sibling is checked for the lead class and detached.
            Element prevElem = getPrevElem(e);
            if (prevElem != null && "viral-next-up-lead".equalsIgnoreCase(prevElem.getAttribute("class"))) {
                prevElem.getParentNode().removeChild(prevElem);
            }
            return e;
        }

        @Override
        public Class<? extends View> getViewClass() {
            return NextUpView.class;
        }
    },

    IMAGE_FIGURE("//figure[@class='image']") {
        @Override
        public Class<? extends View> getViewClass() {
            return FigureView.class;
        }
    },

    IMAGE_PLAIN("//img") {
        @Override
        public void onPopulateView(View convertView, Context c, Element e, Post post) {
            // A missing src attribute gives an empty string, which is handed to the image loader
            // unchanged.
            final String src = e.getAttribute("src");
            ArticleProcessor.displayImage((ImageView) convertView, src);
        }

        @Override
        public Class<? extends View> getViewClass() {
            return ImageView.class;
        }
    },

    BLOCKQUOTE("//blockquote") {
        @Override
        public Class<? extends View> getViewClass() {
            return BlockquoteView.class;
        }
    },
    ;

    /**
     * An xpath expression string to use when finding this element in a document.
     */
    public final String expStr;
    /**
     * The {@link javax.xml.xpath.XPathExpression} equivalent of {@link #expStr}
     */
    public final XPathExpression exp;

    /**
     * Compiles once, when the enum class initialises; a malformed expression throws here and fails
     * the whole enum's initialisation.
     */
    private ArticleItem(String expStr) {
        this.expStr = expStr;
        try {
            this.exp = XPathFactory.newInstance().newXPath().compile(expStr);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Subtypes can override this if they'd like to manipulate the structure of the {@link Element}.
     * @param e
     * @return the {@link Element} that should replace or fulfill the current one.
     */
    public Element process(Element e) {
        return e;
    }

    /**
     * This should set the view or re-use the convertView as passed, and prep to populate that view.
     * @param convertView
     * @param c
     * @param e
     * @param post
     * @return
     */
    public View onSetView(View convertView, ViewGroup parent, Context c, Element e, Post post) {
        // A convertView of the right class is reused as-is and only repopulated; any other view,
        // including null, is replaced.
        Class<? extends View> clazz = getViewClass();
        if (!clazz.isInstance(convertView)) {
            // True when the class is WebViewEx or one of its supertypes; that case inflates the
            // shared layout instead of calling a constructor.
            if (clazz.isAssignableFrom(WebViewEx.class)) {
                convertView = LayoutInflater.from(c).inflate(R.layout.view_article_webview, parent, false);
            } else {
                try {
                    // Other view classes must declare a constructor taking only a Context, or a
                    // RuntimeException is thrown.
                    Constructor<? extends View> ctor = clazz.getDeclaredConstructor(Context.class);
                    convertView = ctor.newInstance(c);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        onPopulateView(convertView, c, e, post);

        return convertView;
    }

    /**
     * This should populate the structure of the {@link Element} into the convertView as passed, also preparing the convertView.
     * @param convertView
     * @param c
     * @param e
     * @param post
     */
    public void onPopulateView(View convertView, Context c, Element e, Post post) {
        if (convertView instanceof WebView) {
            WebView wv = (WebView) convertView;
            ArticleProcessor.prepWebView(wv);
            String contents = ArticleProcessor.nodeToString(e);
            // Content that is not already a paragraph is wrapped in one, so every fragment sits in
            // a p before the header and footer are added.
            if (!e.getTagName().equalsIgnoreCase("p")) {
                contents = "<p>" + contents + "</p>";
            }

            HtmlPage htmlPage = new HtmlPage(MashConstants.HEADER, MashConstants.FOOTER, contents);
            contents = htmlPage.getDocumentContent();

            wv.loadDataWithBaseURL("http://news.example", contents, "text/html", "UTF-8", null);
        } else if (convertView instanceof ContentElementSettable) {
            ContentElementSettable settable = (ContentElementSettable) convertView;
            settable.setContentElement(e, c, post);
        }
    }

    public Class<? extends View> getViewClass() {
        return WebViewEx.class;
    }

    public String getViewClassName() {
        return getViewClass().getName();
    }

    private static Element appendScriptTag(Element e) {
        Element nextElem;
        Node scriptText;

        Element div = ArticleProcessor.createDiv(e);
        e.getParentNode().replaceChild(div, e);
        div.appendChild(e);

        nextElem = getNextElemIfMatch(div, "script");
        if (nextElem != null) {
            String src = nextElem.getAttribute("src");
            if (src != null && src.startsWith("//")) {
                nextElem.setAttribute("src", "https:" + src);
                scriptText = e.getOwnerDocument().createTextNode("/**/");
                nextElem.appendChild(scriptText);
            }
            div.appendChild(nextElem);
        }

        return div;
    }

    /**
     * Skips text, comment and other non-element siblings; returns null when no element follows.
     */
    private static Element getNextElem(Node n) {
        Node next = n.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    private static Element getPrevElem(Node n) {
        Node prev = n.getPreviousSibling();
        while (prev != null && !(prev instanceof Element)) {
            prev = prev.getPreviousSibling();
        }
        return (Element) prev;
    }

    /**
     * Tag names are compared without regard to case, so SCRIPT and script both match.
     */
    private static Element getNextElemIfMatch(Node n, String tagName) {
        Element nextElem = getNextElem(n);
        if (nextElem != null && !(tagName.equalsIgnoreCase(nextElem.getTagName())))
            nextElem = null;
        return nextElem;
    }

    /**
     * Implemented by custom views that fill themselves straight from the DOM element, bypassing
     * the web-view path in onPopulateView.
     */
    public interface ContentElementSettable {
        void setContentElement(Element content, Context c, Post post);
    }

}
