import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * One element of an XML resource: its tag, its attributes and its child elements. It reads what
 * the game's resources hold: elements with double-quoted attributes, comments and the prolog.
 * Text between tags is skipped, so every value sits in an attribute.
 */
class XmlNode {
    String tag;
    XmlNode parent;
    XmlNode[] children;
    private String[] names;
    private String[] values;

    /**
     * XmlNode() constructor - Parse the resource name, read beside the owner class; this node
     * becomes its root element.
     */
    XmlNode(Class owner, String name) throws Exception {
        InputStream in = owner.getResourceAsStream("/" + name);
        if (in == null) {
            throw new Exception("no resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        String s = new String(bytes.toByteArray(), "UTF-8");
        int[] at = {skipMarkup(s, s.indexOf('<'))};
        read(s, at, null);
    }

    private XmlNode() {
    }

    /**
     * skipMarkup() - Step over comments and processing instructions from i, which holds a '<';
     * returns the index of the next '<' that opens or closes an element.
     */
    private static int skipMarkup(String s, int i) {
        while (s.startsWith("<!--", i) || s.startsWith("<?", i)) {
            i = s.startsWith("<!--", i) ? s.indexOf("-->", i) + 3 : s.indexOf("?>", i) + 2;
            i = s.indexOf('<', i);
        }
        return i;
    }

    /**
     * read() - Parse the element whose start tag begins at at[0]; at[0] ends past the element.
     */
    private void read(String s, int[] at, XmlNode parent) throws Exception {
        this.parent = parent;
        int i = at[0] + 1;
        int j = i;
        while (s.charAt(j) > ' ' && s.charAt(j) != '/' && s.charAt(j) != '>') {
            j++;
        }
        tag = s.substring(i, j);
        Vector n = new Vector();
        Vector v = new Vector();
        Vector kids = new Vector();
        for (i = j; s.charAt(i) != '>' && s.charAt(i) != '/'; ) {
            if (s.charAt(i) <= ' ') {
                i++;
                continue;
            }
            int eq = s.indexOf('=', i);
            int open = s.indexOf('"', eq);
            int close = s.indexOf('"', open + 1);
            n.addElement(s.substring(i, eq).trim());
            v.addElement(s.substring(open + 1, close));
            i = close + 1;
        }
        if (s.charAt(i) == '/') {
            // An empty element: <tag ... />
            at[0] = s.indexOf('>', i) + 1;
        } else {
            // Child elements up to the end tag; the text between them is skipped.
            for (i = skipMarkup(s, s.indexOf('<', i)); !s.startsWith("</", i);
                 i = skipMarkup(s, s.indexOf('<', at[0]))) {
                XmlNode child = new XmlNode();
                at[0] = i;
                child.read(s, at, this);
                kids.addElement(child);
            }
            at[0] = s.indexOf('>', i) + 1;
        }
        names = new String[n.size()];
        n.copyInto(names);
        values = new String[v.size()];
        v.copyInto(values);
        children = new XmlNode[kids.size()];
        kids.copyInto(children);
    }

    /**
     * attr() - The value of the attribute name, or null when the element has none.
     */
    String attr(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * intAttr() - The attribute name as a decimal number, or 0 when the element has none.
     */
    int intAttr(String name) {
        String value = attr(name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * hasAttr() - Whether the element has the attribute name.
     */
    boolean hasAttr(String name) {
        return attr(name) != null;
    }

    /**
     * isTag() - Whether the element's tag is name.
     */
    boolean isTag(String name) {
        return tag.equals(name);
    }
}
