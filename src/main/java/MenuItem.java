/**
 * Builds one menu entry from an XML node: the title split on "@", optional id, class, img, item,
 * range and disable attributes, a type chosen by tag name, and a row count. handleKey turns key
 * bits into result codes; for submenus, dialogs, value changes and back, it first calls into the
 * shared host Engine, which setHost must set before any key is handled.
 */
class MenuItem {
    XmlNode node;
    int type;
    int disabled;
    int elemId;
    int styleClass;
    int imgId;
    String[] items;
    int itemIndex;
    int rangeMin;
    int rangeMax;
    int minRows;
    int titleCount;
    String[] titleParts;
    int rowCount;

    static Engine host;

    static void setHost(Engine engine) {
        host = engine;
    }

    MenuItem(XmlNode node) {
        this.node = node;
        this.type = 0;
        this.disabled = 0;
        this.itemIndex = 0;
        this.rangeMin = -1;
        this.rangeMax = -1;
        this.items = null;
        this.itemIndex = 0;
        this.titleParts = Engine.split(this.node.attr("title"), "@");
        this.titleCount = this.titleParts.length;
        // Ceiling of height * 3 / lineHeight. Example: height 5, lineHeight 12 gives (15 - 1) / 12
        // + 1 = 2.
        this.minRows = (this.node.intAttr("height") * 3 - 1) / Fonts.lineHeight + 1;
        computeRows();
        this.elemId = 0;
        this.styleClass = 0;
        this.imgId = 0;

        if (this.node.hasAttr("id"))   this.elemId = this.node.intAttr("id");
        if (this.node.hasAttr("class")) this.styleClass = this.node.intAttr("class");
        if (this.node.hasAttr("img"))  this.imgId = this.node.intAttr("img");

        if (this.node.isTag("menu"))           this.type = 1;
        else if (this.node.isTag("text"))      this.type = 2;
        else if (this.node.isTag("dialog"))    this.type = 3;
        else if (this.node.isTag("slider"))    this.type = 4;
        else if (this.node.isTag("switch"))    this.type = 5;
        else if (this.node.isTag("nrswitch"))  this.type = 6;
        else if (this.node.isTag("back"))      this.type = 7;
        else if (this.node.isTag("close"))     this.type = 8;
        else if (this.node.isTag("hr"))        this.type = 9;

        if (this.node.hasAttr("item")) {
            this.items = Engine.split(this.node.attr("item"), ",");
            // An nrswitch gets a range from its item count, but an explicit range attribute read
            // next overrides it.
            if (this.type == 6) {
                this.rangeMin = 0;
                this.rangeMax = this.items.length - 1;
            }
        }

        if (this.node.hasAttr("range")) {
            String[] parts = Engine.split(this.node.attr("range"), ",");
            this.rangeMin = Integer.parseInt(parts[0]);
            this.rangeMax = Integer.parseInt(parts[1]);
        }

        if (this.node.hasAttr("disable")) this.disabled = 1;
    }

    /**
     * Rows are the larger of title lines and minRows, plus one value row for slider and both
     * switch types.
     */
    void computeRows() {
        this.rowCount = this.titleCount;
        if (this.rowCount < this.minRows) this.rowCount = this.minRows;
        if (this.type == 4) this.rowCount++;
        if (this.type == 5) this.rowCount++;
        if (this.type == 6) this.rowCount++;
    }

    /**
     * down bits 0x21 mean select; pressed bit 4 gives 210 and bit 2 gives 211, bracketed by host
     * notifications and a commit. Disabled items and unmatched keys return -1.
     */
    int handleKey(int down, int pressed) throws Exception {
        if (this.disabled == 1) return -1;

        switch (this.type) {
            default: break;

            case 0:
                if ((down & 0x21) != 0) return 2;
                break;

            case 1:
                if ((down & 0x21) != 0) {
                    host.openNode(this.node);
                    return 100;
                }
                break;

            case 2:
                if ((down & 0x21) != 0) {
                    host.openNode(this.node);
                    return 300;
                }
                break;

            case 3:
                if ((down & 0x21) != 0) {
                    return host.openDialog(this.node.intAttr("dlgid"));
                }
                break;

            case 4:
            case 6:
                if ((pressed & 4) != 0) {
                    host.notifyBefore(this, 210);
                    host.notifyAfter(this, 210);
                    host.commit();
                    return 210;
                }
                if ((pressed & 2) != 0) {
                    host.notifyBefore(this, 211);
                    host.notifyAfter(this, 211);
                    host.commit();
                    return 211;
                }
                break;

            case 5:
                // A switch also treats the select bits as the 210 step.
                if ((pressed & 0x25) != 0) {
                    host.notifyBefore(this, 210);
                    host.notifyAfter(this, 210);
                    host.commit();
                    return 210;
                }
                if ((pressed & 2) != 0) {
                    host.notifyBefore(this, 211);
                    host.notifyAfter(this, 211);
                    host.commit();
                    return 211;
                }
                break;

            case 7:
                if ((down & 0x21) != 0) {
                    // Back pops from the grandparent to the parent node, returning 1 if the host
                    // moved and 0 otherwise.
                    if (host.popTo(this.node.parent.parent, this.node.parent)) return 1;
                    return 0;
                }
                break;

            case 8:
                if ((down & 0x21) != 0) return 0;
                break;
        }

        return -1;
    }

    String getSwitchString() throws Exception {
        if (this.type == 5 || this.type == 6) {
            try {
                // An index outside items is reported as a GameException that includes the index.
                return this.items[this.itemIndex];
            } catch (Exception ex) {
                throw new GameException(ex, "menuItem:getSwitchString(" + this.itemIndex + ")");
            }
        }
        return "";
    }
}
