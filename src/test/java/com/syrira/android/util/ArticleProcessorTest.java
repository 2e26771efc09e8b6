/*
 * Runs article HTML through ArticleProcessor.process and checks the resulting DOM. It checks which
 * elements become top-level items, which item kind each one gets, and how lifting an item out of
 * nested parents splits those parents. Both tests read results only through the root's children,
 * the item attribute, getArticleItem and nodeToString. Small helpers turn NodeLists into plain
 * lists so they can be compared with assertEquals.
 */
package com.syrira.android.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ArticleProcessorTest {

    @Test
    public void eachElementGoesToTheFirstItemThatMatchesItAndIsLiftedToTheTop() throws Exception {
        // The input holds one of each embed shape in order: a tweet with its widget script, a
        // plain quote, an image figure, a next-up lead and block, a Facebook root div with its
        // script and post div, and a frame inside a storify div.
        Document doc = ArticleProcessor.process("<" + ArticleProcessor.TAG_ARTICLE + ">"
                + "<blockquote class=\"twitter-tweet\"><p>Tweet</p></blockquote><script src=\"//platform.twitter.com/widgets.js\"></script>"
                + "<blockquote><p>Quote</p></blockquote>"
                + "<figure class=\"image\"><img src=\"http://x/b.png\"/></figure>"
                + "<p class=\"viral-next-up-lead\">Next up</p><div class=\"viral-next-up\"><a href=\"/n/\"><img src=\"http://x/c.png\"/></a></div>"
                + "<div id=\"fb-root\"></div><script src=\"//connect.example/sdk.js\"></script><div class=\"fb-post\"></div>"
                + "<div class=\"storify\"><iframe src=\"http://x/s\"></iframe></div>"
                + "</" + ArticleProcessor.TAG_ARTICLE + ">");
        Node root = doc.getDocumentElement();
        // Only six items come back, because the tweet and its script form one p item and the
        // Facebook root div, script and post div form another. The tweet item being first is what
        // lets the next lines reach it through getFirstChild.
        assertEquals(Arrays.asList("p TWITTER", "blockquote BLOCKQUOTE", "figure IMAGE_FIGURE", "div NEXT_UP", "p FACEBOOK", "div STORIFY"),
                shape(root));
        // the tweet's script is pulled into its item, with a scheme the page's base can't change
        Element script = (Element) ((Element) root.getFirstChild()).getElementsByTagName("script").item(0);
        assertEquals("https://platform.twitter.com/widgets.js", script.getAttribute("src"));
        // Item 4 is the Facebook p, and its three children keep their source order: root div,
        // script, post div.
        assertEquals(Arrays.asList("div", "script", "div"), names(root.getChildNodes().item(4).getChildNodes()));
        // the next-up lead is dropped; pictures and frames inside items stay theirs
        for (Node n : list(doc.getElementsByTagName("*"))) {
            // This is checked for every element in the document: exactly the root's children carry
            // the item attribute, so a nested img or iframe never gets one of its own.
            assertEquals(n.getParentNode() == root, ((Element) n).hasAttribute(ArticleProcessor.ATTR_ITEM));
            assertEquals(false, "viral-next-up-lead".equals(((Element) n).getAttribute("class")));
        }
    }

    @Test
    public void liftingSplitsTheParentsAroundTheItem() throws Exception {
        // There are three lift cases: an img two levels deep with text on both sides, an img that
        // is a div's only child, and an img that comes first in a p with text after it.
        Document doc = ArticleProcessor.process("<" + ArticleProcessor.TAG_ARTICLE + ">"
                + "<div id=\"d\"><span>a<img src=\"http://x/1.png\"/>b</span></div>"
                + "<div class=\"only\"><img src=\"http://x/2.png\"/></div>"
                + "<p><img src=\"http://x/3.png\"/>tail</p>"
                + "</" + ArticleProcessor.TAG_ARTICLE + ">");
        List<String> top = new ArrayList<String>();
        for (Node n : list(doc.getDocumentElement().getChildNodes())) {
            // The processed marker attribute is removed from each serialized node, so the
            // comparison sees only the structure and the item attribute.
            top.add(ArticleProcessor.nodeToString(n).replace(" " + ArticleProcessor.ATTR_PROCESSED + "=\"true\"", ""));
        }
        String img = "<img src=\"http://x/%d.png\" " + ArticleProcessor.ATTR_ITEM + "=\"IMAGE_PLAIN\"/>";
        // The first div is split into a copy before the img, holding span with a, and a copy after
        // it, holding span with b; both copies keep id d. The only-child div leaves no empty shell
        // behind. The p with nothing before its img keeps only the part after it.
        assertEquals(Arrays.asList("<div id=\"d\"><span>a</span></div>", String.format(img, 1), "<div id=\"d\"><span>b</span></div>",
                String.format(img, 2), String.format(img, 3), "<p>tail</p>"), top);
    }

    /** The top-level elements as "name ITEM". */
    private static List<String> shape(Node root) {
        List<String> shape = new ArrayList<String>();
        for (Node n : list(root.getChildNodes())) {
            shape.add(n.getNodeName() + " " + ArticleProcessor.getArticleItem(n));
        }
        return shape;
    }

    private static List<String> names(NodeList nodes) {
        List<String> names = new ArrayList<String>();
        for (Node n : list(nodes)) {
            names.add(n.getNodeName());
        }
        return names;
    }

    private static List<Node> list(NodeList nodes) {
        List<Node> list = new ArrayList<Node>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(nodes.item(i));
        }
        return list;
    }
}
