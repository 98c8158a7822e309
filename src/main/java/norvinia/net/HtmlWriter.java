/*
 * Writes an HTML5 document to a file or stream in a fixed call order, tracking which element is
 * open as a current mode plus a stack of enclosing modes. A new writer starts in BEFORE_START;
 * writeTitle or writeTitleAndIcon writes the doctype and head and switches to BODY. Each start/end
 * pair pushes and pops a mode through levelUp and levelDown, which also drive the two-space
 * indentation. Most content methods check the current mode first and throw a RuntimeException when
 * called in the wrong place, and element ids are checked for uniqueness across the whole document.
 * close requires being back in BODY, or never started, and appends the closing tags.
 */
package norvinia.net;

import norvinia.FileUtil;
import norvinia.StringUtil;
import norvinia.xml.XmlUtil;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class HtmlWriter
    {
    /**
     * Used when a constructor receives null; the values end up in the meta charset tag and the
     * html lang attribute.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String DEFAULT_LANGUAGE = "en";
    /**
     * Written unchanged into the method attribute by startForm, which does not check them.
     */
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_POST = "POST";
    /**
     * Standard values of the HTML input element's type attribute.
     */
    public static final String INPUT_TYPE_CHECKBOX = "checkbox";
    public static final String INPUT_TYPE_DATE = "date";
    public static final String INPUT_TYPE_DATETIME_LOCAL = "datetime-local";
    public static final String INPUT_TYPE_FILE = "file";
    public static final String INPUT_TYPE_HIDDEN = "hidden";
    public static final String INPUT_TYPE_PASSWORD = "password";
    public static final String INPUT_TYPE_NUMBER = "number";
    public static final String INPUT_TYPE_RADIO = "radio";
    public static final String INPUT_TYPE_SUBMIT = "submit";
    public static final String INPUT_TYPE_TEXT = "text";
    public static final String INPUT_TYPE_TIME = "time";
    /**
     * Value for startForm's pencType parameter; startForm omits the enctype attribute when it is
     * null or empty.
     */
    public static final String FORM_ENCTYPE_MULTIPART = "multipart/form-data";

    /**
     * Each value names an open element or a document state. mode holds the innermost one and
     * nestedModes the enclosing ones; BEFORE_START lasts until the head is written and CLOSED
     * follows close or forceClose. IMAGE and SOURCE are pushed while an image link or media
     * sources are written, so validateNormalMode rejects text there.
     */
    protected static enum HtmlMode
        {BEFORE_START, BODY, APPLET, APPLET_AFTER_ALT, IMAGE, SOURCE, TABLE, ROW, CELL, CENTER, BOLD, HEADER, FONT_SIZE, STRONG, TEXT_COLOR, SELECT, FORM, FIELDSET, CLOSED}

    /**
     * All output passes through writeString into this writer, so it may stay buffered until close
     * or forceClose.
     */
    private BufferedWriter outWriter;
    private String encoding;
    private String language;

    /**
     * Nesting depth, raised by levelUp and lowered by levelDown; writeHtml prefixes two spaces per
     * level at the start of a line.
     */
    private int indent = 0;
    /**
     * True right after a newline. It makes writeHtml indent only the first fragment of a line and
     * lets writeEnsureNewline avoid blank lines.
     */
    private boolean startOfLine = true;
    private HtmlMode mode;
    /**
     * Stack of enclosing modes, created lazily by storeCurrentMode; its last entry is the mode
     * restored by levelDown.
     */
    private ArrayList<HtmlMode> nestedModes;
    /**
     * Number of the open h element, or 0 when none is open. startHeader uses it to refuse a second
     * header and endHeader to write the matching closing tag.
     */
    private int headerActiveLevel;

    /**
     * Every id accepted so far by validateAndAddId; registering one a second time throws.
     */
    private HashSet<String> usedId;

    /**
     * Passes null encoding and language, which the full constructor replaces with UTF-8 and en.
     */
    public HtmlWriter(String fpath)
        {
        this(fpath, null);
        }

    public HtmlWriter(String fpath, String encoding)
        {
        this(fpath, encoding, null);
        }
        
    /**
     * Constructor. Call close() at the end of the program.
     */
    public HtmlWriter(String fpath, String encoding, String language)
        {
        // Falling back to the default here gives writeTitleAndIcon a charset to declare in the
        // meta tag.
        this.encoding = encoding;
        if (this.encoding == null)
            this.encoding = DEFAULT_ENCODING;
            
        // setLanguage may still replace this before the head is written, including with null,
        // which drops the lang attribute.
        this.language = language;
        if (this.language == null)
            this.language = DEFAULT_LANGUAGE;

        // Missing parent folders are created first; getParentFile returns null for a bare name
        // such as "out.html", so nothing is created and the file goes in the current directory.
        File outputFolder = (new File(fpath)).getParentFile();
        if (outputFolder != null)
            FileUtil.mkdirs(outputFolder);

        // The file is opened with the same encoding that writeTitleAndIcon later declares in the
        // meta charset tag.
        this.outWriter = FileUtil.createBufferedWriter(fpath, false, this.encoding);

            {
            this.mode = HtmlMode.BEFORE_START;
            this.usedId = new HashSet<>();
            }
        }

    /**
     * Stream variant: the language is fixed to the default here, and setLanguage can change it
     * before the head is written.
     */
    public HtmlWriter(OutputStream outstream)
        {
        this.language = DEFAULT_LANGUAGE;
            {
            this.mode = HtmlMode.BEFORE_START;
            this.usedId = new HashSet<>();
            }

        // setEncoding calls validateBeforeStart, so mode must already be BEFORE_START; if this
        // call moved above the block, it would throw because mode would still be null.
        this.setEncoding(outstream, DEFAULT_ENCODING);
        }
        
    public void writeTitle(String ptitle)
        {
        writeTitleAndIcon(ptitle, null);
        }

    /**
     * Must be the first content call, since validateBeforeStart throws once the head exists. The
     * title is escaped the same way as writeText, while the icon path is only URL encoded, with no
     * backslash conversion as in adjustLink.
     */
    public void writeTitleAndIcon(String ptitle, String iconfile)
        {
        validateBeforeStart();

        writeHtmlLine("<!DOCTYPE html>");
        // Only reachable when setLanguage(null) was called before starting.
        if (this.language == null)
            {
            writeHtmlLine("<html>");
            } else
            {
            writeHtmlLine("<html lang=\"" + this.language + "\">");
            }
        writeHtmlLine("<head>");
        if (iconfile != null)
            writeHtmlLine("<link rel=\"icon\" href=\"" + NetUtil.encodeUrlMyVariant(iconfile) + "\">");
        writeHtmlLine("<title>" + XmlUtil.encodeXmlString(ptitle).replace("&apos;", "&#39;") + "</title>");
        if (this.encoding != null)
            writeHtmlLine("<meta charset=\"" + this.encoding + "\">");
        writeHtmlLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
        writeHtmlLine("</head>");
        writeHtmlLine("<body>");
        // From here on validateNormalMode accepts content, so every other writing method depends
        // on this call having happened.
        mode = HtmlMode.BODY;
        }

    public void writeIFrame(String psrc)
        {
        this.writeIFrame(psrc, null, null, null);
        }
    public void writeIFrame(String psrc, int pwidth, int pheight)
        {
        this.writeIFrame(psrc, pwidth, pheight, null);
        }
    public void writeIFrame(String psrc, int pwidth, int pheight, String style)
        {
        // Integer sizes become decimal strings, so 640 and 480 give width="640" and height="480";
        // no range check is made, unlike writeImage.
        this.writeIFrame(psrc, "" + pwidth, "" + pheight, style);
        }
    /**
     * Requires a content mode. The src, size and style values go into the attributes as given,
     * with no escaping or URL encoding, and the element ends its own line.
     */
    public void writeIFrame(String psrc, String pwidth, String pheight, String style)
        {
        this.validateNormalMode();
        
        if (psrc == null)
            throw new RuntimeException("source == null");
        else
            {
            this.writeHtml("<iframe src=\"" + psrc + "\"");
            if (pwidth != null)
                this.writeHtml(" width=\"" + pwidth + "\"");
            if (pheight != null)
                this.writeHtml(" height=\"" + pheight + "\"");
            if (style != null)
                this.writeHtml(" style=\"" + style + "\"");
            this.writeHtml("></iframe>");
            
            this.writeNewlineInternal();
            }
        }
        
    /**
     * The shorter overloads default to centering and no id; the full form opens the h element,
     * writes escaped text and closes it.
     */
    public void writeHeader(String ptext, int pheaderNumber)
        {
        this.writeHeader(ptext, pheaderNumber, true);
        }

    public void writeHeader(String ptext, int pheaderNumber, String id)
        {
        this.writeHeader(ptext, pheaderNumber, id, true);
        }

     public void writeHeader(String ptext, int pheaderNumber, boolean pcenter)
        {
        this.writeHeader(ptext, pheaderNumber, null, pcenter);
        }

    public void writeHeader(String ptext, int pheaderNumber, String id, boolean pcenter)
        {
        this.startHeader(pheaderNumber, id, pcenter);
        // Text is allowed here because validateNormalMode accepts HEADER as a content mode.
        this.writeText(ptext);
        this.endHeader();
        }

    /**
     * Writes an hr element on a line of its own in any content mode.
     */
    public void writeHorizontalHeader()
        {
        this.validateNormalMode();
        this.writeHtmlLine("<hr>");
        }
    
    /**
     * Holds an image map. Its name becomes both the img usemap value ("#" plus the name) and the
     * map name attribute. The optional id gets only a format check from validateId at
     * construction; its uniqueness is checked when the map is written.
     */
    public static class HtmlImageMap
        {
        private String id;
        private String name;
        private List<HtmlImageArea> areas = new ArrayList<>();
        
        public HtmlImageMap(String pname)
            {
            name = pname;
            }

        public HtmlImageMap(String id, String name)
            {
            this.id = id;
            this.name = name;
            validateId(this.id);
            }

        public void add(HtmlImageArea parea)
            {
            if (areas == null)
                areas = new ArrayList<>();
            // Areas are written in the order they were added.
            areas.add(parea);
            }
        }
    
    /**
     * Plain holder for one area element. writeImage runs only href through adjustLink and writes
     * the other fields into the tag as they are.
     */
    public static class HtmlImageArea
        {
        private String shape;
        private String coords;
        private String href;
        private String alt;
        private String title;
        private boolean openInNewWindow;
        
        public HtmlImageArea(String pshape, String pcoords, String phref, String palt, String ptitle, boolean popenInNewWindow)
            {
            shape = pshape;
            coords = pcoords;
            href = phref;
            alt = palt;
            title = ptitle;
            openInNewWindow = popenInNewWindow;
            }
        }
    
    /**
     * The centering overloads pass display/block and margin/auto to IdAndStyle, a CSS pairing that
     * centers a block-level image horizontally.
     */
    public void writeImageCenter(String source)
        {
        this.writeImageCenter(source, null);
        }

    /**
     * The int sizes are boxed to Integer, so a zero or negative value makes writeImage throw
     * instead of being left out.
     */
    public void writeImageCenter(String source, int pwidth, int pheight)
        {
        this.writeImage(source, new IdAndStyle(null, null, "display", "block", "margin", "auto"), pwidth, pheight, null, null);
        }
    
    public void writeImageCenter(String source, HtmlImageMap map)
        {
        this.writeImage(source, new IdAndStyle(null, null, "display", "block", "margin", "auto"), null, null, null, map);
        }
    
    public void writeImageCenter(String source, int pwidth, int pheight, HtmlImageMap map)
        {
        this.writeImage(source, new IdAndStyle(null, null, "display", "block", "margin", "auto"), pwidth, pheight, null, map);
        }

    /**
     * Delegates with no alt text and no map; the image keeps its natural size.
     */
    public void writeImage(String source)
        {
        this.writeImage(source, null, null);
        }
    
    public void writeImage(String source, String alt, HtmlImageMap map)
        {
        this.writeImage(source, null, null, null, alt, map);
        }
    
    public void writeImage(String source, int pwidth, int pheight, String alt, HtmlImageMap map)
        {
        this.writeImage(source, null, pwidth, pheight, alt, map);
        }
    
    /**
     * Leaves data: URIs untouched, because URL encoding would alter their payload. Other links get
     * backslashes turned into slashes, so "img\a.png" becomes "img/a.png" before
     * encodeUrlMyVariant. The link must not be null, since startsWith is called on it first.
     */
    private String adjustLink(String phref)
        {
        if (phref.startsWith("data:")) // Data
            return phref;
        
        String href = phref.replace('\\', '/');
        return NetUtil.encodeUrlMyVariant(href);
        }
    
    /**
     * Builds the attribute string in this order: style, width, height, alt, usemap, then src. A
     * null size leaves that attribute out, while zero or a negative value throws. Alt is escaped
     * and written only when non-empty. When a map is given, its map and area elements follow the
     * img, each on its own line.
     */
    protected void writeImage(String source, IdAndStyle style, Integer width, Integer height, String alt, HtmlImageMap map)
        {
        String s = "";
        if (style != null)
            s += style.toString();
        
        if (width != null)
            {
            if (width <= 0)
                throw new RuntimeException("width.intValue() <= 0    " + width);
            else
                s += " width=\"" + width + "\"";
            }

        if (height != null)
            {
            if (height <= 0)
                throw new RuntimeException("height.intValue() <= 0    " + height);
            else
                s += " height=\"" + height + "\"";
            }

        if (alt != null && alt.length() > 0)
            s += " alt=\"" + XmlUtil.encodeXmlString(alt) + "\"";
        
        if (map != null)
            s += " usemap=\"#" + map.name + "\"";
        
        source = this.adjustLink(source);
        
        this.writeHtml("<img" + s + " src=\"" + source + "\" />");
        this.writeNewlineInternal();
        
        if (map != null)
            {
            // The map id is registered here, so writing the same HtmlImageMap with an id a second
            // time throws; a map without an id can be reused.
            this.writeHtml("<map" + idToStringWithValidation(map.id) +  " name=\"" + map.name + "\">");
            this.writeNewlineInternal();
            
            // Each area gets target="_blank" only when openInNewWindow is set, and href is left
            // out when null.
            for (HtmlImageArea area : map.areas)
                {
                String href = area.href;
                
                if (href != null)
                    href = this.adjustLink(href);
                
                this.writeHtml("<area shape=\"" + area.shape + "\" coords=\"" + area.coords + "\"" + (area.openInNewWindow ? " target=\"_blank\"" : "") + 
                        (href != null ? " href=\"" + href + "\"" : "") + " alt=\"" + area.alt + "\" title=\"" + area.title + "\" />");
                this.writeNewlineInternal();
                }
            
            this.writeHtml("</map>");
            this.writeNewlineInternal();
            }
        }
    
    /**
     * A validated pair of source URL and MIME type; toString renders the same source tag that
     * writeMedia writes.
     */
    public static class HtmlMediaSource
        {
        private String src;
        private String type;
        
        public HtmlMediaSource(String src, String type)
            {
            this.src = src;
            this.type = type;
        
            // The checks run in order, so a missing src is reported before a missing type.
            if (this.src == null || this.src.length() == 0)
                throw new RuntimeException("src == null || src.length() == 0");
            else if (this.type == null || this.type.length() == 0)
                throw new RuntimeException("type == null || type.length() == 0");
            }

        @Override
        public String toString()
            {
            return "<source src=\"" + this.src + "\" type=\"" + this.type + "\" />";
            }
        }
    
    /**
     * writeMedia would also reject this case, since src is passed as null; checking here gives a
     * message naming the missing sources.
     */
    public void writeVideo(int width, int height, boolean autoplay, boolean controls, boolean muted, boolean loop, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        if (htmlMediaSources.length == 0)
            throw new RuntimeException("HtmlMediaSource(s) must be specified (htmlMediaSources.length == 0)");

        this.writeVideo(width, height, autoplay, controls, muted, loop, null, null, preload, htmlMediaSources);
        }
    
    /**
     * This form allows zero sources as long as src is non-null; writeMedia enforces that pairing.
     */
    public void writeVideo(int width, int height, boolean autoplay, boolean controls, boolean muted, boolean loop, String src, String fallbackText, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        this.writeMedia("video", null, width, height, autoplay, controls, muted, loop, src, fallbackText, preload, htmlMediaSources);
        }
    
    public void writeVideo(IdAndStyle style, int width, int height, boolean autoplay, boolean controls, boolean muted, boolean loop, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        if (htmlMediaSources.length == 0)
            throw new RuntimeException("HtmlMediaSource(s) must be specified (htmlMediaSources.length == 0)");
        
        this.writeVideo(style, width, height, autoplay, controls, muted, loop, null, null, preload, htmlMediaSources);
        }
    
    public void writeVideo(IdAndStyle style, int width, int height, boolean autoplay, boolean controls, boolean muted, boolean loop, String src, String fallbackText, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        this.writeMedia("video", style, width, height, autoplay, controls, muted, loop, src, fallbackText, preload, htmlMediaSources);
        }
    
    public void writeAudio(boolean autoplay, boolean controls, boolean muted, boolean loop, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        if (htmlMediaSources.length == 0)
            throw new RuntimeException("HtmlMediaSource(s) must be specified (htmlMediaSources.length == 0)");
        
        this.writeAudio(autoplay, controls, muted, loop, null, null, preload, htmlMediaSources);
        }
    
    /**
     * Audio passes -1 for width and height, and writeMedia's positive-only checks then leave both
     * attributes out.
     */
    public void writeAudio(boolean autoplay, boolean controls, boolean muted, boolean loop, String src, String fallbackText, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        this.writeMedia("audio", null, -1, -1, autoplay, controls, muted, loop, src, fallbackText, preload, htmlMediaSources);
        }
    
    public void writeAudio(IdAndStyle style, boolean autoplay, boolean controls, boolean muted, boolean loop, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        if (htmlMediaSources.length == 0)
            throw new RuntimeException("HtmlMediaSource(s) must be specified (htmlMediaSources.length == 0)");
        
        this.writeAudio(style, autoplay, controls, muted, loop, null, null, preload, htmlMediaSources);
        }
    
    public void writeAudio(IdAndStyle style, boolean autoplay, boolean controls, boolean muted, boolean loop, String src, String fallbackText, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        this.writeMedia("audio", style, -1, -1, autoplay, controls, muted, loop, src, fallbackText, preload, htmlMediaSources);
        }
    
    /**
     * Writes the opening media tag with its attributes on one line, then the source lines one
     * indent deeper, then optional fallback text and the closing tag. This method makes no mode
     * check of its own; the fallback text does, through writeText.
     */
    private void writeMedia(String tag, IdAndStyle style, int width, int height, boolean autoplay, boolean controls, boolean muted, boolean loop, String src, String fallbackText, String preload, HtmlMediaSource ... htmlMediaSources)
        {
        if (htmlMediaSources.length == 0 && src == null)
            throw new RuntimeException("htmlMediaSources.length == 0 && src == null");
        
        this.writeHtml("<" + tag);
        // Registers the style's id, so reusing an id across media elements throws.
        this.writeIdAndStyle(style);

        if (width > 0)
            this.writeHtml(" width=\"" + width + "\"");
        
        if (height > 0)
            this.writeHtml(" height=\"" + height + "\"");
        
        if (autoplay)
            this.writeHtml(" autoplay");
        
        if (controls)
            this.writeHtml(" controls");
        
        if (muted)
            this.writeHtml(" muted");
        
        if (loop)
            this.writeHtml(" loop");
        
        // preload is limited to auto, metadata or none, and null leaves the attribute out.
        if (preload != null)
            {
            if (!(preload.equals("auto") || preload.equals("metadata") || preload.equals("none")))
                throw new RuntimeException("Invalid preload: \"" + preload + "\". Must be one of \"auto\", \"metadata\" or \"none\".");
            else
                this.writeHtml(" preload=\"" + preload + "\"");
            }
        
        if (src != null)
            this.writeHtml(" src=\"" + src + "\"");
        
        this.writeHtml(">");
        this.writeNewlineInternal();
        
        // Pushing SOURCE indents the source lines and, because of the uniqueness check, throws if
        // SOURCE is already somewhere in the hierarchy.
        this.levelUp(HtmlMode.SOURCE);
            {
            for (HtmlMediaSource htmlMediaSource : htmlMediaSources)
                {
                // A null entry throws partway through the element, and the tags already written
                // stay in the writer.
                if (htmlMediaSource == null)
                    throw new RuntimeException("htmlMediaSource == null " + Arrays.toString(htmlMediaSources));
                else
                    {
                    this.writeHtml("<source src=\"" + htmlMediaSource.src + "\" type=\"" + htmlMediaSource.type + "\" />");
                    this.writeNewlineInternal();
                    }
                }
            
            this.levelDown(HtmlMode.SOURCE);
            }
        
        // The fallback text is escaped by writeText, which checks the caller's mode, restored by
        // the levelDown above.
        if (fallbackText != null)
            {
            this.writeText(fallbackText);
            this.writeNewlineInternal();
            }
        
        this.writeHtml("</" + tag + ">");
        this.writeNewlineInternal();
            
        }
    
    public void startTable()
        {
        this.startTable(false, false);
        }

    public void startTable(boolean ponlyBorder, boolean pwidthMax)
        {
        this.startTable(ponlyBorder, pwidthMax, null);
        }

    /**
     * Refused inside a header. ponlyBorder adds border 1, cellpadding 3 and cellspacing 0, and
     * pwidthMax adds width 100%, giving four possible opening tags. bgcolor is written as given.
     */
    public void startTable(boolean ponlyBorder, boolean pwidthMax, String bgcolor)
        {
        this.validateNormalMode();
        this.validateModeNotInHierarki(HtmlMode.HEADER);

        String colorStr = "";
        if (bgcolor != null)
            colorStr = " bgcolor=\"" + bgcolor + "\"";

        if (ponlyBorder)
            {
            if (pwidthMax)
                {
                this.writeHtmlLine("<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" width=\"100%\"" + colorStr + ">");
                } else
                {
                this.writeHtmlLine("<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\"" + colorStr + ">");
                }
            } else
            {
            if (pwidthMax)
                {
                this.writeHtmlLine("<table width=\"100%\"" + colorStr + ">");
                } else
                {
                this.writeHtmlLine("<table" + colorStr + ">");
                }
            }

        this.levelUp(HtmlMode.TABLE, false); // Check for unique off, since table can be nested (using <td> <table> <td> <table> <td>...).
        }

    /**
     * Closes an open cell first and then the row, since the cell is innermost. levelDown(TABLE)
     * then throws if anything else, such as bold text inside the cell, is still open.
     */
    public void endTable()
        {
        if (mode == HtmlMode.CELL)
            this.endCell();
        if (mode == HtmlMode.ROW)
            this.endRow();

        this.levelDown(HtmlMode.TABLE);
        this.writeHtmlLine("</table>");
        }

    /**
     * Rows may only start directly inside a table. ROW is pushed without the uniqueness check so
     * that tables nested in cells can have rows of their own.
     */
    public void startRow()
        {
        if (mode != HtmlMode.TABLE)
            throw new RuntimeException("mode != HtmlMode.TABLE " + mode);

        this.writeHtmlLine("<tr>");
        this.levelUp(HtmlMode.ROW, false);
        }

    /**
     * Note! Will not close an open cell
     */
    public void endRow()
        {
        // Throws while a cell is still open, since mode is then CELL; endTable and nextRow close
        // the cell before calling this.
        this.levelDown(HtmlMode.ROW);
        this.writeHtmlLine("</tr>");
        }

    /**
     * Note! Will close open cell
     */
    public void nextRow()
        {
        this.nextRow(null, 0, false);
        }

    public void nextRow(String width, int colspan, boolean nowrap)
        {
        this.nextRow(width, colspan, nowrap, null);
        }

    /**
     * From CELL it runs endCell, then endRow, then startRow and startCell, leaving a fresh cell
     * open. From TABLE, before any row, it only starts the row and cell.
     */
    public void nextRow(String width, int colspan, boolean nowrap, String align)
        {
        if (mode == HtmlMode.CELL)
            this.endCell();

        if (mode == HtmlMode.ROW)
            this.endRow();

        this.startRow();
        this.startCell(width, colspan, nowrap, align);
        }

    public void writeCell(String ptext)
        {
        this.writeCell(ptext, null, 0, false);
        }

    public void writeCell(String ptext, String width, int colspan, boolean nowrap)
        {
        this.writeCell(ptext, width, colspan, nowrap, null);
        }

    public void writeCell(String ptext, String width, int colspan, boolean nowrap, String align)
        {
        this.writeCell(ptext, null, width, colspan, nowrap, align);
        }

    /**
     * Without text and without a style this becomes writeEmptyCell. If a cell is already open, the
     * text goes into it and the cell is then closed. Multi-line text is split into br-separated
     * lines.
     */
    public void writeCell(String ptext, IdAndStyle style, String width, int colspan, boolean nowrap, String align)
        {
        if ((ptext == null || ptext == "") && style == null)
            {
            this.writeEmptyCell(width, colspan, nowrap, align);
            return;
            }
            
        if (mode != HtmlMode.CELL)
            {
            this.startCell(style, width, colspan, nowrap, align);
            } else
            {
            // The td tag of an open cell is already written, so only defaults are accepted: width
            // null, colspan 0 or 1, align null.
            if (width != null || ((colspan != 1) && (colspan != 0)) || align != null)
                throw new RuntimeException("mode == HtmlMode.CELL and width/colspan/align set (width != null || (colspan != 1 && colspan != 0) || align != null)" + width + " " + colspan + "   " + align);
            }
        
        // A styled cell without text still gets a non-breaking space as its content.
        if (ptext == null || ptext == "")
            this.writeHtmlLine("&nbsp;");
        else
            this.writeTextWithNewlines(ptext);

        this.endCell();
        }

    /**
     * Add empty cell in table (&lt;td&gt;...&lt;/td&gt;)
     */
    public void writeEmptyCell()
        {
        this.writeEmptyCell(null, 0, false);
        }

    /**
     * Add empty cell in table (&lt;td&gt;...&lt;/td&gt;)
     */
    public void writeEmptyCell(String width, int colspan, boolean nowrap)
        {
        this.writeEmptyCell(width, colspan, nowrap, null);
        }

    /**
     * Add empty cell in table (&lt;td&gt;...&lt;/td&gt;)
     */
    public void writeEmptyCell(String width, int colspan, boolean nowrap, String align)
        {
        // Follows the same rule as writeCell: it reuses an open cell only when no width, span or
        // alignment is requested.
        if (mode != HtmlMode.CELL)
            {
            this.startCell(width, colspan, nowrap, align);
            } else
            {
            if (width != null || ((colspan != 1) && (colspan != 0)) || align != null)
                throw new RuntimeException("mode == HtmlMode.CELL and width/colspan/align set (width != null || (colspan != 1 && colspan != 0) || align != null)" + width + " " + colspan + "   " + align);
            }

        this.writeHtmlLine("&nbsp;");
        this.endCell();
        }

    /**
     * Note! Will NOT close open cell
     */
    public void startCell()
        {
        this.startCell(null, 0, false);
        }

    /**
     * Starts a cell in table. Cell must be closed with endCell() or nextCell() or nextRow().
     *
     * Note! Will NOT close open cell
     */
    public void startCell(String width, int colspan, boolean nowrap)
        {
        this.startCell(width, colspan, nowrap, null);
        }

    /**
     * Starts a cell in table. Cell must be closed with endCell() or nextCell() or nextRow().
     *
     * Note! Will NOT close open cell
     *
     * @param width In percentage (10%) or pixels (10px)
     * @param align Values: left, right, center
     */
    public void startCell(String width, int colspan, boolean nowrap, String align)
        {
        this.startCell(null, width, colspan, nowrap, align);
        }

    /**
     * Starts a cell in table. Cell must be closed with endCell() or nextCell() or nextRow().
     *
     * Note! Will NOT close open cell
     *
     * @param width In percentage (10%) or pixels (10px)
     * @param align Values: left, right, center
     */
    public void startCell(IdAndStyle style, String width, int colspan, boolean nowrap, String align)
        {
        // Starting a cell straight from TABLE opens the row implicitly, so the first cell needs no
        // startRow.
        if (mode == HtmlMode.TABLE)
            this.startRow();

        // Any other mode throws, including CELL while the previous cell is still open.
        if (mode != HtmlMode.ROW)
            throw new RuntimeException("mode != HtmlMode.ROW " + mode);

        this.writeEnsureNewline(); // Just to break some lines, this could be left out without affecting the funcionality 

        String str = "<td";
        // Removes a trailing "%" or "px", and what remains must parse as an int. Percentages must
        // lie from 1 to 100 and other widths must be positive: "50%" passes, "120%" and "0px"
        // throw, and "10em" throws because "10em" is not an int. The original string is what gets
        // written.
        if (width != null)
            {
            String number = width;
            if (width.endsWith("%"))
                number = width.substring(0, width.length() - 1);

            if (width.endsWith("px"))
                number = width.substring(0, width.length() - 2);

            if (!StringUtil.isStringAnInt(number))
                throw new RuntimeException("Width is not a number \"" + width + "\" (" + number + ")");
            else
                {
                int widthInt = StringUtil.stringToInt(number);
                if (width.endsWith("%"))
                    {
                    if (widthInt <= 0 || widthInt > 100)
                        throw new RuntimeException("widthNumber <= 0 || widthNumber > 100 \"" + width + "\"");

                    } else
                    {
                    if (widthInt <= 0)
                        throw new RuntimeException("widthNumber <= 0 \"" + width + "\"");
                    }
                }

            str += " width=\"" + width + "\"";
            }

        if (align != null)
            {
            if (!(align.equals("right") || align.equals("center") || align.equals("left")))
                throw new RuntimeException("Invalid align \"" + align + "\"");

            str += " align=\"" + align + "\"";
            }

        // The span is written only above 1 and without quotes, so 0 and 1 both mean no span.
        if (colspan > 1)
            str += " colspan=" + colspan;

        if (style != null)
            str += style.toString();

        if (nowrap)
            str += " nowrap";

        this.writeHtmlLine(str + ">");
        // CELL is pushed without the uniqueness check so that cells inside nested tables are
        // allowed.
        this.levelUp(HtmlMode.CELL, false);
        }

    /**
     * levelDown(CELL) throws if something opened inside the cell is still open; the closing td
     * then goes on its own line.
     */
    public void endCell()
        {
        this.levelDown(HtmlMode.CELL);
        this.writeEnsureNewline(); // Just to break some lines, this could be left out without affecting the funcionality 
        this.writeHtmlLine("</td>");
        }

    /**
     * Note! Will close open cell
     */
    public void nextCell()
        {
        this.nextCell(null, 0, false);
        }

    public void nextCell(String width, int colspan, boolean nowrap)
        {
        this.nextCell(width, colspan, nowrap, null);
        }

    /**
     * Closes an open cell and starts the next one, or starts the first cell when in ROW or TABLE.
     */
    public void nextCell(String width, int colspan, boolean nowrap, String align)
        {
        if (mode == HtmlMode.CELL)
            this.endCell();

        this.startCell(width, colspan, nowrap, align);
        }

    /**
     * Written inline with no newline. The uniqueness check is off, but levelUp still refuses
     * CENTER directly inside CENTER; center, bold, center is allowed.
     */
    public void startCenter()
        {
        this.validateNormalMode();

        this.writeHtml("<center>");
        this.levelUp(HtmlMode.CENTER, false);
        }

    public void endCenter()
        {
        this.levelDown(HtmlMode.CENTER);
        this.writeHtml("</center>");
        }

    /**
     * Bold uses the uniqueness check, so bold anywhere inside bold throws.
     */
    public void startBold()
        {
        this.validateNormalMode();

        this.writeHtml("<b>");
        this.levelUp(HtmlMode.BOLD);
        }

    public void endBold()
        {
        this.levelDown(HtmlMode.BOLD);
        this.writeHtml("</b>");
        }

    /**
     * Only positive header numbers are accepted, and only one header may be open. The id is
     * registered for uniqueness, and pcenter adds align="center".
     */
    public void startHeader(int pheader, String id, boolean pcenter)
        {
        this.validateNormalMode();
        this.validateModeNotInHierarki(HtmlMode.CENTER); // Some browsers does not support <h..> inside <center>
        
        if (pheader <= 0)
            throw new RuntimeException("header <= 0");
        else if (headerActiveLevel > 0)
            throw new RuntimeException("headerActiveLevel > 0");

        this.writeHtml("<h" + pheader + idToStringWithValidation(id) + (pcenter ? " align=\"center\"" : "") + ">");

        // Stored so that endHeader writes the matching tag, for example </h2> after startHeader(2,
        // ...).
        headerActiveLevel = pheader;
        this.levelUp(HtmlMode.HEADER);
        }

    /**
     * levelDown(HEADER) throws if a span or bold opened inside the header is still open; resetting
     * the level to 0 lets the next header start.
     */
    public void endHeader()
        {
        if (headerActiveLevel == 0)
            throw new RuntimeException("headerActiveLevel == 0");
        else
            {
            this.levelDown(HtmlMode.HEADER);
            this.writeHtml("</h" + headerActiveLevel + ">");
            this.writeNewlineInternal();
            headerActiveLevel = 0;
            }
        }


    /**
     * Size is in pixels and must be positive; the span nests like the other inline modes and
     * cannot appear inside itself.
     */
    public void startFontSize(int psize)
        {
        this.validateNormalMode();

        if (psize <= 0)
            throw new RuntimeException("size <= 0 " + psize);

        this.writeHtml("<span style=\"font-size: " + psize + "px\">");

        this.levelUp(HtmlMode.FONT_SIZE);
        }

    public void endFontSize()
        {
        this.levelDown(HtmlMode.FONT_SIZE);
        this.writeHtml("</span>");
        }

    /**
     * Only red, green and blue are written, two hex digits each, and alpha is ignored: red 255,
     * green 128 and blue 0 give the digits FF, 80 and 00 in that order.
     */
    public void startTextColor(Color pc)
        {
        this.validateNormalMode();

        if (pc == null)
            throw new RuntimeException("color == null");

        String colorStr = "#" + StringUtil.toHex(pc.getRed(), 2);
        colorStr += StringUtil.toHex(pc.getGreen(), 2);
        colorStr += StringUtil.toHex(pc.getBlue(), 2);

        this.writeHtml("<span style=\"color: " + colorStr + "\">");

        this.levelUp(HtmlMode.TEXT_COLOR);
        }

    public void endTextColor()
        {
        this.levelDown(HtmlMode.TEXT_COLOR);
        this.writeHtml("</span>");
        }

    /**
     * Strong uses the uniqueness check, so strong inside strong throws.
     */
    public void startStrong()
        {
        this.validateNormalMode();

        this.writeHtml("<strong>");
        this.levelUp(HtmlMode.STRONG);
        }

    public void endStrong()
        {
        this.levelDown(HtmlMode.STRONG);
        this.writeHtml("</strong>");
        }


    /**
     * The legend is written after the push, so it sits one indent deeper, and it is not escaped.
     */
    public void startFieldset(String legend)
        {
        this.validateNormalMode();
        this.validateModeNotInHierarki(HtmlMode.HEADER);

        this.writeHtml("<fieldset>");
        this.writeNewlineInternal();
        this.levelUp(HtmlMode.FIELDSET);

        if (legend != null)
            this.writeHtmlLine("<legend>" + legend + "</legend>");
        }

    /**
     * No newline follows </fieldset>, so the next output continues on the same line.
     */
    public void endFieldset()
        {
        this.levelDown(HtmlMode.FIELDSET);
        this.writeHtml("</fieldset>");
        }

    protected void startForm(String id, String paction)
        {
        this.startForm(id, paction, null);
        }

    protected void startForm(String id, String paction, String pmethod)
        {
        this.startForm(id, paction, pmethod, null);
        }

    /**
     * Refused inside a header, and FORM is pushed with the uniqueness check, so a form inside a
     * form throws. The id is registered, the action is written as given, method is left out when
     * null and enctype when null or empty.
     */
    protected void startForm(String id, String paction, String pmethod, String pencType)
        {
        this.validateNormalMode();
        this.validateModeNotInHierarki(HtmlMode.HEADER);

        this.writeHtml("<form" + idToStringWithValidation(id) +  " action=\"" + paction + "\"" + (pmethod == null ? "" : " method=\"" + pmethod + "\"") + 
                (pencType == null || pencType.length() == 0 ? "" : " enctype=\"" + pencType + "\"") + ">");
        this.writeNewlineInternal();
        this.levelUp(HtmlMode.FORM);
        }

    /**
     * Throws unless the form is the innermost open element.
     */
    protected void endForm()
        {
        this.levelDown(HtmlMode.FORM);
        this.writeHtml("</form>");
        this.writeNewlineInternal();
        }

    /**
     * Write live link - clicking will change current page content
     * @param href 
     */
    public void writeLink(String href, String text)
        {
        this.writeLink(href, text, null, null);
        }

    /**
     * Write link which will open a new window
     * @param href 
     */
    public void writeLinkNewWindow(String href, String text, String title)
        {
        this.writeLink(href, text, "_blank", title);
        }

    /**
     * Write live link - clicking will change current page content
     * @param href 
     */
    public void writeLink(String href, String text, String target, String title)
        {
        this.validateNormalMode();

        String targetStr;
        if (target == null || target.equals(""))
            targetStr = "";
        else
            targetStr = " target=\"" + target + "\"";

        String titleStr;
        if (title == null || title.equals(""))
            titleStr = "";
        else
            titleStr = " title=\"" + XmlUtil.encodeXmlString(title) + "\"";

        href = this.adjustLink(href);
        
        this.writeHtml("<a href=\"" + href + "\"" + targetStr + titleStr + ">");
        
        // Without text, the link shows the already adjusted and encoded href.
        if (text == null)
            text = href;
        
        String[] parts = text.split(" ");
        
        for (int i = 0; i < parts.length; i++)
            {
            if (i > 0)
                this.writeNbsp();

            this.writeText(parts[i]);
            }
        
        this.writeHtml("</a>");
        }
    
    public void writeImageLink(String href, String imageHref)
        {
        this.writeImageLink(href, imageHref, null, null);
        }
    
    public void writeImageLinkNewWindow(String href, String imageHref, String title)
        {
        this.writeImageLink(href, imageHref, "_blank", title);
        }
    
    public void writeImageLink(String href, String imageHref, String target, String title)
        {
        this.writeImageLink(href, imageHref, target, title, null, null);
        }
    
    /**
     * IMAGE is pushed around the image so content calls are refused between the a tags. The title
     * also serves as the image's alt text, and the image starts on its own, indented line.
     */
    public void writeImageLink(String href, String imageHref, String target, String title, Integer width, Integer height)
        {
        this.validateNormalMode();

        String targetStr;
        if (target == null || target.equals(""))
            targetStr = "";
        else
            targetStr = " target=\"" + target + "\"";

        String titleStr;
        if (title == null || title.equals(""))
            titleStr = "";
        else
            titleStr = " title=\"" + XmlUtil.encodeXmlString(title) + "\"";

        href = this.adjustLink(href);
        
        this.writeHtml("<a href=\"" + href + "\"" + targetStr + titleStr + ">");
        this.levelUp(HtmlMode.IMAGE);
        
        this.writeNewlineInternal();
        this.writeImage(imageHref, null, width, height, title, null);
        
        this.levelDown(HtmlMode.IMAGE);
        this.writeHtml("</a>");
        }

    /**
     * Refused inside a header, which is why multi-line text cannot be written within one.
     */
    public void writeBreakLine()
        {
        this.validateNormalMode();
        this.validateModeNotInHierarki(HtmlMode.HEADER);

        this.writeHtml("<br>");
        this.writeNewlineInternal();
        }

    /**
     * Makes no mode check, so callers such as writeLink rely on their own validation.
     */
    public void writeNbsp()
        {
        this.writeHtml("&nbsp;");
        }


    public void startAppletTag(String fclass, int fwidth, int fheight)
        {
        this.startAppletTag(fclass, fwidth, fheight, null);
        }

    /**
     * APPLET is not a content mode, so between this and endAppletTag only writeAppletParam and
     * writeAppletAlt are accepted.
     */
    public void startAppletTag(String fclass, int fwidth, int fheight, String codebase)
        {
        this.validateNormalMode();
        this.validateModeNotInHierarki(HtmlMode.HEADER);

        String codebaseStr;
        if (codebase == null || codebase.equals(""))
            codebaseStr = "";
        else
            codebaseStr = " codebase=\"" + codebase + "\"";

        this.writeHtmlLine("<APPLET" + codebaseStr + " CODE=\"" + fclass + "\" WIDTH=" + fwidth + " HEIGHT=" + fheight + ">");
        this.levelUp(HtmlMode.APPLET);
        }

    public void writeAppletParam(String pname, String pvalue)
        {
        if (mode != HtmlMode.APPLET)
            throw new RuntimeException("mode != HtmlMode.APPLET " + mode);

        this.writeHtmlLine("<param name=\"" + pname + "\" value=\"" + pvalue + "\">");
        }

    public void writeAppletAlt()
        {
        // The default messages contain ready-made entities, because writeAppletAlt writes its
        // arguments without escaping.
        this.writeAppletAlt("Your browser understands the &lt;APPLET&gt; tag but isn't running the applet, for some reason.", "Your browser is ignoring the &lt;APPLET&gt; tag!");
        }

    public void writeAppletAlt(String altText, String fallbackText)
        {
        if (mode != HtmlMode.APPLET)
            throw new RuntimeException("mode != HtmlMode.APPLET " + mode);

        this.writeHtml("ALT=\"");
        this.writeHtml(altText);
        this.writeHtml("\"");

        this.writeNewlineInternal();

        this.writeHtmlLine(fallbackText);

        // The mode is overwritten, not pushed, so writeAppletParam throws from here on while the
        // stack still holds the mode from before the applet for endAppletTag to restore.
        mode = HtmlMode.APPLET_AFTER_ALT;
        }

    public void endAppletTag()
        {
        if (mode != HtmlMode.APPLET && mode != HtmlMode.APPLET_AFTER_ALT)
            throw new RuntimeException("mode != HtmlMode.APPLET && mode != HtmlMode.APPLET_AFTER_ALT " + mode);

        // Called without an expected mode because either applet mode is valid here, which the
        // check above has already confirmed.
        this.levelDown();

        this.writeHtmlLine("</APPLET>");
        }

    /**
     * Ends the current line only when something has been written on it, so no blank lines appear.
     */
    private void writeEnsureNewline()
        {
        if (!startOfLine)
            this.writeNewlineInternal();
        }

    public void writeTextWithNewlines(String text)
        {
        this.writeTextWithNewlines(text, 0);
        }

    /**
     * Each newline becomes <br> followed by nbspCount non-breaking spaces. For example, "a\nb"
     * with 2 gives "a<br>", a line break, then "&nbsp;&nbsp;b". String.split drops trailing empty
     * parts, so "a\n" writes no <br>. Because writeBreakLine is used, multi-line text fails inside
     * a header.
     */
    public void writeTextWithNewlines(String text, int nbspCount)
        {
        String[] parts = text.split("\n");
        for (int i = 0; i < parts.length; i++)
            {
            if (i > 0)
                {
                this.writeBreakLine();
                for (int n = 0; n < nbspCount; n++)
                    this.writeNbsp();
                }

            this.writeText(parts[i]);
            }
        }

    /**
     * Escaped text followed by a newline; the next writeHtml call indents again.
     */
    public void writeTextLine(String text)
        {
        this.writeText(text);
        this.writeNewlineInternal();
        }

    /**
     * Escapes via XmlUtil, then swaps &apos; for &#39;, since &apos; is not defined in HTML 4
     * while &#39; works everywhere.
     */
    public void writeText(String text)
        {
        // Text is refused before the head is written, directly inside TABLE or ROW, and inside
        // applet, image or source modes.
        this.validateNormalMode();

        text = XmlUtil.encodeXmlString(text);
        text = text.replace("&apos;", "&#39;");
        
        this.writeHtml(text);
        }

    /**
     * Writes raw markup and ends the line; like writeHtml, it makes no mode check and no escaping.
     */
    public void writeHtmlLine(String text)
        {
        this.writeHtml(text);
        this.writeNewlineInternal();
        }

    /**
     * Indents only the first fragment written on a line; at indent 3 that is six spaces. Text is
     * written as given.
     */
    public void writeHtml(String text)
        {
        if (startOfLine && indent > 0)
            this.writeString(StringUtil.stringWithNumberOfChar(indent * 2, ' '));

        startOfLine = false;

        this.writeString(text);
        }

    /**
     * Always writes "\n" whatever the platform, and marks the next fragment for indentation.
     */
    protected void writeNewlineInternal()
        {
        this.writeString("\n");
        startOfLine = true;
        }

    /**
     * IOExceptions and any other failure from the writer are rethrown as unchecked
     * RuntimeExceptions.
     */
    protected void writeString(String s)
        {
        try
            {
            this.outWriter.write(s);
            } catch (Exception ex)
            {
            throw new RuntimeException(ex);
            }
        }

    /**
     * Closes the writer with no mode check and no closing tags, leaving the document as far as it
     * was written.
     */
    protected void forceClose()
        {
        try
            {
            this.outWriter.close();
            mode = HtmlMode.CLOSED;
            } catch (IOException ex)
            {
            throw new RuntimeException(ex);
            }
        }

    /**
     * True only until the head has been written.
     */
    public boolean isEmpty()
        {
        return mode == HtmlMode.BEFORE_START;
        }

    public boolean isOpenAndNotNestedTags()
        {
        return mode == HtmlMode.BODY;
        }

    public boolean isClosed()
        {
        return mode == HtmlMode.CLOSED;
        }

    /**
     * A writer that never started is closed with no tags written. Otherwise only BODY is accepted,
     * so an open table or span throws and the writer stays open. A second close throws, because
     * CLOSED is neither BEFORE_START nor BODY.
     */
    public void close()
        {
        try
            {
            if (this.isEmpty())
                {
                if (this.isClosed())
                    throw new RuntimeException("isClosed()");

                // Create an empty HTML file
                } else
                {
                if (!this.isOpenAndNotNestedTags())
                    throw new RuntimeException("!isOpenAndNotNestedTags() " + mode);
                else
                    {
                    this.writeNewlineInternal(); // Just to make sure the last tag get's closed...
                    if (mode == HtmlMode.BODY)
                        this.writeHtmlLine("</body>");

                    this.writeHtmlLine("</html>");
                    }
                }

            this.outWriter.close();
            mode = HtmlMode.CLOSED;
            } catch (Exception ex)
            {
            throw new RuntimeException(ex);
            }
        }


    public String getLanguage()
        {
        return this.language;
        }

    /**
     * Allowed only before the head is written. null is accepted and leaves the html tag without a
     * lang attribute.
     */
    public void setLanguage(String planguage)
        {
        this.validateBeforeStart();

        // ISO 639-1 code for Danish is da, not dk
        if ("dk".equals(planguage))
            throw new RuntimeException("planguage == \"dk\". Should be \"da\"");
        else
            this.language = planguage;
        }

    /**
     * @return Returns the encoding.
     */
    public String getEncoding()
        {
        return encoding;
        }

    /**
     * Replaces the output writer with one over the given stream, so it is allowed only before the
     * start. An unknown encoding name is rethrown wrapped in a RuntimeException.
     */
    protected void setEncoding(OutputStream outstream, String encoding)
        {
        this.validateBeforeStart();

        this.encoding = encoding;

        try
            {
            this.outWriter = new BufferedWriter(new OutputStreamWriter(outstream, this.encoding));
            } catch (UnsupportedEncodingException ex)
            {
            throw new RuntimeException(ex);
            }
        }

    /**
     * The default form forbids the new mode anywhere in the hierarchy.
     */
    protected void levelUp(HtmlMode pmode)
        {
        this.levelUp(pmode, true);
        }

    /**
     * The current mode is pushed before the checks, so inHierarki sees it among the stored modes.
     * When a check throws, the pushed entry stays on the stack and mode is unchanged.
     */
    private void levelUp(HtmlMode pmode, boolean checkNestedModeForUniqueness)
        {
        // Store current mode
            {
            this.storeCurrentMode();

            if (checkNestedModeForUniqueness)
                // Ensure no same nested mode > 1 (like table in table)
                this.checkNestedModeForUniqueness(pmode);

            // Refuses direct self-nesting even with the uniqueness check off; CELL directly inside
            // CELL throws, while a cell of a nested table does not.
            if (mode == pmode)
                throw new RuntimeException("Mode nested in same mode (mode == pmode) " + mode + " " + pmode);
            }

        mode = pmode;

        indent++;
        }

    protected void levelDown()
        {
        this.levelDown(null);
        }

    /**
     * With a mode given, it first confirms that this mode is innermost, then pops the previous
     * mode and removes one indent level.
     */
    protected void levelDown(HtmlMode pmode)
        {
        if (pmode != null && mode != pmode)
            throw new RuntimeException("mode != HtmlMode." + pmode + ", mode: HtmlMode." + mode);
        else
            {
            this.restoreMode();

            indent--;
            }
        }

    /**
     * The modes that accept inline content. BEFORE_START, TABLE, ROW, both applet modes, IMAGE,
     * SOURCE, SELECT and CLOSED are excluded.
     */
    protected void validateNormalMode()
        {
        if (mode != HtmlMode.BODY
                && mode != HtmlMode.CELL
                && mode != HtmlMode.CENTER
                && mode != HtmlMode.BOLD
                && mode != HtmlMode.HEADER
                && mode != HtmlMode.FONT_SIZE
                && mode != HtmlMode.STRONG
                && mode != HtmlMode.FIELDSET
                && mode != HtmlMode.FORM
                && mode != HtmlMode.TEXT_COLOR)
            throw new RuntimeException("mode != HtmlMode.BODY && mode != HtmlMode.NO_FRAME && mode != HtmlMode.CELL && mode != HtmlMode.CENTER && mode != HtmlMode.BOLD && mode != HtmlMode.HEADER && mode != HtmlMode.FONT && mode != HtmlMode.STRONG && mode != HtmlMode.FIELDSET && mode != HtmlMode.FORM && mode != HtmlMode.COLOR " + mode);
        }

    protected void validateBeforeStart()
        {
        if (mode != HtmlMode.BEFORE_START)
            throw new RuntimeException("mode != HtmlMode.BEFORE_START " + mode);
        }

    /**
     * Will prevent nested html elements like 
     *             <h1>
     *                 <table>
     *                     <tr>
     *                         <td>
     *
     * Note: does not check for <td> <table> <td> since a <table> can have <td> defined before <table> tag + mode applet
     */
    protected void validateModeNotInHierarki(HtmlMode searchMode)
        {
        // Inside a form the message is just "Already in form"; otherwise it shows the whole mode
        // stack.
        if (this.inHierarki(searchMode))
            if (searchMode == HtmlMode.FORM)
                throw new RuntimeException("Already in form");
            else
                throw new RuntimeException("Mode HtmlMode." + searchMode + " is in hierarki (mode: " + mode + ", nestedModes: " + nestedModes + ")");
        }

    /**
     * Passes only in a content mode with FORM either current or somewhere on the stack.
     */
    protected void validateInForm()
        {
        this.validateNormalMode();

        if (!this.inHierarki(HtmlMode.FORM))
            throw new RuntimeException("Not in form (" + mode + " " + nestedModes + ")");
        }

    /**
     * The id is registered before the markup is written, so a duplicate throws before anything is
     * output.
     */
    protected void writeIdAndStyle(IdAndStyle shared)
        {
        if (shared == null)
            return;

        this.validateAndAddId(shared.getId());
        this.writeHtml(shared.toString());
        }
    
    protected void writeId(String id)
        {
        if (id == null)
            return;
        
        this.writeHtml(this.idToStringWithValidation(id));
        }

    /**
     * Registers the id as a side effect, so calling this twice with the same id throws. The result
     * has a leading space, for example " id=\"main\"" for main, and is empty for null.
     */
    public String idToStringWithValidation(String id)
        {
        if (id == null)
            return "";
    
        this.validateAndAddId(id);
        
        return idToStringNoValidation(id);
        }

    /**
     * Escapes the id without registering it, so this form can repeat ids freely.
     */
    public static String idToStringNoValidation(String id)
        {
        if (id == null)
            return "";
        else
            return " id=\"" + XmlUtil.encodeXmlString(id) + "\"";
        }

    /**
     * A format check only: null passes, while an empty id or one containing a space throws.
     * Uniqueness is left to validateAndAddId.
     */
    public static void validateId(String id)
        {
        if (id == null)
            {
            // Do nothing - it is okey for an id to be null
            } else if (id.contains(" "))
            throw new RuntimeException("id.contains(\" \") \"" + id + "\"");
        else if (id.length() == 0)
            throw new RuntimeException("id.length() == 0 \"" + id + "\"");
        }

    /**
     * Format is checked before uniqueness; a null id is ignored and not recorded.
     */
    protected void validateAndAddId(String id)
        {
        if (id == null)
            return;
        
        validateId(id);

        if (usedId.contains(id))
            throw new RuntimeException("Id \"" + id + "\" is not unique " + usedId);
        else
            usedId.add(id);
        }

    /**
     * Checks the current mode and then every stored mode; before anything has been pushed, only
     * the current mode counts.
     */
    protected boolean inHierarki(HtmlMode searchMode)
        {
        if (mode == searchMode)
            return true;

        if (nestedModes == null)
            return false;

        for (HtmlMode nestMode : nestedModes)
            {
            if (nestMode == searchMode)
                return true;
            }

        return false;
        }

    /**
     * Ensure mode of a given type does not already exist in hierarki
     */
    private void checkNestedModeForUniqueness(HtmlMode searchMode)
        {
        if (this.inHierarki(searchMode))
            throw new RuntimeException("Mode is not unique! searchMode: " + searchMode + ", mode: " + mode + ", nestedModes: " + nestedModes);
        }

    /**
     * Creates the stack on first use, so nestedModes stays null until the first levelUp.
     */
    private void storeCurrentMode()
        {
        if (nestedModes == null)
            nestedModes = new ArrayList<>();

        nestedModes.add(mode);
        }

    private void restoreMode()
        { // Remove last element
        // Pairs with storeCurrentMode; an unmatched pop throws IndexOutOfBoundsException on an
        // empty list, or NullPointerException if nothing was ever pushed.
        mode = nestedModes.remove(nestedModes.size() - 1);
        }
    }
