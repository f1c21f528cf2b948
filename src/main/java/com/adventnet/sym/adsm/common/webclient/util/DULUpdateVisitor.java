/*
 * An htmlparser visitor that edits tags in place as the parser walks the page. The action fixed at
 * construction chooses logo or title rewriting. A flag carries state from the title start tag,
 * through its text nodes, to its end tag.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import java.util.Properties;

import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.visitors.NodeVisitor;

/**
 * Rewrites a page of the product while it is parsed: "updateLogo" points the logo image
 * (id or class containing "logo") at LogoName with ImageWidth/ImageHeight, "updateTitle" sets the
 * text of the title element to title.
 */
public class DULUpdateVisitor extends NodeVisitor {

    private final String action;
    private final Properties props;
    private boolean inTitle = false;

    public DULUpdateVisitor(String action, Properties props) {
        this.action = action;
        this.props = props;
    }

    @Override
    public void visitTag(Tag tag) {
        if ("updateLogo".equals(action) && "IMG".equalsIgnoreCase(tag.getTagName())) {
            // The id and class are joined so that either can carry "logo". A missing attribute
            // becomes the text "null", which does not match. For example, class "header-Logo"
            // matches once lowercased.
            String id = String.valueOf(tag.getAttribute("id")) + " " + String.valueOf(tag.getAttribute("class"));
            if (id.toLowerCase().contains("logo") && props.get("LogoName") != null) {
                tag.setAttribute("src", String.valueOf(props.get("LogoName")));
                if (props.get("ImageWidth") != null) {
                    tag.setAttribute("width", String.valueOf(props.get("ImageWidth")));
                }
                if (props.get("ImageHeight") != null) {
                    tag.setAttribute("height", String.valueOf(props.get("ImageHeight")));
                }
            }
        } else if ("updateTitle".equals(action) && "TITLE".equalsIgnoreCase(tag.getTagName())) {
            // Only the flag is set here, because the title text is a separate node and is replaced
            // in visitStringNode.
            inTitle = true;
        }
    }

    @Override
    public void visitEndTag(Tag tag) {
        // The flag is cleared whatever the action, so text after the title is left alone.
        if ("TITLE".equalsIgnoreCase(tag.getTagName())) {
            inTitle = false;
        }
    }

    @Override
    public void visitStringNode(Text text) {
        // Every text node met while the flag is set gets the whole title value.
        if (inTitle && props.get("title") != null) {
            text.setText(String.valueOf(props.get("title")));
        }
    }
}
