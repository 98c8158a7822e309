/*
 * Parses XML from a string or a file with a non-validating SAX parser and forwards each start tag,
 * end tag and the end of the document to the three abstract callbacks, giving each element the
 * line number from the parser's locator. Parser setup errors, malformed XML and read errors come
 * back as RuntimeException, so callers need no checked exception handling.
 */
package norvinia.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a document with a non-validating SAX parser and hands each element to the subclass,
 * with the line it starts on. Character data is ignored.
 */
public abstract class AbstractSaxParser {

	public abstract void startElement(String tagName, Attributes attributes, int lineNumber);

	public abstract void endElement(String tagName, String localName, int lineNumber);

	public abstract void endOfDocumentReached();

	public void parseString(String xmlString) {
		parse(new InputSource(new StringReader(xmlString)));
	}

	public void parseFile(String fileName) {
		// The file is given as a URI system id, so the parser opens and reads the file itself.
		parse(new InputSource(new File(fileName).toURI().toString()));
	}

	private void parse(InputSource inputSource) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputSource, new DefaultHandler() {
				private Locator locator;

				@Override
				public void setDocumentLocator(Locator locator) {
					this.locator = locator;
				}

				private int getLineNumber() {
					// Gives -1 when the parser supplied no locator; otherwise the line of the
					// parser's current position.
					return locator == null ? -1 : locator.getLineNumber();
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// The qualified name is passed, so a prefixed tag such as a:b arrives as
					// written.
					AbstractSaxParser.this.startElement(qName, attributes, getLineNumber());
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					// The factory is left at its default, which is not namespace aware, so the
					// parser may give localName as an empty string.
					AbstractSaxParser.this.endElement(qName, localName, getLineNumber());
				}

				@Override
				public void endDocument() {
					endOfDocumentReached();
				}
			});
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new RuntimeException(e);
		}
	}
}
