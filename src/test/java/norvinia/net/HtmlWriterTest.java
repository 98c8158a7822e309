/*
 * Writes one page that uses nearly every HtmlWriter call, reads the file back as UTF-8 and checks
 * each expected fragment by substring. A second test checks that an end tag with no matching start
 * and a repeated header id both throw. The fragments show the escaping rules: &, ', < and > in
 * text become entities, spaces in link targets become %20, and spaces in link text become &nbsp;.
 */
package norvinia.net;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlWriterTest {

	@TempDir
	Path dir;

	@Test
	void pageIsWrittenAndReadBack() throws Exception {
		// The "sub" folder does not exist yet, so reading the file back also shows that the writer
		// creates missing parent folders.
		Path file = dir.resolve("sub/page.html");
		HtmlWriter html = new HtmlWriter(file.toString());
		html.writeTitleAndIcon("My Page", "icon.png");
		html.writeHeader("Chapter <1>", 1, "ch1");
		html.writeTextLine("Fish & chips 'n' <peas>");
		html.writeTextWithNewlines("one\ntwo");
		html.writeLink("page two.html", "Next page");
		html.writeImageLink("big.png", "small.png");
		HtmlWriter.HtmlImageMap map = new HtmlWriter.HtmlImageMap("map1", "m");
		// The final true argument is what produces target="_blank" in the expected area tag.
		map.add(new HtmlWriter.HtmlImageArea("rect", "0,0,10,10", "a.html", "A", "Area A", true));
		html.writeImage("map.png", "Map", map);
		html.startTable(true, true);
		html.writeCell("x");
		html.writeEmptyCell();
		html.nextRow();
		html.writeCell("y");
		html.endTable();
		html.startCenter();
		html.startBold();
		html.startTextColor(new Color(255, 128, 0));
		html.startFontSize(20);
		html.writeText("big");
		html.endFontSize();
		html.endTextColor();
		html.endBold();
		html.endCenter();
		html.startFieldset("Legend");
		html.writeText("inside");
		html.endFieldset();
		// Only the second flag is set, and the expected tag shows it as a bare controls attribute.
		// The same holds for the audio call below.
		html.writeVideo(320, 240, false, true, false, false, "none", new HtmlWriter.HtmlMediaSource("v.mp4", "video/mp4"));
		html.writeAudio(false, true, false, false, "none", new HtmlWriter.HtmlMediaSource("a.ogg", "audio/ogg"));
		html.startAppletTag("App.class", 100, 50);
		html.writeAppletParam("p", "1");
		// The alternate text is passed already escaped and is expected unchanged, so
		// writeAppletAlt does not escape it again.
		html.writeAppletAlt("Applet not running", "No &lt;APPLET&gt; support");
		html.endAppletTag();
		// close writes the closing body and html tags that the last fragment expects.
		html.close();

		String page = Files.readString(file, StandardCharsets.UTF_8);
		// Each fragment is checked on its own with contains, so the order between fragments is not
		// verified.
		for (String expected : new String[] {
				"<title>My Page</title>", "<link rel=\"icon\" href=\"icon.png\">", "<meta charset=\"UTF-8\">",
				"<h1 id=\"ch1\" align=\"center\">Chapter &lt;1&gt;</h1>",
				"Fish &amp; chips &#39;n&#39; &lt;peas&gt;\n",
				"one<br>\n", "two",
				"<a href=\"page%20two.html\">Next&nbsp;page</a>",
				"<a href=\"big.png\">", "<img src=\"small.png\" />", "</a>",
				"<img alt=\"Map\" usemap=\"#m\" src=\"map.png\" />", "<map id=\"map1\" name=\"m\">",
				"<area shape=\"rect\" coords=\"0,0,10,10\" target=\"_blank\" href=\"a.html\" alt=\"A\" title=\"Area A\" />", "</map>",
				"<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" width=\"100%\">", "<tr>", "<td>", "x", "y", "</td>", "</tr>", "</table>",
				"<center><b><span style=\"color: #FF8000\"><span style=\"font-size: 20px\">big</span></span></b></center>",
				"<fieldset>", "<legend>Legend</legend>", "inside</fieldset>",
				"<video width=\"320\" height=\"240\" controls preload=\"none\">", "<source src=\"v.mp4\" type=\"video/mp4\" />", "</video>",
				"<audio controls preload=\"none\">", "<source src=\"a.ogg\" type=\"audio/ogg\" />", "</audio>",
				"<APPLET CODE=\"App.class\" WIDTH=100 HEIGHT=50>", "<param name=\"p\" value=\"1\">",
				"ALT=\"Applet not running\"\n", "No &lt;APPLET&gt; support\n", "</APPLET>",
				"</body>\n</html>\n" })
			assertTrue(page.contains(expected), () -> expected + " missing in:\n" + page);
		assertTrue(page.startsWith("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n"), page);
		// An empty cell is written as &nbsp; alone on its own line.
		assertTrue(page.lines().anyMatch(line -> line.trim().equals("&nbsp;")), "empty cell: " + page);
	}

	@Test
	void wrongNestingAndRepeatedIdAreRefused() {
		HtmlWriter html = new HtmlWriter(dir.resolve("refused.html").toString());
		html.writeTitle("Refused");
		// endBold without a matching startBold throws, so the writer tracks which tags are open.
		assertThrows(RuntimeException.class, html::endBold);
		html.writeHeader("First", 2, "same");
		// Header ids must be unique within a page, because they become id attributes.
		assertThrows(RuntimeException.class, () -> html.writeHeader("Second", 2, "same"));
		html.close();
	}
}
