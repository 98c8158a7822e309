/*
 * Holds an element id, a space-separated CSS class list and a set of inline styles, and renders
 * them as HTML attribute text in toString. The constructor and addClass reject class names that
 * contain a dot. addStyle accepts only five style keys, each limited to the values in its matching
 * VALID_ array, and rejects a key that is already set. Styles are kept in a LinkedHashMap, so they
 * are rendered in the order they were added.
 */
package norvinia.net;

import norvinia.ArrayUtil;
import norvinia.xml.XmlUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class IdAndStyle {
	/**
	 * Each array lists the only values addStyle accepts for one style key.
	 */
	public static final String VALID_COLORS[] = { "blue", "green" };
	public static final String VALID_TEXT_ALIGNS[] = { "center" };
	public static final String VALID_DISPLAYS[] = { "block" };
	public static final String VALID_MARGINS[] = { "auto" };
	public static final String VALID_VERTICAL_ALIGN[] = { "top" };
	
	private String id;
	private String cssClass;
	private LinkedHashMap <String, String> styleMap = new LinkedHashMap <String, String>();
	
	/**
	 * The style varargs alternate key and value, so ("color", "blue", "display", "block") adds two
	 * entries. An odd count throws before any style is added, and the id check runs only after
	 * every style has passed addStyle.
	 */
	public IdAndStyle (String id, String cssClass, String... style) {
		this.id = id;
		this.cssClass = cssClass;
		if (this.cssClass != null && this.cssClass.contains (".")) {
			throw new RuntimeException ("cssClass.contains (\".\") \"" + this.cssClass + "\"");
		}
		if (style.length % 2 == 1) {
			throw new RuntimeException ("Style must written in pars (style.length % 2 == 1) " + style.length);
		}
		for (int i = 0; i < style.length; i += 2) {
            addStyle(style[i], style[i + 1]);
		}
		HtmlWriter.validateId(this.id);
	}
	
	/**
	 * An empty or null list takes the name as is; otherwise a space is inserted first, so adding
	 * "a" then "b" gives "a b". Rejecting dots and spaces keeps each call to a single class token.
	 * Repeated names are not checked.
	 */
	public void addClass (String clazz) {
		if (clazz.contains (".")) {
			throw new RuntimeException ("cssClass.contains (\".\") \"" + clazz + "\"");
		}
		if (clazz.contains (" ")) {
			throw new RuntimeException ("cssClass.contains (\" \") \"" + clazz + "\"");
		}
		
		if (this.cssClass == null) {
			this.cssClass = "";
		}
		else {
			// Finns det tidigare klasser så separera med mellanslag.
			if (this.cssClass.length() > 0)
				this.cssClass += " ";
		}
		this.cssClass += clazz;
	}
	
	/**
	 * The key picks which array the value must appear in, so ("color", "red") throws and any key
	 * not listed throws. Only after that are the colon and duplicate-key checks run.
	 */
	public void addStyle (String key, String value) {
		if ("color".equals (key)) {
			if (ArrayUtil.indexOf(VALID_COLORS, value) == -1) {
				throw new RuntimeException ("The color \"" + value + "\" is not valid. Must be one of " + Arrays.toString (VALID_COLORS) + ".");
			}
		}
		else if ("text-align".equals (key)) {
			if (ArrayUtil.indexOf(VALID_TEXT_ALIGNS, value) == -1) {
				throw new RuntimeException ("The text align \"" + value + "\" is not valid. Must be one of " + Arrays.toString (VALID_TEXT_ALIGNS) + ".");
			}
		}
		else if ("display".equals (key)) {
			if (ArrayUtil.indexOf(VALID_DISPLAYS, value) == -1) {
				throw new RuntimeException ("The display \"" + value + "\" is not valid. Must be one of " + Arrays.toString (VALID_DISPLAYS) + ".");
			}
		}
		else if ("margin".equals (key)) {
			if (ArrayUtil.indexOf(VALID_MARGINS, value) == -1) {
				throw new RuntimeException ("The margin \"" + value + "\" is not valid. Must be one of " + Arrays.toString (VALID_MARGINS) + ".");
			}
		}
        else if ("vertical-align".equals (key)) {
            if (ArrayUtil.indexOf(VALID_VERTICAL_ALIGN, value) == -1) {
                throw new RuntimeException ("The vertical align \"" + value + "\" is not valid. Must be one of " + Arrays.toString (VALID_VERTICAL_ALIGN) + ".");
            }
        }
		else {
			throw new RuntimeException ("Unknown key \"" + key + "\". Value: \"" + value + "\"");
		}
		// A colon inside a value would split its declaration in the rendered style attribute.
		if (value.contains (":")) {
			throw new RuntimeException ("value.contains (\":\". Value: \"" + value + "\"");
		}
		if (styleMap.containsKey (key)) {
			throw new RuntimeException ("Key \"" + key + "\" is already set in " + styleMap);
		}
        styleMap.put (key, value);
	}
	
	@Override
	public String toString () {
		String ret = HtmlWriter.idToStringNoValidation(this.id);
		if (this.cssClass != null && this.cssClass.length() > 0)
			ret += " class=\"" + XmlUtil.encodeXmlString (this.cssClass) + "\"";
		boolean styleStarted = false;
		String key, value;
        for(Map.Entry <String, String> entry : styleMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
			if (!styleStarted) {
				ret += " style=\"";
				styleStarted = true;
			}
			else
				ret += ";";
			ret += key + ":" + XmlUtil.encodeXmlString (value);
		}
		if (styleStarted)
			ret += "\"";
		return ret;
	}
	
	public String getId () {
		return this.id;
	}
}
